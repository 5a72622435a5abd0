// Stands in for the analytics SDK's TeaAgent: the same device id as AppLog.
package com.ss.android.common.applog

object TeaAgent {
    @JvmStatic
    fun getServerDeviceId(): String = AppLog.getServerDeviceId()
}
