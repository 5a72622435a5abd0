// Stands in for the download SDK's monitor setting: the host's download monitor.
package downloadmonitor

import autodownload.DownloadTask
import downloadcore.DownloadState

interface DownloadMonitor {
    fun onDownloadState(task: DownloadTask, state: DownloadState, costMs: Long, error: Throwable?)
}

object MonitorConfig {
    @Volatile
    var monitor: DownloadMonitor? = null

    fun getInstance() = this
}
