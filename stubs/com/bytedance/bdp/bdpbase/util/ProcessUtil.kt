// Stand-in for the mini-app SDK's process helpers.
package com.bytedance.bdp.bdpbase.util

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import com.ss.android.common.util.ToolUtils

object ProcessUtil {
    fun getCurProcessName(context: Context): String? = ToolUtils.getCurProcessName(context)

    /** Finishes the app's tasks (the tasks of this process). */
    fun killCurrentProcessActivityStack(context: Context, processName: String?) {
        context.getSystemService(ActivityManager::class.java)?.appTasks?.forEach { it.finishAndRemoveTask() }
    }

    fun killCurrentProcess(context: Context) {
        Process.killProcess(Process.myPid())
    }
}
