/*
 * Creates one shared Prefs, Api, BookRepository and SyncManager for each container.
 */
package com.drarilix.chuantu

import android.content.Context
import com.drarilix.chuantu.data.Api
import com.drarilix.chuantu.data.BookRepository
import com.drarilix.chuantu.data.Prefs
import com.drarilix.chuantu.data.SyncManager

/** 手写 DI 容器。 */
class AppContainer(context: Context) {
    val prefs = Prefs(context)
    /**
     * Initializers run top to bottom, so prefs must come before api, which repo and sync both
     * take.
     */
    val api = Api(prefs)
    val repo = BookRepository(context, api)
    val sync = SyncManager(prefs, api)
}
