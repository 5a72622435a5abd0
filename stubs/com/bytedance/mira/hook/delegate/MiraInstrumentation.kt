// Stand-in for the plugin SDK's Instrumentation: on a missing activity class asks the handler, then retries once; finish goes to the one it replaced.
package com.bytedance.mira.hook.delegate

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.os.Bundle
import instrumentation.InstrumentationHook
import pluginsdk.PluginComponentManager

class MiraInstrumentation : Instrumentation() {
    private val base = InstrumentationHook.getInstance().current()

    override fun newActivity(cl: ClassLoader, className: String, intent: Intent?): Activity = try {
        super.newActivity(cl, className, intent)
    } catch (e: ClassNotFoundException) {
        if (PluginComponentManager.getInstance().activityNotFoundHandler?.onActivityNotFound(className) != true) throw e
        super.newActivity(cl, className, intent)
    }

    override fun finish(resultCode: Int, results: Bundle?) =
        base?.finish(resultCode, results) ?: super.finish(resultCode, results)
}
