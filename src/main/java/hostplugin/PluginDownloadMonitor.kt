/*
 * Turns each download state change into a "plugin_download" monitor event. Package, version and
 * state go in the first object and cost in the second. The error text goes in a third object,
 * which is null when there is no error.
 */
package hostplugin

import autodownload.DownloadTask
import com.bytedance.framwork.core.monitor.MonitorUtils
import downloadcore.DownloadState
import downloadmonitor.DownloadMonitor
import org.json.JSONObject

/** Monitors each plugin download's start, success and failure with its cost. */
class PluginDownloadMonitor : DownloadMonitor {
    override fun onDownloadState(task: DownloadTask, state: DownloadState, costMs: Long, error: Throwable?) {
        MonitorUtils.monitorEvent(
            "plugin_download",
            JSONObject().put("package_name", task.packageName).put("version", task.version).put("state", state.name),
            JSONObject().put("cost", costMs),
            error?.let { JSONObject().put("error", it.toString()) }
        )
    }
}
