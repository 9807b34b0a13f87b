/*
 * Holds the app's one TtsController, so the view model and the screens share the narrator.
 */
package com.drarilix.chuantu.tts

import android.content.Context

object TtsManager {
    private var controller: TtsController? = null

    /** A controller belongs to one Application; a new Application gets a new controller. */
    fun ensure(context: Context): TtsController {
        val app = context.applicationContext
        return controller?.takeIf { it.context === app } ?: TtsController(app).also { controller = it }
    }
}
