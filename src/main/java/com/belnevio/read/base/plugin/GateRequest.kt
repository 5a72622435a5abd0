package com.belnevio.read.base.plugin

import autodownload.DownloadTask
import com.belnevio.read.base.Args
import com.belnevio.read.plugin.common.PluginDownloadGate
import com.belnevio.read.report.ReportManager

/** Runs the download and then frees its gate slot. */
class GateRequest(private val request: DownloadTask, private val runnable: Runnable) : Runnable {
    override fun run() {
        try {
            runnable.run()
        } finally {
            PluginDownloadGate.release(request.packageName, request.version)
        }
    }
}

/** Runs the request when the gate grants it; reports the download's reason when its slot timed out. */
class GateCallback(
    private val request: DownloadTask, private val reason: Int, private val gateRequest: GateRequest
) : PluginDownloadGate.Callback {
    override fun onGranted() = gateRequest.run()

    override fun onTimeout() {
        ReportManager.onReport(
            "plugin_download_gate_timeout",
            Args().put("package_name", request.packageName).put("version", request.version).put("reason", reason)
        )
    }
}
