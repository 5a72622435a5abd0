package com.belnevio.read.base.plugin

import com.belnevio.read.plugin.common.api.offlinetts.OnResInitCallback

/** Passes the TTS resource result on with which of [speakers] are ready. */
class TtsInitCallback(private val speakers: Set<String>, private val onRes: OnResInitCallback) : OnResInitCallback {
    override fun onResInit(success: Boolean, readySpeakers: Set<String>) =
        onRes.onResInit(success, speakers.filterTo(HashSet()) { it in readySpeakers })
}
