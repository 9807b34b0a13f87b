/*
 * Receives WeChat SDK callbacks in a short-lived activity. onCreate builds the API and hands it
 * the launching intent, onNewIntent passes any later intent to the same API, and onResp forwards
 * sign-in results to WeChatAuth before closing.
 */
package com.drarilix.chuantu.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.drarilix.chuantu.auth.WeChatAuth

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    private var wxApi: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appId = WeChatAuth.appId
        // With a blank app id no API is created, so wxApi stays null.
        if (appId.isBlank()) {
            finish(); return
        }
        // Close the activity if the WeChat API can't be created or the intent can't be handled.
        wxApi = runCatching {
            WXAPIFactory.createWXAPI(this, appId, false).also { it.handleIntent(intent, this) }
        }.getOrNull()
        if (wxApi == null) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates getIntent so it returns this newer intent.
        setIntent(intent)
        wxApi?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) = Unit

    override fun onResp(resp: BaseResp) {
        // Only sign-in responses are forwarded; any other response just closes the activity.
        if (resp is SendAuth.Resp) {
            WeChatAuth.deliver(resp.code, resp.errCode, resp.errStr)
        }
        finish()
    }
}
