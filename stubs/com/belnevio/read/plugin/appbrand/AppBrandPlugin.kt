// Stand-in for the appbrand plugin's own service (the plugin's code is not in this repo).
package com.belnevio.read.plugin.appbrand

import android.content.Context
import android.util.Log
import com.belnevio.read.plugin.common.api.appbrand.IAppBrandPlugin
import com.belnevio.read.plugin.common.callback.PluginInitCallback

class AppBrandPlugin : IAppBrandPlugin {
    override fun init(context: Context, callback: PluginInitCallback?) {
        Log.i("AppBrandPlugin", "init in ${context.packageName}")
        callback?.success()
    }
}
