/*
 * Holds whether offline TTS is on. Each get reads "offline_tts_enable_config" afresh, and the flag
 * is false when the value is unset or unreadable.
 */
package com.belnevio.read.component.audio.data

import com.belnevio.read.base.ssconfig.SsConfigMgr

class OfflineTtsEnableConfig(private val enable: Boolean = false) {
    fun isEnable(): Boolean = enable

    companion object {
        fun get(): OfflineTtsEnableConfig = SsConfigMgr.getABValue("offline_tts_enable_config", OfflineTtsEnableConfig())
    }
}
