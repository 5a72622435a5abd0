/*
 * Reports each ended stage as "plugin_life_cycle" with package, version, cost, success and code
 * (-1 on success). Install and load costs come from the SDK, others run from the stage's start.
 */
package com.belnevio.read.plugin.common.lifecycle

import android.os.SystemClock
import com.belnevio.read.base.Args
import com.belnevio.read.report.ReportManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Start times keyed by "stage/package"; a null package becomes the text "null" in the key, e.g.
 * "install/null". The map is concurrent, so begin and end may run on different threads without a
 * lock.
 */
object PluginLifeCycleManager : IPluginLifeCycle {
    private val starts = ConcurrentHashMap<String, Long>()

    override fun onMiraSdkInit(start: Boolean) = frameworkStage("mira_sdk_init", start)

    override fun onPluginEnvInit(start: Boolean) = frameworkStage("plugin_env_init", start)

    override fun onInstallStart(packageName: String?, versionCode: Int) = begin("install", packageName)

    override fun onInstallEnd(packageName: String?, versionCode: Int, cost: Long, success: Boolean, code: Int) =
        end("install", packageName, versionCode, cost, success, code, null)

    override fun onLoadStart(packageName: String?, versionCode: Int) = begin("load", packageName)

    override fun onLoadEnd(packageName: String?, versionCode: Int, cost: Long, success: Boolean, code: Int) =
        end("load", packageName, versionCode, cost, success, code, null)

    override fun onInitStart(packageName: String, versionCode: Int) = begin("init", packageName)

    /**
     * Init gets no cost or numeric code from the SDK, so its cost is measured from onInitStart and
     * its code becomes -1 on success and 1 on failure.
     */
    override fun onInitEnd(packageName: String, versionCode: Int, success: Boolean, e: Throwable?) =
        end("init", packageName, versionCode, null, success, if (success) -1 else 1, e)

    /**
     * Framework stages have no package or version: the start records the time under e.g.
     * "mira_sdk_init/null", and the end reports version -1, success true and code -1.
     */
    private fun frameworkStage(stage: String, start: Boolean) =
        if (start) begin(stage, null) else end(stage, null, -1, null, true, -1, null)

    private fun begin(stage: String, packageName: String?) {
        starts["$stage/$packageName"] = SystemClock.elapsedRealtime()
    }

    private fun end(
        stage: String, packageName: String?, version: Int, cost: Long?, success: Boolean, code: Int, e: Throwable?
    ) {
        // The start is removed, not read, so it is used once; a second end of the same stage and
        // package finds null.
        val start = starts.remove("$stage/$packageName")
        // Cost takes the SDK's value when there is one; otherwise it is now minus the stored start
        // (start 1000 ms, end 1250 ms gives 250), or -1 when no start was recorded.
        val args = Args().put("stage", stage).put("package", packageName).put("version", version)
            .put("cost", cost ?: start?.let { SystemClock.elapsedRealtime() - it } ?: -1L)
            .put("success", success).put("code", code).put("error", e?.toString())
        ReportManager.onReport("plugin_life_cycle", args)
    }
}
