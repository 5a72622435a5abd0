package com.belnevio.read.util

import android.os.Process
import com.belnevio.read.base.Args
import com.belnevio.read.report.ReportManager
import launchevent.AttributionEvent

/** Reports the app start: its attribution and the time from process start to the event. */
class AppStartTracker {
    fun onAppStart(event: AttributionEvent) {
        ReportManager.onReport(
            "app_start",
            Args().put("attribution", event.attribution)
                .put("duration_ms", event.timestampMs - Process.getStartElapsedRealtime())
        )
    }
}
