package com.belnevio.read.plugin.common

import com.belnevio.read.base.util.LogWrapper
import com.belnevio.read.base.util.ThreadUtils
import launchopt.LaunchScheduler
import java.util.concurrent.Executors

/**
 * Decides when a plugin download may start, so downloads keep out of the way of the first screen:
 * whitelisted packages (or all, when disabled) start at once, blacklisted ones after their block
 * time, the rest once the gate opens (firstContentDelayMs after the first screen, or
 * noFirstContentFallbackDelayMs after initialize when no screen shows) through a limited number
 * of slots. A slot is freed by [release] or, when the download takes too long, by its timeout.
 */
object PluginDownloadGate {
    private const val TAG = "PluginDownloadGate"

    interface Callback {
        /** The download may start now. */
        fun onGranted()

        /** The download held its slot past the slot timeout; the slot went to the next one. */
        fun onTimeout()
    }

    private class Request(val packageName: String, val version: Int, val callback: Callback)

    private var enabled = false
    private var blacklistBlockDurationMs = 0L
    private var maxConcurrentDownloads = 1
    private var slotTimeoutMs = 0L
    private var whitelist: List<String> = emptyList()
    private var blacklist: List<String> = emptyList()
    private var open = false
    private var generation = 0
    @Volatile
    private var shownGeneration = 0
    private val waiting = ArrayList<Request>()
    private val slots = ArrayList<Request>()
    private val workers = Executors.newCachedThreadPool()

    @Synchronized
    fun initialize(
        enabled: Boolean,
        firstContentDelayMs: Long,
        noFirstContentFallbackDelayMs: Long,
        blacklistBlockDurationMs: Long,
        maxConcurrentDownloads: Int,
        slotTimeoutMs: Long,
        whitelist: List<String>,
        blacklist: List<String>
    ) {
        this.enabled = enabled
        this.blacklistBlockDurationMs = blacklistBlockDurationMs
        this.maxConcurrentDownloads = maxConcurrentDownloads
        this.slotTimeoutMs = slotTimeoutMs
        this.whitelist = whitelist
        this.blacklist = blacklist
        open = false
        waiting.clear()
        slots.clear()
        // A later initialize starts over: timers of an earlier one no longer open the gate.
        val current = ++generation
        LaunchScheduler.runAfterFirstShow {
            shownGeneration = current
            ThreadUtils.postInBackground({ open(current) }, firstContentDelayMs)
        }
        ThreadUtils.postInBackground({ if (shownGeneration != current) open(current) }, noFirstContentFallbackDelayMs)
    }

    @Synchronized
    fun requestConfiguredDownload(packageName: String, version: Int, callback: Callback) {
        when {
            !enabled || packageName in whitelist -> grant(callback)
            packageName in blacklist -> ThreadUtils.postInBackground({ grant(callback) }, blacklistBlockDurationMs)
            else -> {
                waiting.add(Request(packageName, version, callback))
                next()
            }
        }
    }

    /** The download of this package and version ended: its slot goes to the next waiting one. */
    @Synchronized
    fun release(packageName: String, version: Int) {
        if (slots.removeIf { it.packageName == packageName && it.version == version }) {
            next()
        }
    }

    @Synchronized
    private fun open(current: Int) {
        if (current == generation && !open) {
            LogWrapper.info(TAG, "gate open")
            open = true
            next()
        }
    }

    @Synchronized
    private fun timeout(request: Request) {
        if (slots.remove(request)) {
            LogWrapper.info(TAG, "slot timeout: ${request.packageName}")
            request.callback.onTimeout()
            next()
        }
    }

    private fun next() {
        while (open && slots.size < maxConcurrentDownloads && waiting.isNotEmpty()) {
            val request = waiting.removeAt(0)
            slots.add(request)
            ThreadUtils.postInBackground({ timeout(request) }, slotTimeoutMs)
            grant(request.callback)
        }
    }

    // Downloads run on workers, so a long one holds neither the caller, the gate nor its timers.
    private fun grant(callback: Callback) = workers.execute(callback::onGranted)
}
