/*
 * Sends each report to AppLog as a V3 event, with its arguments turned into JSON.
 */
package com.belnevio.read.report

import com.belnevio.read.base.Args
import com.ss.android.common.applog.AppLog

object ReportManager {
    @JvmStatic
    fun onReport(event: String, args: Args) {
        AppLog.onEventV3(event, args.toJson())
    }
}
