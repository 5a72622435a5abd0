// Stand-in for the plugin SDK's fallback class-loader hook.
package com.bytedance.mira.hook.delegate

import pluginsdk.PluginSdk

class MiraClassLoader(parent: ClassLoader?) : ClassLoader(parent) {
    companion object {
        /** Makes the host's loader the parent of a new one set on the current thread; null when that fails. */
        @JvmStatic
        fun installHook(): MiraClassLoader? = try {
            MiraClassLoader(PluginSdk.hostContext.classLoader).also { Thread.currentThread().contextClassLoader = it }
        } catch (e: Exception) {
            null
        }
    }
}
