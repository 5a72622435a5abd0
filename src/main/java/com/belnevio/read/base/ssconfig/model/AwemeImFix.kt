package com.belnevio.read.base.ssconfig.model

/**
 * Read under "aweme_im_fix": whether the IM plugin starts on the thread that loaded it.
 */
class AwemeImFix(val initInMainThread: Boolean = false) {
    companion object {
        val defaultConfig = AwemeImFix()
    }
}
