package com.belnevio.read.util

import com.belnevio.read.base.ssconfig.SsConfigMgr

class DebugManager {
    /** Seconds to hold back the live plugin's init. */
    fun delayLiveInitTime(): Int = SsConfigMgr.getABValue("debug_delay_live_init_time", 0)

    companion object {
        private val instance = DebugManager()

        fun inst() = instance
    }
}
