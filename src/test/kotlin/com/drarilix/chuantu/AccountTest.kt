package com.drarilix.chuantu

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.drarilix.chuantu.auth.WeChatAuth
import com.drarilix.chuantu.data.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val USER = """{"username":"reader","nickname":"小读","phone":""}"""
private const val CLOUD = """{"ok":true,"user":$USER,"data":{"favs":{"b3":1},
    "history":[{"id":"b1","title":"雾港守灯人","no":2,"chapterTitle":"第二章","t":5}]}}"""

/** Sign-in in all its forms, binding a phone, cloud sync and the service address, from 我的. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val app = AppRule {
        backend.replies["auth_config"] = """{"ok":true,"phone":{"enabled":true,"smsReady":false,"dev":false}}"""
        backend.replies["me"] = CLOUD
        backend.replies["save"] = """{"ok":true,"updatedAt":1700000000000}"""
    }

    private fun openLogin() {
        app.waitForText("我的")
        app.click("我的")
        app.click("登录 / 注册")
        app.waitForText("账号与站点")
    }

    @Test fun registersLogsInWithAPasswordAndLogsOut() {
        openLogin()
        app.waitForText("用户名")   // no SMS channel: the password form is shown
        app.click("注册")
        app.type("用户名", "reader")
        app.type("密码", "secret1")
        app.type("昵称", "小读")
        app.backend.replies["register"] = """{"ok":true,"token":"t1","user":$USER}"""
        app.click("注册并登录")
        app.waitForToast("注册成功，已自动登录")
        app.waitForText("@reader · 云端已连接")
        assertEquals(mapOf("username" to "reader", "password" to "secret1", "nickname" to "小读"), app.backend.sent("register")[0].form())
        // Signing in pulls the cloud's shelf and history into this device.
        assertEquals(setOf("b3"), app.prefs.favIds())
        assertEquals("t1", app.backend.sent("me")[0].getHeader("X-Token"))

        app.click("退出登录")
        app.waitForText("未登录")
        assertEquals("", app.prefs.token)

        openLogin()
        app.waitForText("用户名")
        app.type("用户名", "ab")
        app.type("密码", "secret1")
        app.compose.onAllNodesWithText("登录")[1].performClick()
        app.waitForToast("用户名至少 3 位")
        app.type("用户名", "reader")
        app.backend.replies["login"] = """{"ok":true,"token":"t2","user":$USER}"""
        app.compose.onAllNodesWithText("登录")[1].performClick()
        app.waitForToast("欢迎回来，小读")
        assertEquals(mapOf("username" to "reader", "password" to "secret1"), app.backend.sent("login")[0].form())
        assertEquals("t2", app.prefs.token)
    }

    @Test fun logsInWithAPhoneCode() {
        app.backend.replies["auth_config"] = """{"ok":true,"phone":{"enabled":true,"smsReady":false,"dev":true}}"""
        app.backend.replies["phone_send"] = """{"ok":true,"devCode":"246810"}"""
        app.backend.replies["phone_login"] = """{"ok":true,"token":"t3","user":$USER,"msg":"已为新号码创建账号"}"""
        openLogin()
        app.type("手机号", "138-0013-8000")
        app.click("获取验证码")
        app.waitUntil("dev code") { app.fieldText("验证码") == "246810" }
        assertFalse(app.shows("获取验证码"))   // the countdown replaces the label
        assertEquals(mapOf("phone" to "13800138000", "scene" to "login"), app.backend.sent("phone_send")[0].form())
        app.click("登录 / 注册")
        app.waitForToast("已为新号码创建账号")
        assertEquals(mapOf("phone" to "13800138000", "code" to "246810"), app.backend.sent("phone_login")[0].form())
        app.waitForText("@reader · 云端已连接")
    }

    @Test fun weChatSignInGoesThroughTheSdk() {
        app.backend.replies["auth_config"] = """{"ok":true,"phone":{"enabled":true,"smsReady":true},"wechat":{"enabled":true,"appId":"wx0123"}}"""
        openLogin()
        app.waitForText("其他方式登录")
        app.click("一键登录")
        // The real SDK is asked, and this machine has no WeChat.
        app.waitForToast("本机未安装微信，请用手机号登录")
        assertEquals("wx0123", WeChatAuth.appId)
    }

    @Test fun aNewServiceAddressReloadsTheLibrary() {
        val other = TestServer()
        other.replies["library"] = """{"ok":true,"books":[{"id":"n1","title":"新址之书","author":"某某"}]}"""
        val url = other.start()
        app.click("我的")
        app.click("服务地址")
        app.waitForText("留空或填写站点根地址")
        app.type(null, url)
        app.click("保存")
        app.waitForToast("服务地址已更新")
        assertEquals(url.trimEnd('/'), app.prefs.baseUrl)
        app.click("书城")
        app.waitForText("新址之书")
        assertEquals(1, other.sent("library").size)
        other.server.shutdown()
    }
}

/** The same, signed in before the app starts. */
@RunWith(RobolectricTestRunner::class)
class SignedInTest {
    @get:Rule val app = AppRule {
        prefs.token = "t1"
        prefs.user = UserInfo("reader", "小读", "")
        backend.replies["me"] = CLOUD
        backend.replies["save"] = """{"ok":true,"updatedAt":1700000000000}"""
    }

    @Test fun bindsAPhoneToTheAccount() {
        app.backend.replies["phone_send"] = """{"ok":true,"devCode":"135790"}"""
        app.backend.replies["phone_bind"] = """{"ok":true,"user":{"username":"reader","nickname":"小读","phone":"13800138000"}}"""
        app.click("我的")
        app.click("未绑定 · 绑定后可用验证码登录")
        app.waitForText("绑定 / 更换手机号")
        app.type("手机号", "13800138000")
        app.click("发送验证码")
        app.waitUntil("dev code") { app.fieldText("验证码") == "135790" }
        assertEquals("bind", app.backend.sent("phone_send")[0].form()["scene"])
        app.click("确认绑定")
        app.waitForToast("手机号绑定成功")
        app.waitForText("138****8000")
        assertFalse(app.shows("绑定 / 更换手机号"))
        assertEquals("t1", app.backend.sent("phone_bind")[0].getHeader("X-Token"))
        assertEquals(mapOf("phone" to "13800138000", "code" to "135790"), app.backend.sent("phone_bind")[0].form())
    }

    @Test fun syncsNowAndPushesChangesAfterAPause() {
        app.click("我的")
        app.click("立即同步")
        app.waitForToast("同步完成（云端 1 条记录）")
        assertEquals(setOf("b3"), app.prefs.favIds())
        assertEquals(1700000000000L, app.prefs.lastSyncAt)
        assertTrue(app.backend.sent("save")[0].form()["data"]!!.contains("\"b3\":1"))

        app.click("书城")
        app.click("巷口面馆")
        app.click("加入书架")
        app.waitForText("已在书架")
        assertEquals(1, app.backend.sent("save").size)
        app.passTime(2_600)
        app.waitUntil("debounced push") { app.backend.sent("save").size == 2 }
        assertTrue(app.backend.sent("save")[1].form()["data"]!!.contains("\"b2\":1"))
    }
}
