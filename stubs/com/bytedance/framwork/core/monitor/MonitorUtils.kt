// Stand-in for the performance monitor SDK: events are logged.
package com.bytedance.framwork.core.monitor

import android.util.Log
import org.json.JSONObject

object MonitorUtils {
    fun monitorEvent(name: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?) {
        Log.i("MonitorUtils", "$name category=$category metric=$metric extra=$extra")
    }
}
