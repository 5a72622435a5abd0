// Stand-in for the plugin SDK's Instrumentation: asks the activity-not-found handler when an activity class is missing, then retries once.
package com.bytedance.mira.hook.delegate

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import pluginsdk.PluginComponentManager

class MiraInstrumentation : Instrumentation() {
    override fun newActivity(cl: ClassLoader, className: String, intent: Intent?): Activity = try {
        super.newActivity(cl, className, intent)
    } catch (e: ClassNotFoundException) {
        if (PluginComponentManager.getInstance().activityNotFoundHandler?.onActivityNotFound(className) != true) throw e
        super.newActivity(cl, className, intent)
    }
}
