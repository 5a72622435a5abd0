// Stand-in for the plugin SDK's install tracker.
package com.bytedance.mira.core

import pluginsdk.PluginSdk

@Suppress("ClassName")
class c_2 {
    /** True while an install of the package is under way. */
    fun d(pkg: String?) = pkg in PluginSdk.installing

    companion object {
        private val instance = c_2()

        @JvmStatic
        fun c() = instance
    }
}
