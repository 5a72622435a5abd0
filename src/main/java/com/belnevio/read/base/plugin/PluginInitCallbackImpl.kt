/*
 * Ends one plugin's init in the lifecycle manager. Success passes true with no error; fail passes
 * false with the given cause, which may be null.
 */
package com.belnevio.read.base.plugin

import com.belnevio.read.plugin.common.callback.PluginInitCallback
import com.belnevio.read.plugin.common.lifecycle.PluginLifeCycleManager

/** Ends the plugin's init in the lifecycle reports. */
class PluginInitCallbackImpl(private val packageName: String, private val version: Int) : PluginInitCallback {
    override fun success() = PluginLifeCycleManager.onInitEnd(packageName, version, true, null)

    override fun fail(e: Throwable?) = PluginLifeCycleManager.onInitEnd(packageName, version, false, e)
}
