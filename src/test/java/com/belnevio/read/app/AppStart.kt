/*
 * Runs the real MainApplication under Robolectric. Run.onCreate turns system properties into a
 * process name, stored settings, a device id, a crash flag, a plugin server and pending plugin
 * files, then starts the app. The test spins the main looper for the given seconds, can make one
 * activity through the hooked instrumentation, and prints two plugin init flags.
 */
package com.belnevio.read.app

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.Process
import autodownload.AutoDownloadManager
import com.belnevio.read.base.plugin.PluginInitServiceApi
import com.belnevio.read.base.ssconfig.SsConfigMgr
import com.ss.android.common.applog.AppLog
import instrumentation.InstrumentationHook
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import reflection.ReflectUtils
import java.io.File
import java.time.Duration

/**
 * Starts the app under Robolectric (see README): `mvn test -Dtest=AppStart` with the run's choices
 * as system properties, applied before MainApplication starts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = AppStart.Run::class)
class AppStart {

    class Run : MainApplication() {
        override fun onCreate() {
            val p = System.getProperties()
            // With -Dprocess=name, the shadow ActivityManager reports a single running process of
            // that name with this pid.
            p.getProperty("process")?.let {
                shadowOf(getSystemService(ActivityManager::class.java))
                    .setProcesses(listOf(RunningAppProcessInfo(it, Process.myPid(), null)))
            }
            val settings = getSharedPreferences(SsConfigMgr.STORE, MODE_PRIVATE).edit()
            // Each -Dsetting.key=value is stored in the config store as key with value; e.g.
            // -Dsetting.foo=1 stores foo as "1". commit, not apply, writes the values before
            // super.onCreate runs.
            p.stringPropertyNames().filter { it.startsWith("setting.") }
                .forEach { settings.putString(it.removePrefix("setting."), p.getProperty(it)) }
            settings.commit()
            p.getProperty("device_id")?.let {
                getSharedPreferences(AppLog.STORE, MODE_PRIVATE).edit().putString(AppLog.KEY_DEVICE_ID, it).commit()
            }
            p.getProperty("last_time_crash")?.let {
                getSharedPreferences("last_time_crash", MODE_PRIVATE).edit()
                    .putBoolean("last_time_crash", it.toBoolean()).commit()
            }
            p.getProperty("plugin_server")?.let {
                getSharedPreferences(AutoDownloadManager.STORE, MODE_PRIVATE).edit()
                    .putString(AutoDownloadManager.KEY_SERVER_URL, it).commit()
            }
            // -Dplugins takes a comma-separated list of files. Each is copied into
            // files/plugin_pending under its own name, overwriting any earlier copy.
            p.getProperty("plugins")?.split(",")?.forEach {
                File(it).copyTo(File(filesDir, "plugin_pending/" + File(it).name), true)
            }
            // This must come before super.onCreate, since the app start needs the class loader
            // that Robolectric leaves null.
            giveLoadedApkItsClassLoader(this)
            super.onCreate()
            // Then it launches the first screen: a message on the main looper, which goes idle after it.
            Handler(mainLooper).post {}
        }
    }

    companion object {
        /** Android gives the app's LoadedApk its class loader before the app starts; Robolectric leaves it null. */
        fun giveLoadedApkItsClassLoader(app: Application) =
            ReflectUtils.writeField(ReflectUtils.readField(app.baseContext, "mPackageInfo")!!, "mClassLoader", app.javaClass.classLoader)
    }

    @Test
    fun run() {
        // seconds defaults to 5. Each round advances the main looper's clock by 100 ms and runs
        // what is due, then sleeps 100 ms of real time so background threads can progress; 5
        // seconds gives about 50 rounds.
        val end = System.currentTimeMillis() + (System.getProperty("seconds") ?: "5").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        System.getProperty("activity")?.let {
            // As Android makes the activity that an intent names: through the ActivityThread's instrumentation.
            val made = runCatching { InstrumentationHook.getInstance().current()!!.newActivity(javaClass.classLoader, it, null) }
            println("activity $it: $made")
        }
        println("isMiraHasInit=" + PluginInitServiceApi.IMPL.isMiraHasInit())
        println("isNewMiraClassLoaderEnable=" + PluginInitServiceApi.IMPL.isNewMiraClassLoaderEnable())
    }
}
