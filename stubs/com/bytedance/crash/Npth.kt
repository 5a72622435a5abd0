// Stand-in for the Npth crash SDK: registered callbacks hear of uncaught exceptions of their type.
package com.bytedance.crash

import android.os.SystemClock
import android.util.Log

enum class CrashType { LAUNCH, JAVA }

interface ICrashCallback {
    fun onCrash(type: CrashType, stack: String, thread: Thread?)
}

object Npth {
    /** A crash this soon after registration counts as a launch crash. */
    private const val LAUNCH_WINDOW_MS = 10_000L

    /** Wraps the current default handler: the callback first (when the crash is of its type), then the previous one. */
    fun registerCrashCallback(callback: ICrashCallback, type: CrashType) {
        val registeredAt = SystemClock.uptimeMillis()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            val crashType =
                if (SystemClock.uptimeMillis() - registeredAt < LAUNCH_WINDOW_MS) CrashType.LAUNCH else CrashType.JAVA
            if (crashType == type) callback.onCrash(crashType, Log.getStackTraceString(e), thread)
            previous?.uncaughtException(thread, e)
        }
    }
}
