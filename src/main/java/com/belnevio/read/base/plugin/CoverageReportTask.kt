package com.belnevio.read.base.plugin

import com.belnevio.read.base.Args
import com.belnevio.read.report.ReportManager
import com.bytedance.covode.number.Covode

/**
 * Reports which classes ran, by the indexes Covode recorded.
 */
class CoverageReportTask : Runnable {
    override fun run() {
        ReportManager.onReport("coverage_report", Args().put("class_indexes", Covode.getRecordedIndexes()))
    }
}
