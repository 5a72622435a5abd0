package com.belnevio.read.base.plugin

import android.app.Application
import autodownload.DownloadTask
import com.belnevio.read.base.Args
import com.belnevio.read.report.ReportManager
import downloadcore.DownloadAdapter
import downloadcore.DownloadState
import downloadcore.DownloadStateListener
import downloadlistener.DownloadListener

/** The host's adapter for the download core: its requests go out through the plugin request. */
class MorpheusCallback(application: Application) : DownloadAdapter {
    override fun executePost(maxLength: Int, url: String, data: ByteArray, mimeType: String): String? =
        MiraPluginInitServiceImpl.executePluginRequest(maxLength, url, data, mimeType)
}

/** Reports each download state change. */
class MorpheusStateListener : DownloadStateListener {
    override fun onStateChanged(task: DownloadTask, state: DownloadState) {
        ReportManager.onReport(
            "plugin_download_state",
            Args().put("package_name", task.packageName).put("version", task.version).put("state", state.name)
        )
    }
}

/** Lets the download gate decide when a due download starts. */
class MorpheusGatedDownloadListener(private val service: MiraPluginInitServiceImpl) : DownloadListener {
    override fun onDownloadDue(task: DownloadTask, reason: Int, start: Runnable) =
        service.runWithPluginDownloadGate(task, reason, start)
}

/** Starts a due download at once. */
class MorpheusDirectDownloadListener : DownloadListener {
    override fun onDownloadDue(task: DownloadTask, reason: Int, start: Runnable) = start.run()
}
