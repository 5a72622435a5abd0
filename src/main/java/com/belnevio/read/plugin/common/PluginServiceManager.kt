/*
 * The host's door to plugins, over the plugin SDK. After a crashed launch, preloading is off for
 * that launch.
 */
package com.belnevio.read.plugin.common

import com.belnevio.read.base.util.LogWrapper
import com.belnevio.read.base.util.ThreadUtils
import com.belnevio.read.plugin.common.api.appbrand.IAppBrandPlugin
import com.belnevio.read.plugin.common.api.offlinetts.IOfflineTtsPlugin
import com.belnevio.read.plugin.common.lifecycle.IPluginLifeCycle
import com.bytedance.mira.pm.b
import pluginsdk.PluginSdk

class PluginServiceManager private constructor() {

    /** False for the launch after a crash: PluginPreloader loads nothing. */
    @Volatile
    var isPreloadEnabled = true
        private set

    fun init(isLastTimeCrash: Boolean) {
        isPreloadEnabled = !isLastTimeCrash
    }

    /** The installed version, -1 when the SDK has no record of the plugin. */
    fun getPluginVersion(packageName: String): Int = b.h(packageName)?.c ?: -1

    fun isPluginInstalled(packageName: String) = b.a(packageName)

    fun isPluginLoaded(packageName: String) = PluginSdk.isLoaded(packageName)

    fun tryLoadSync(packageName: String, source: IPluginLifeCycle.LoadSource): Boolean {
        LogWrapper.info(TAG, "load $packageName, source: $source")
        return PluginSdk.load(packageName)
    }

    fun tryLoadAsync(packageName: String) = ThreadUtils.postInBackground(Runnable { PluginSdk.load(packageName) })

    fun getAppBrandPlugin(): IAppBrandPlugin =
        service("com.belnevio.read.plugin.appbrand", "com.belnevio.read.plugin.appbrand.AppBrandPlugin")

    fun getOfflineTtsPlugin(): IOfflineTtsPlugin =
        service("com.belnevio.read.plugin.offlinetts", "com.belnevio.read.plugin.offlinetts.OfflineTtsPlugin")

    /** The plugin's own service by class name; throws while the plugin isn't loaded. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> service(packageName: String, className: String): T {
        check(isPluginLoaded(packageName)) { "$packageName is not loaded" }
        return Class.forName(className).getDeclaredConstructor().newInstance() as T
    }

    companion object {
        private const val TAG = "PluginServiceManager"
        private val instance = PluginServiceManager()

        @JvmStatic
        fun ins() = instance
    }
}
