/*
 * getConfig reads five launch and download flags from the settings on every call, with no caching
 * here; each flag is false when nothing valid is stored.
 */
package com.belnevio.read.base.ssconfig.local

import com.belnevio.read.base.ssconfig.SsConfigMgr

/**
 * The quality-optimisation experiment, read from the settings under "quality_opt_experiment".
 */
object QualityOptExperiment {
    class Config(
        val alogProxyEnableOppo14: Boolean = false,
        val enableOptBaseContext: Boolean = false,
        val protectActivityNotFound: Boolean = false,
        val downloadOptEnable: Boolean = false,
        val pluginDelayEnable: Boolean = false,
    )

    fun getConfig(): Config = SsConfigMgr.getABValue("quality_opt_experiment", Config())
}
