package com.belnevio.read.plugin.common.api.appbrand

import android.content.Context
import com.belnevio.read.plugin.common.callback.PluginInitCallback

/** The appbrand (mini-app) plugin's own service. */
interface IAppBrandPlugin {
    fun init(context: Context, callback: PluginInitCallback?)
}
