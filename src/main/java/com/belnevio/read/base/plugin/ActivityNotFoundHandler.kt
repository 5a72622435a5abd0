package com.belnevio.read.base.plugin

import android.app.Application
import com.belnevio.read.base.util.LogWrapper
import com.belnevio.read.plugin.common.PluginServiceManager
import com.belnevio.read.plugin.common.lifecycle.IPluginLifeCycle
import hostplugin.MessageInterceptor
import pluginsdk.ComponentNotFoundHandler

/**
 * When an activity class can't be found, loads the installed plugin that holds it so the SDK can
 * try again.
 */
class ActivityNotFoundHandler(
    private val service: MiraPluginInitServiceImpl,
    private val application: Application,
) : ComponentNotFoundHandler {
    override fun onActivityNotFound(className: String): Boolean {
        val pkg = MessageInterceptor.unloadedPluginOf(className) ?: return false
        LogWrapper.info("ActivityNotFoundHandler", "$className not found, loading $pkg")
        return PluginServiceManager.ins().tryLoadSync(pkg, IPluginLifeCycle.LoadSource.PRELOAD)
    }
}
