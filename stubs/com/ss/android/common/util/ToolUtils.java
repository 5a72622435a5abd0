// Stand-in for the common SDK's ToolUtils: the current process, as the ActivityManager lists it.
package com.ss.android.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

public class ToolUtils {
    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(getCurProcessName(context));
    }

    /** Null when the ActivityManager does not list this process. */
    public static String getCurProcessName(Context context) {
        ActivityManager am = context.getSystemService(ActivityManager.class);
        if (am == null || am.getRunningAppProcesses() == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return info.processName;
            }
        }
        return null;
    }
}
