/*
 * Hands out small audio-setting readers. Each obtain call builds a new reader, and each read goes
 * back to the settings, so nothing is cached here. The speakers come from a JSON string array and
 * are empty when unset.
 */
package com.belnevio.read.component.audio.api

import com.belnevio.read.base.ssconfig.SsConfigMgr
import com.belnevio.read.component.audio.data.OfflineTtsEnableConfig

/**
 * The audio module's door.
 */
class NsAudioModuleApi {
    class AudioConfigApi {
        fun getOfflineTtsEnableConfig(): OfflineTtsEnableConfig? = OfflineTtsEnableConfig.get()
    }

    class AudioTtsApi {
        fun getAutoDownloadSpeakers(): List<String> =
            SsConfigMgr.getABValue("tts_auto_download_speakers", arrayOf<String>()).toList()
    }

    fun obtainAudioConfigApi() = AudioConfigApi()

    fun audioTtsApi() = AudioTtsApi()

    companion object {
        val IMPL = NsAudioModuleApi()
    }
}
