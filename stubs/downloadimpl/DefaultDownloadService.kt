// Stands in for the download SDK's service: downloads a plugin file over HTTP and installs it.
package downloadimpl

import android.os.SystemClock
import autodownload.DownloadTask
import downloadcore.DownloadService
import downloadcore.DownloadState
import downloadcore.DownloadStateDispatcher
import downloadcore.PluginDownloadCore
import downloadmonitor.MonitorConfig
import pluginsdk.PluginSdk
import java.io.File
import java.net.URL

class DefaultDownloadService : DownloadService {
    override fun download(task: DownloadTask) {
        val start = SystemClock.elapsedRealtime()
        fun state(state: DownloadState, error: Throwable? = null) {
            DownloadStateDispatcher.dispatch(task, state)
            MonitorConfig.monitor?.onDownloadState(task, state, SystemClock.elapsedRealtime() - start, error)
        }
        state(DownloadState.STARTED)
        val file = File(PluginDownloadCore.application!!.cacheDir, "${task.packageName}-${task.version}.apk")
        try {
            URL(task.url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        } catch (e: Exception) {
            file.delete()
            return state(DownloadState.FAILED, e)
        }
        state(DownloadState.SUCCEEDED)
        PluginSdk.install(file)
    }
}
