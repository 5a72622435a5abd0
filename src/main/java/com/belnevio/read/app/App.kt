package com.belnevio.read.app

import android.app.Application
import android.content.Context

/**
 * Holds the application context, set by MainApplication when the process starts.
 */
object App {
    private lateinit var application: Application

    fun init(app: Application) {
        application = app
    }

    @JvmStatic
    fun context(): Context = application
}
