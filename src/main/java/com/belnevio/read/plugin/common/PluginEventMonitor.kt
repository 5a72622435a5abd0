/*
 * Reports plugin launch and install events with the package name and its installed version code,
 * which getPluginVersionCodeSafely looks up at report time.
 */
package com.belnevio.read.plugin.common

import com.belnevio.read.base.Args
import com.belnevio.read.report.ReportManager

object PluginEventMonitor {
    fun reportPluginLaunchEvent(packageName: String) = report("plugin_launch", packageName)

    fun recordPluginInstallEvent(packageName: String) = report("plugin_install", packageName)

    private fun report(event: String, packageName: String) = ReportManager.onReport(
        event, Args().put("package", packageName).put("version", PluginUtils.getPluginVersionCodeSafely(packageName))
    )
}
