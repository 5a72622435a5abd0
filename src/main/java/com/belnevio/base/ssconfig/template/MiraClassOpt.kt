/*
 * Reads three flags from the settings under "mira_class_opt"; a missing or unreadable value makes
 * all three false.
 */
package com.belnevio.base.ssconfig.template

import com.belnevio.read.base.ssconfig.SsConfigMgr

class MiraClassOpt(
    val makeAppOpt: Boolean = false,
    val createContextImplOpt: Boolean = false,
    val createLoadApkOpt: Boolean = false,
) {
    companion object {
        fun get(): MiraClassOpt = SsConfigMgr.getABValue("mira_class_opt", MiraClassOpt())
    }
}
