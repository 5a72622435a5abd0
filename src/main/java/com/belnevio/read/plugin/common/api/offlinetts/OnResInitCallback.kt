package com.belnevio.read.plugin.common.api.offlinetts

/** Hears whether the offline TTS resources are ready, and for which speakers. */
fun interface OnResInitCallback {
    fun onResInit(success: Boolean, readySpeakers: Set<String>)
}
