/*
 * Declares the host's plugin-init service. IMPL is a MiraPluginInitServiceImpl created when the
 * companion is first loaded. MainApplication casts it back to that class and calls initMira before
 * initialize.
 */
package com.belnevio.read.base.plugin

import android.app.Application
import com.belnevio.read.plugin.common.api.offlinetts.OnResInitCallback
import com.belnevio.read.plugin.common.callback.PluginInitCallback

/**
 * The app's plugin-init service.
 */
interface PluginInitServiceApi {
    fun isMiraHasInit(): Boolean
    fun isNewMiraClassLoaderEnable(): Boolean
    fun isAnyMiniGameProcess(): Boolean
    fun isMiniGameProcess(): Boolean
    fun isMiniGameUCAppProcess(): Boolean
    fun isMiniAppProcess(): Boolean
    fun loadLive()
    fun initMira(application: Application)
    fun initMorpheus(application: Application)
    fun initialize(application: Application)
    fun getInitCallback(pluginName: String): PluginInitCallback
    fun initOfflineTtsAfterOnLoaded(
        onResInitCallback: OnResInitCallback, initCallback: PluginInitCallback, speaker: String?
    )

    companion object {
        // @JvmField lets Java read IMPL as a plain static field, with no getter.
        @JvmField
        val IMPL: PluginInitServiceApi = MiraPluginInitServiceImpl()
    }
}
