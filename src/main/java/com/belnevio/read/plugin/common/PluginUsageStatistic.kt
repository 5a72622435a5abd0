package com.belnevio.read.plugin.common

import com.belnevio.read.app.App
import com.belnevio.read.local.KvCacheMgr

object PluginUsageStatistic {
    /** Counts the loads of each package in the key-value cache "plugin_usage". */
    @Synchronized
    fun onPluginLoaded(packageName: String) {
        val counts = KvCacheMgr.getPublic(App.context(), "plugin_usage")
        counts.edit().putInt(packageName, counts.getInt(packageName, 0) + 1).apply()
    }
}
