package com.belnevio.read.base.ssconfig.template

import com.belnevio.read.app.App
import com.belnevio.read.local.KvCacheMgr
import com.google.gson.Gson

/**
 * The plugin download gate's settings ("plugin_cost_opt_v737").
 */
class PluginCostOpt(
    val enablePluginDownloadGate: Boolean = false,
    val firstContentDelayMs: Long = 3000L,
    val noFirstContentFallbackDelayMs: Long = 10000L,
    val blacklistBlockDurationMs: Long = 60000L,
    val maxConcurrentDownloads: Int = 2,
    val pluginDownloadGateSlotTimeoutMs: Long = 60000L,
    val pluginDownloadGateWhitelist: List<String> = emptyList(),
    val pluginDownloadGateBlacklist: List<String> = emptyList(),
) {
    companion object {
        private const val KEY = "plugin_cost_opt_v737"
        val defaultConfig = PluginCostOpt()

        /** The copy kept in the local store, read once; null when none is stored. */
        val localConfig: Lazy<PluginCostOpt?> = lazy {
            KvCacheMgr.getPublic(App.context(), KEY).getString(KEY, null)
                ?.let { Gson().fromJson(it, PluginCostOpt::class.java) }
        }
    }
}
