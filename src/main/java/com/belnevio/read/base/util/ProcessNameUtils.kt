/*
 * Returns the current process's name as ToolUtils reports it; the result may be null.
 */
package com.belnevio.read.base.util

import android.content.Context
import com.ss.android.common.util.ToolUtils

object ProcessNameUtils {
    @JvmStatic
    fun getProcessName(context: Context): String? = ToolUtils.getCurProcessName(context)
}
