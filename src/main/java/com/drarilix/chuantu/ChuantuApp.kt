/*
 * Application that builds the single AppContainer in onCreate; container is lateinit, so reading
 * it before then throws.
 */
package com.drarilix.chuantu

import android.app.Application

class ChuantuApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
