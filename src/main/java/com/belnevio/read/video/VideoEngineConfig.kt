/*
 * Holds the video engine's settings and its logger tagged "VideoEngine". The settings are read
 * from the AB config on each access, with enableBmf off by default.
 */
package com.belnevio.read.video

import com.belnevio.read.base.ssconfig.SsConfigMgr
import com.belnevio.read.base.util.LogWrapper

object VideoEngineConfig {
    class Settings(val enableBmf: Boolean = false)

    class Logger(private val tag: String) {
        fun i(msg: String) = LogWrapper.info(tag, msg)
    }

    val settings: Settings
        get() = SsConfigMgr.getABValue("video_engine_config", Settings())
    val logger = Logger("VideoEngine")
}
