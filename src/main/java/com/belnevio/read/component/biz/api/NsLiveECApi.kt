/*
 * Each getSettings call reads the live settings again, so needsDelayLivePluginLoad and
 * enableClassDefOpt follow the latest stored value; both are false when unset. The monitor reports
 * each init result as "live_plugin_init_result", and getMonitor builds a new, stateless one every
 * time.
 */
package com.belnevio.read.component.biz.api

import com.belnevio.read.base.Args
import com.belnevio.read.base.ssconfig.SsConfigMgr
import com.belnevio.read.report.ReportManager

/**
 * The live and e-commerce module's door; its settings are read under "live_ec_settings".
 */
class NsLiveECApi {
    class Settings(val delayLivePluginLoad: Boolean = false, val classDefOpt: Boolean = false) {
        fun enableClassDefOpt() = classDefOpt
    }

    class Monitor {
        fun reportInitResult(success: Boolean) {
            ReportManager.onReport("live_plugin_init_result", Args().put("success", success))
        }
    }

    fun getSettings(): Settings = SsConfigMgr.getABValue("live_ec_settings", Settings())

    fun needsDelayLivePluginLoad() = getSettings().delayLivePluginLoad

    fun getMonitor() = Monitor()

    companion object {
        val IMPL = NsLiveECApi()
    }
}
