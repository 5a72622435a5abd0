package com.belnevio.read.base.util

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * One background thread for the app's small deferred jobs.
 */
object ThreadUtils {
    private val background = Executors.newSingleThreadScheduledExecutor { Thread(it, "ThreadUtils-background") }

    @JvmStatic
    @JvmOverloads
    fun postInBackground(r: Runnable, delayMs: Long = 0L) {
        background.schedule(r, delayMs, TimeUnit.MILLISECONDS)
    }
}
