package com.belnevio.read.base.plugin

import com.bytedance.crash.CrashType
import com.bytedance.crash.ICrashCallback

/**
 * A crash during launch marks the next launch as one after a crash.
 */
class LaunchCrashCallback(private val service: MiraPluginInitServiceImpl) : ICrashCallback {
    override fun onCrash(type: CrashType, stack: String, thread: Thread?) {
        service.saveLastTimeCrashTag(true)
    }
}
