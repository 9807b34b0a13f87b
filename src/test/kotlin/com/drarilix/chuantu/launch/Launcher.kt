/*
 * The app's start here, where Robolectric is its host: runs AppSession through JUnitCore, which
 * launches ChuantuApp and MainActivity and takes commands on stdin, printing the screen's text and
 * the latest toast after each. The optional argument is the service address (Prefs.baseUrl), such
 * as the stub server of stubs/. Started by start.sh; see README.
 */
package com.drarilix.chuantu.launch

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.drarilix.chuantu.MainActivity
import com.drarilix.chuantu.data.Prefs
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The address goes through a system property because JUnitCore constructs AppSession itself and
 * passes it no arguments. The exit code is 0 only when the session test passed.
 */
fun main(args: Array<String>) {
    args.firstOrNull()?.let { System.setProperty("chuantu.baseUrl", it) }
    val result = JUnitCore.runClasses(AppSession::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class AppSession {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val baseUrl = object : ExternalResource() {
        // Runs before the activity is launched because the chain makes this rule the outer one; it
        // writes the address only when an argument was given.
        override fun before() {
            System.getProperty("chuantu.baseUrl")?.let { Prefs(ApplicationProvider.getApplicationContext()).baseUrl = it }
        }
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(baseUrl).around(compose)

    @Test fun session() {
        println("命令：click 文字 [#N] | desc 描述 [#N] | slide N 值 | type 标签 内容（标签 _ 为第一个输入框）| back | wait 毫秒 | show | quit")
        // Lets startup and first loads settle before the first screen dump.
        pass(500)
        show()
        // Reads stdin until end of input, where readlnOrNull gives null and the loop ends; "quit"
        // instead returns from the test, which still passes.
        for (raw in generateSequence { readlnOrNull() }) {
            val line = raw.trim()
            // The command is the text up to the first space and the rest follows it, or is empty
            // if there is no space. For example, "click 书架 #2" gives "click" and "书架 #2".
            val (cmd, rest) = line.substringBefore(' ') to line.substringAfter(' ', "")
            // A failing command, such as a missing node or a bad number, prints only the first
            // line of its message and the session goes on. "wait" defaults to 1000 ms when its
            // argument does not parse, and "show" or an empty line only trigger the screen dump
            // below.
            runCatching {
                when (cmd) {
                    "click" -> nth(rest) { hasText(it) }.performClick()
                    "desc" -> nth(rest) { hasContentDescription(it) }.performClick()
                    "type" -> {
                        val label = rest.substringBefore(' ')
                        // "_" picks the first text field; any other label picks the first field
                        // whose text contains it. All text after the label replaces the field's
                        // content.
                        val field = if (label == "_") hasSetTextAction() else hasSetTextAction() and hasText(label, substring = true)
                        first(field).performTextReplacement(rest.substringAfter(' ', ""))
                    }
                    "slide" -> {
                        // "slide 2 0.5" sets the second node with a SetProgress action to 0.5. A
                        // missing value makes the destructuring throw, which is reported like any
                        // other failure.
                        val (n, value) = rest.split(' ', limit = 2)
                        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[n.toInt() - 1]
                            .performSemanticsAction(SemanticsActions.SetProgress) { it(value.toFloat()) }
                    }
                    "back" -> compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> pass(rest.toLongOrNull() ?: 1000)
                    "quit" -> return
                    "show", "" -> Unit
                    else -> println("未知命令：$cmd")
                }
            }.onFailure { println("失败：${it.message?.lineSequence()?.first()}") }
            // Every command, even an unknown or failed one, is followed by time passing and a
            // fresh dump.
            pass(600)
            show()
        }
    }

    private fun first(matcher: SemanticsMatcher): SemanticsNodeInteraction =
        compose.onAllNodes(matcher)[0]

    /** The element matching the text, or its N-th one when the text ends in " #N". */
    private fun nth(rest: String, matcher: (String) -> SemanticsMatcher): SemanticsNodeInteraction {
        // A trailing " #N" is taken off the text and used as a 1-based index, defaulting to 1. For
        // example, "下一章 #2" matches "下一章" and takes its second node.
        val n = Regex(" #(\\d+)$").find(rest)
        val text = n?.let { rest.substring(0, it.range.first) } ?: rest
        return compose.onAllNodes(matcher(text))[(n?.groupValues?.get(1)?.toInt() ?: 1) - 1]
    }

    /** Lets time pass for the app: network replies, delays on the main looper and frames. */
    private fun pass(ms: Long) {
        // One 100 ms step per full 100 ms, with at least one, so 600 gives 6 steps and 50 gives 1.
        // Each step first sleeps 20 ms of real time so background threads can progress, then
        // advances the main looper and the compose clock together.
        repeat((ms / 100).toInt().coerceAtLeast(1)) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
        }
        compose.waitForIdle()
    }

    private fun show() {
        println("──────── 屏幕 ────────")
        // The unmerged tree is walked from every root, including popups, so each node's own text
        // is printed.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { print(it, 0) }
        println("──────── 最近的提示：${ShadowToast.getTextOfLatestToast() ?: "（无）"}")
        // Flushing lets a process reading the pipe see each dump at once.
        System.out.flush()
    }

    /**
     * Prints one indented line per node that carries text, an edit field's content, a description
     * or a selected mark.
     */
    private fun print(node: SemanticsNode, depth: Int) {
        val c = node.config
        val parts = listOfNotNull(
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            c.getOrNull(SemanticsProperties.EditableText)?.let { "[输入框：$it]" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.let { "(${it.joinToString()})" },
            if (c.getOrNull(SemanticsProperties.Selected) == true) "✓" else null,
        )
        if (parts.isNotEmpty()) println("  ".repeat(depth) + parts.joinToString(" "))
        // Nodes that printed nothing add no indent, so their children keep the parent's depth.
        node.children.forEach { print(it, if (parts.isNotEmpty()) depth + 1 else depth) }
    }
}
