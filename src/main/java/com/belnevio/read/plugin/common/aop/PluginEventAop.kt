package com.belnevio.read.plugin.common.aop

object PluginEventAop {
    /** The package's last segment: `com.belnevio.read.plugin.live` gives `live`. */
    fun getSimpleClassName(packageName: String) = packageName.substringAfterLast('.')
}
