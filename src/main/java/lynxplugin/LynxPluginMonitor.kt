/*
 * One shared instance keeps a start time per stage. Each success or fail call reports
 * "lynx_plugin_install" or "lynx_plugin_load" with the time since that stage's start, so
 * onInstallStart or onLoadStart must come first; otherwise the cost is counted from 0.
 */
package lynxplugin

import android.os.SystemClock
import com.belnevio.read.base.Args
import com.belnevio.read.report.ReportManager

/** Reports the lynx plugin's install and load with cost and code (-1 on success). */
class LynxPluginMonitor {
    @Volatile
    private var installStart = 0L

    @Volatile
    private var loadStart = 0L

    fun onInstallStart() {
        installStart = SystemClock.elapsedRealtime()
    }

    fun onInstallSuccess() = report("install", installStart, -1)

    fun onInstallFail(code: Int) = report("install", installStart, code)

    fun onLoadStart() {
        loadStart = SystemClock.elapsedRealtime()
    }

    fun onLoadSuccess() = report("load", loadStart, -1)

    fun onLoadFail(code: Int) = report("load", loadStart, code)

    /**
     * success is true only for code -1.
     */
    private fun report(stage: String, start: Long, code: Int) = ReportManager.onReport(
        "lynx_plugin_$stage",
        Args().put("cost", SystemClock.elapsedRealtime() - start).put("success", code == -1).put("code", code)
    )

    companion object {
        val instance = LynxPluginMonitor()
    }
}
