package com.belnevio.read.component.biz.api

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import com.belnevio.read.base.Args
import com.belnevio.read.report.ReportManager

/**
 * The ad module's door.
 */
class NsAdApi {
    /**
     * An app link takes the user out of the app; when no activity of the app is visible any more
     * and one resumes again, the return is reported with the time spent away.
     */
    fun initAppLinkMonitor(context: Context) {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                var started = 0
                var leftAt = 0L

                override fun onActivityStarted(activity: Activity) {
                    started++
                }

                override fun onActivityStopped(activity: Activity) {
                    if (--started == 0) leftAt = SystemClock.elapsedRealtime()
                }

                override fun onActivityResumed(activity: Activity) {
                    if (leftAt == 0L) return
                    ReportManager.onReport(
                        "app_link_return", Args().put("activity", activity.javaClass.name)
                            .put("away_ms", SystemClock.elapsedRealtime() - leftAt)
                    )
                    leftAt = 0L
                }

                override fun onActivityCreated(activity: Activity, state: Bundle?) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            })
    }

    companion object {
        val IMPL = NsAdApi()
    }
}
