/*
 * Starts the app process. It stores the application for App.context() and tries to route each
 * ActivityThread main-handler message through the plugin service first. It then starts the plugin
 * SDK and the service. Once the first screen shows, it publishes a "cold_start" attribution
 * stamped with elapsed realtime.
 */
package com.belnevio.read.app

import android.app.Application
import android.os.Handler
import android.os.SystemClock
import com.belnevio.read.base.plugin.MiraPluginInitServiceImpl
import com.belnevio.read.base.plugin.PluginInitServiceApi
import com.belnevio.read.base.util.LogWrapper
import launchevent.AttributionEvent
import launchevent.LaunchEventBus
import launchopt.LaunchScheduler
import reflection.ReflectUtils

open class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // This has to come first, because App.context() throws until init has run and later steps
        // may read it.
        App.init(this)
        val service = PluginInitServiceApi.IMPL
        hookActivityThreadHandler(service as MiraPluginInitServiceImpl)
        service.initMira(this)
        service.initialize(this)
        LaunchScheduler.runAfterFirstShow {
            LaunchEventBus.getInstance().attributionEvents()
                .publish(AttributionEvent("cold_start", SystemClock.elapsedRealtime()))
        }
    }

    /**
     * Every message of the ActivityThread's main handler passes the service first; returning
     * false lets the handler go on as usual.
     */
    private fun hookActivityThreadHandler(service: MiraPluginInitServiceImpl) {
        try {
            val activityThread = Class.forName("android.app.ActivityThread")
                .getMethod("currentActivityThread").invoke(null)!!
            val handler = ReflectUtils.readField(activityThread, "mH") as Handler
            ReflectUtils.writeField(handler, "mCallback", Handler.Callback {
                service.handleActivityThreadMessage(it)
                false
            })
        } catch (e: Throwable) {
            // Any failure, such as a missing class or field, is only logged, and startup goes on
            // without the hook.
            LogWrapper.error("MainApplication", "hook ActivityThread handler failed", e)
        }
    }
}
