/*
 * Forwards to android.util.Log: info logs at info level; error and both e overloads log at error
 * level; the one-argument e uses the tag "LogWrapper".
 */
package com.belnevio.read.base.util

import android.util.Log

object LogWrapper {
    private const val DEFAULT_TAG = "LogWrapper"

    @JvmStatic
    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, msg: String?, e: Throwable? = null) {
        Log.e(tag, msg, e)
    }

    @JvmStatic
    fun e(msg: String) {
        Log.e(DEFAULT_TAG, msg)
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
