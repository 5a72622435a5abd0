// Stand-in for the plugin SDK's logger.
package com.bytedance.mira.log

import android.util.Log

object MiraLogger {
    fun a(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun b(tag: String, msg: String, e: Throwable?) {
        Log.e(tag, msg, e)
    }
}
