package com.belnevio.read.plugin.common.callback

/** Hears how a plugin's init ended. */
interface PluginInitCallback {
    fun success()

    fun fail(e: Throwable?)
}
