package com.belnevio.read.plugin.common.lifecycle

/** The stages of the plugin framework and of each plugin: install, load and init. */
interface IPluginLifeCycle {
    enum class LoadSource { PRELOAD }

    fun onMiraSdkInit(start: Boolean)
    fun onPluginEnvInit(start: Boolean)
    fun onInstallStart(packageName: String?, versionCode: Int)
    fun onInstallEnd(packageName: String?, versionCode: Int, cost: Long, success: Boolean, code: Int)
    fun onLoadStart(packageName: String?, versionCode: Int)
    fun onLoadEnd(packageName: String?, versionCode: Int, cost: Long, success: Boolean, code: Int)
    fun onInitStart(packageName: String, versionCode: Int)
    fun onInitEnd(packageName: String, versionCode: Int, success: Boolean, e: Throwable?)
}
