/*
 * Builds the per-index item lambda for the reader's paragraph list. Each row appends that
 * paragraph's text. When TTS is active and `ttsState`'s `para` equals the row index, it also
 * paints a background span over the sentence range found at `ranges[index][sent]`. Taps go through
 * ParagraphClick, which either seeks the narrator or toggles the bars. Size, line height and
 * first-line indent all scale from `vm.fontSize`: a size of 18 with a line-height factor of 1.8
 * gives 32.4sp lines and a 36sp indent.
 */
package com.drarilix.chuantu.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarilix.chuantu.AppViewModel
import com.drarilix.chuantu.ReaderSession
import com.drarilix.chuantu.tts.TtsState
import com.drarilix.chuantu.ui.theme.ReadingTheme

/**
 * Per-index LazyColumn item for a single paragraph. The lambda body reads
 * `ttsState.value` from inside the item's Composable scope, so the highlight of
 * the currently spoken sentence is evaluated per paragraph row.
 */
@Composable
internal fun ParagraphItem(
    current: ReaderSession,
    ttsActive: Boolean,
    vm: AppViewModel,
    theme: ReadingTheme,
    ttsState: State<TtsState>,
    ranges: List<List<IntRange>>,
    barsVisible: MutableState<Boolean>,
): @Composable LazyItemScope.(Int) -> Unit = { index: Int ->
        val p = current.paragraphs[index]
        val highlighted = ttsActive && ttsState.value.para == index
        // Build an AnnotatedString. If this is the currently-spoken paragraph,
        // paint the background of the current sentence with the highlight color.
        val anno = buildAnnotatedString {
            // The text is appended first so that the style offsets below index into it.
            append(p)
            if (highlighted) {
                // getOrNull at both levels means a missing paragraph entry or an out-of-range
                // sentence index simply leaves the row unhighlighted instead of throwing.
                val paraRanges = ranges.getOrNull(index)
                val sentRange = paraRanges?.getOrNull(ttsState.value.sent)
                if (sentRange != null) {
                    // IntRange.last is inclusive while addStyle's end is exclusive, hence the +1:
                    // a range of 4..9 styles characters 4 through 9. The highlight color is chosen
                    // from two values according to `theme.dark`.
                    addStyle(
                        SpanStyle(
                            background = Color(
                                if (theme.dark) 0x55FF8A5C else 0x33FF5000,
                            ),
                        ),
                        sentRange.first,
                        sentRange.last + 1,
                    )
                }
            }
        }
        Text(
            anno,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = ParagraphClick(ttsActive, vm, index, barsVisible),
                )
                .padding(bottom = 14.dp),
            style = TextStyle(
                color = theme.text,
                fontSize = vm.fontSize.sp,
                fontFamily = FontFamily.Serif,
                lineHeight = (vm.fontSize * vm.lineHeight).sp,
                // Indent the first line by two characters.
                textIndent = TextIndent(firstLine = (vm.fontSize * 2).sp),
            ),
        )
    }
