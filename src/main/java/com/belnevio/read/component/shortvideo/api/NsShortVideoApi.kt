/*
 * Reads "video_landing_opt" as a JSON boolean on each call; false when unset or unreadable.
 */
package com.belnevio.read.component.shortvideo.api

import com.belnevio.read.base.ssconfig.SsConfigMgr

class NsShortVideoApi {
    fun enableVideoLandingOpt(): Boolean = SsConfigMgr.getABValue("video_landing_opt", false)

    companion object {
        val IMPL = NsShortVideoApi()
    }
}
