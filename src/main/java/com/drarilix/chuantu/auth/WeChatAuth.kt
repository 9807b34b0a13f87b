/*
 * Wraps the WeChat SDK for OAuth login: ensure creates and registers one IWXAPI per app id, and
 * login checks setup, installation and API support before sending the auth request. Later, deliver
 * completes the single stored callback, so login must come first, and cancelPending drops the
 * waiting callback.
 */
package com.drarilix.chuantu.auth

import android.content.Context
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WeChatAuth {
    private var api: IWXAPI? = null
    var appId: String = ""
        private set
    /**
     * Only one callback is kept, so a second login before deliver replaces it and the first caller
     * is never answered.
     */
    private var pending: ((Result<String>) -> Unit)? = null

    fun ensure(context: Context, appId: String): IWXAPI? {
        if (appId.isBlank()) return null
        val current = api
        // The instance is reused only for the same app id; a different id creates and registers a
        // new one.
        if (current != null && this.appId == appId) return current
        val inst = WXAPIFactory.createWXAPI(context.applicationContext, appId, true)
        inst.registerApp(appId)
        this.appId = appId
        api = inst
        return inst
    }

    /**
     * Returns false if ensure has not run yet or if the SDK call throws.
     */
    fun installed(): Boolean = runCatching { api?.isWXAppInstalled == true }.getOrDefault(false)

    /**
     * 发起微信 OAuth，结果（临时 code）通过 [deliver] 回投。
     * @return false 表示无法发起（未配置 / 未安装 / 版本过低 / 调起失败），且 [onResult] 已以失败回调。
     */
    fun login(context: Context, appId: String, onResult: (Result<String>) -> Unit): Boolean {
        val inst = ensure(context, appId)
        if (inst == null) {
            onResult(Result.failure(IllegalStateException("微信登录尚未在服务端配置")))
            return false
        }
        if (runCatching { inst.isWXAppInstalled }.getOrDefault(false).not()) {
            onResult(Result.failure(IllegalStateException("本机未安装微信，请用手机号登录")))
            return false
        }
        if (runCatching { inst.wxAppSupportAPI }.getOrDefault(0) <= 0) {
            onResult(Result.failure(IllegalStateException("微信版本过低，请升级后再试")))
            return false
        }
        // Stored before sendReq so that deliver can find it; it is cleared on send failure so a
        // later deliver cannot call it again.
        pending = onResult
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "chuantu_login"
        }
        val ok = runCatching { inst.sendReq(req) }.getOrDefault(false)
        if (!ok) {
            pending = null
            onResult(Result.failure(IllegalStateException("调起微信失败，请稍后重试")))
        }
        return ok
    }

    /** 分发本次授权结果。 */
    fun deliver(code: String?, errCode: Int, errStr: String?) {
        // Clearing the callback before invoking it means each callback runs at most once, and a
        // deliver with nothing pending is ignored.
        val cb = pending ?: return
        pending = null
        if (errCode == BaseResp.ErrCode.ERR_OK && !code.isNullOrBlank()) {
            cb(Result.success(code))
        } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            cb(Result.failure(IllegalStateException("已取消微信登录")))
        } else {
            // ERR_OK with a blank code also lands here; with errCode -4 and no errStr, the message
            // ends in （-4）.
            cb(Result.failure(IllegalStateException(errStr?.takeIf { it.isNotBlank() } ?: "微信授权失败（$errCode）")))
        }
    }

    fun cancelPending() {
        pending = null
    }
}
