package com.belnevio.read.plugin.common.monitor

import android.os.SystemClock
import com.belnevio.read.base.util.LogWrapper
import java.util.concurrent.ConcurrentHashMap

/**
 * Times the live plugin's start: each stage against the first one marked.
 */
object LiveProfiler {
    private val start by lazy { SystemClock.elapsedRealtime() }
    private val stages = ConcurrentHashMap<String, Long>()

    fun markStage(name: String) {
        val cost = SystemClock.elapsedRealtime() - start
        stages[name] = cost
        LogWrapper.info("LiveProfiler", "$name: $cost ms")
    }
}
