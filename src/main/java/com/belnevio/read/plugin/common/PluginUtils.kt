package com.belnevio.read.plugin.common

object PluginUtils {
    /** The installed version, -1 on any error. */
    fun getPluginVersionCodeSafely(packageName: String): Int = try {
        PluginServiceManager.ins().getPluginVersion(packageName)
    } catch (e: Throwable) {
        -1
    }
}
