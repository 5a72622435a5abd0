/*
 * The host side of each plugin's start: a task confirms that its plugin is loaded, then ends the
 * init with success, else with the cause.
 */
package com.belnevio.read.base.plugin

import android.os.SystemClock
import com.belnevio.read.base.Args
import com.belnevio.read.component.biz.api.NsLiveECApi
import com.belnevio.read.plugin.common.PluginServiceManager
import com.belnevio.read.plugin.common.PluginUtils
import com.belnevio.read.plugin.common.api.offlinetts.OnResInitCallback
import com.belnevio.read.plugin.common.callback.PluginInitCallback
import com.belnevio.read.plugin.common.monitor.LiveProfiler
import com.belnevio.read.report.ReportManager
import com.bytedance.framwork.core.monitor.MonitorUtils
import org.json.JSONObject

private const val PLUGIN = "com.belnevio.read.plugin."
private const val AUDIO_EFFECT = PLUGIN + "audioeffect"

open class PluginInitTask(private val packageName: String, private val callback: PluginInitCallback) : Runnable {
    override fun run() {
        val error = if (PluginServiceManager.ins().isPluginLoaded(packageName)) null
        else IllegalStateException("$packageName is not loaded")
        onResult(error)
        if (error == null) callback.success() else callback.fail(error)
    }

    /** Hears the result before the callback does. */
    protected open fun onResult(error: Throwable?) {}
}

class AwemeVideoInitTask(callback: PluginInitCallback) : PluginInitTask(PLUGIN + "awemevideo", callback)

class CertInitTask(callback: PluginInitCallback) : PluginInitTask(PLUGIN + "cert", callback)

class EcomSearchInitTask(callback: PluginInitCallback) : PluginInitTask(PLUGIN + "ecomsearch", callback)

class ImInitTask(callback: PluginInitCallback) : PluginInitTask(PLUGIN + "im", callback)

class AwemeIMInitTask(callback: PluginInitCallback) : PluginInitTask(PLUGIN + "awemeim", callback)

/** Ends its init itself, with the version installed now. */
class AudioEffectInitTask :
    PluginInitTask(AUDIO_EFFECT, PluginInitCallbackImpl(AUDIO_EFFECT, PluginUtils.getPluginVersionCodeSafely(AUDIO_EFFECT)))

/** Ends its init itself. */
class LynxInitTask(packageName: String, version: Int) :
    PluginInitTask(packageName, PluginInitCallbackImpl(packageName, version))

/** Also reports the time since [startTime], a profiler stage and the init result. */
class LiveInitTask(
    private val service: MiraPluginInitServiceImpl, private val startTime: Long, callback: PluginInitCallback
) : PluginInitTask(PLUGIN + "live", callback) {
    override fun onResult(error: Throwable?) {
        service.reportLivePluginPostCost(SystemClock.elapsedRealtime() - startTime)
        LiveProfiler.markStage("LiveInitEnd")
        NsLiveECApi.IMPL.getMonitor().reportInitResult(error == null)
    }
}

/** Also monitors the result as "clientai_monitor". */
class ClientAIInitTask(callback: PluginInitCallback) : PluginInitTask(PLUGIN + "clientai", callback) {
    override fun onResult(error: Throwable?) {
        val event = JSONObject().put("code_initialize_status", error == null)
        if (error != null) event.put("msg_initialize_status", error.message)
        MonitorUtils.monitorEvent("clientai_monitor", event, null, null)
    }
}

/** Starts the TTS plugin through the service and reports the resource result. */
class OfflineTtsInitTask(
    private val service: MiraPluginInitServiceImpl, private val callback: PluginInitCallback
) : Runnable {
    override fun run() {
        try {
            service.initOfflineTtsAfterOnLoaded(OnResInitCallback { success, speakers ->
                ReportManager.onReport(
                    "offline_tts_res_init",
                    Args().put("success", success).put("speakers", speakers.sorted().joinToString(","))
                )
            }, callback)
        } catch (e: Exception) {
            callback.fail(e)
        }
    }
}
