// Stand-in for the IM SDK's proxy service.
package com.aweme.im.saas.proxy.service

import android.util.Log

object AwemeImProxyService {
    fun onPluginLoaded() {
        Log.i("AwemeImProxyService", "im plugin loaded")
    }
}
