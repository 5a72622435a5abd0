/*
 * Checks what MiraPluginInitServiceImpl does at start, read back through ShadowLog messages and
 * preferences. The cases are a launch crash flagging the next main-process start, ActivityThread
 * messages loading the plugin of their component, launch paths chosen by ss_config settings, and
 * report values. GateApp writes a local gate config and an empty remote one before MainApplication
 * starts. GateConfigTest runs under GateApp to check that only the whitelisted package is granted.
 */
package com.belnevio.read.infra

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.ActivityThread
import android.app.servertransaction.ClientTransaction
import android.app.servertransaction.LaunchActivityItem
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Process
import com.belnevio.read.app.MainApplication
import com.belnevio.read.base.plugin.CoverageReportTask
import com.belnevio.read.base.plugin.MiraPluginInitServiceImpl
import com.belnevio.read.plugin.common.PluginDownloadGate
import com.belnevio.read.plugin.common.PluginServiceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import reflection.ReflectUtils
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

private const val PKG = "com.belnevio.read.plugin.t"

@RunWith(RobolectricTestRunner::class)
class InfraTest {
    private val app = RuntimeEnvironment.getApplication()
    private val psm = PluginServiceManager.ins()

    /** The first idle after the boot is the first show. */
    @Before
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * Clears earlier logs and runs a fresh initialize, then idles so posted main-thread work has
     * run; the returned messages come from this start only.
     */
    private fun start(): List<String> {
        ShadowLog.clear()
        MiraPluginInitServiceImpl().initialize(app)
        idle()
        return logs("MiraPluginInitServiceImpl")
    }

    /**
     * Makes the ActivityManager list one process with this pid under the given name, so the
     * current process appears under that name.
     */
    private fun process(name: String) = shadowOf(app.getSystemService(ActivityManager::class.java))
        .setProcesses(listOf(RunningAppProcessInfo(name, Process.myPid(), null)))

    @Test
    fun launchCrashFlagsTheNextMainProcessStart() {
        val flag = app.getSharedPreferences("last_time_crash", 0)
        // A no-op default handler, so the handler chain the start sets up ends harmlessly when the
        // exception below is delivered.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        assertTrue("isLastTimeCrash:false" in start())
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), Error())
        // A start in the push process still reports false, although the crash has already stored
        // the flag, as checked two lines down.
        process("com.phoenix.read:push")
        assertTrue("isLastTimeCrash:false" in start())
        process(app.packageName)
        assertTrue(flag.getBoolean("last_time_crash", false))
        assertTrue("isLastTimeCrash:true" in start())
        // A main-process start reads the flag as true, resets it and leaves preloading off.
        assertFalse(flag.getBoolean("last_time_crash", true))
        assertFalse(psm.isPreloadEnabled)
    }

    @Test
    fun activityThreadMessagesLoadUnloadedPluginOfTheirComponent() {
        (1..3).forEach { File(app.filesDir, "plugins/$PKG$it/1.apk").apply { parentFile!!.mkdirs() }.writeText("") }
        // The messages go straight to the main handler's callback, read by reflection, instead of
        // through the looper.
        val h = ReflectUtils.readField(ActivityThread.currentActivityThread(), "mH") as Handler
        val callback = ReflectUtils.readField(h, "mCallback") as Handler.Callback
        fun launch(cls: String) = ActivityThread.ActivityClientRecord()
            .apply { ReflectUtils.writeField(this, "intent", Intent().setClassName(app, cls)) }
        fun loadedAfter(what: Int, obj: Any, n: Int): Boolean {
            callback.handleMessage(Message.obtain(null, what, obj))
            return psm.isPluginLoaded("$PKG$n")
        }
        // Message 100 with a non-plugin class loads nothing, and 101 with the plugin's class loads
        // nothing either; only 100 with a class in the plugin's package loads it.
        assertFalse(loadedAfter(100, launch("com.phoenix.read.Main"), 1))
        assertFalse(loadedAfter(101, launch("${PKG}1.A"), 1))
        assertTrue(loadedAfter(100, launch("${PKG}1.A"), 1))

        // CreateServiceData has no public constructor; message 114 carrying service info named in
        // package 2 loads that plugin.
        val service = Class.forName("android.app.ActivityThread\$CreateServiceData").getDeclaredConstructor()
            .apply { isAccessible = true }.newInstance()
        ReflectUtils.writeField(service, "info", ServiceInfo().apply { name = "${PKG}2.S" })
        assertTrue(loadedAfter(114, service, 2))

        // For message 159, the class comes from a LaunchActivityItem inside the transaction's item
        // list.
        val item = LaunchActivityItem::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        ReflectUtils.writeField(item, "mIntent", Intent().setClassName(app, "${PKG}3.A"))
        // A fresh service: its 100 and 159 branches share one interceptor field.
        MiraPluginInitServiceImpl().handleActivityThreadMessage(
            Message.obtain(null, 159, ClientTransaction.obtain(null).apply { addTransactionItem(item) })
        )
        assertTrue(psm.isPluginLoaded("${PKG}3"))
    }

    @Test
    fun launchPathsFollowTheSettings() {
        val landing = "AfterColdStartAttributionFinish, enableVideoLandingOpt"
        val afterFirstShow = "runAfterFirstShow initMorpheus"
        val settings = app.getSharedPreferences("ss_config", 0)
        var logs = start()
        // With no settings, the landing flag is logged false and the after-first-show init does
        // not run.
        assertTrue("$landing = false" in logs && afterFirstShow !in logs)
        settings.edit().putString("video_landing_opt", "true").commit()
        logs = start()
        assertTrue("$landing = true" in logs && afterFirstShow in logs)
        settings.edit().putString("low_device_launch_opt_v605", """{"enable":true}""").commit()
        logs = start()
        // With the low-device option set, no landing line is logged at all, but the
        // after-first-show init still runs.
        assertTrue(logs.none { it.startsWith(landing) } && afterFirstShow in logs)
    }

    @Test
    fun reportsCarryTheirValues() {
        MiraPluginInitServiceImpl().reportLivePluginPostCost(42)
        CoverageReportTask().run()
        val logs = logs("AppLog")
        assertTrue("live_plugin_post_cost {\"cost\":42}" in logs)
        assertTrue(logs.any { it.startsWith("coverage_report") && "584708" in it })
    }
}

class GateApp : MainApplication() {
    /**
     * The configs are written before super.onCreate so the start can read them. The local file
     * enables the gate with 60 000 ms delays and whitelists only w, while ss_config holds an empty
     * object under the same key.
     */
    override fun onCreate() {
        val local = """{"enablePluginDownloadGate":true,"firstContentDelayMs":60000,
            "noFirstContentFallbackDelayMs":60000,"pluginDownloadGateWhitelist":["w"]}"""
        getSharedPreferences("plugin_cost_opt_v737", 0).edit().putString("plugin_cost_opt_v737", local).commit()
        getSharedPreferences("ss_config", 0).edit().putString("plugin_cost_opt_v737", "{}")
            .putString("quality_opt_experiment", """{"downloadOptEnable":true}""").commit()
        super.onCreate()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = GateApp::class)
class GateConfigTest {
    @Test
    fun downloadGateTakesTheLocalConfigFirst() {
        val granted = CopyOnWriteArrayList<String>()
        listOf("x", "w").forEach {
            PluginDownloadGate.requestConfiguredDownload(it, 1, object : PluginDownloadGate.Callback {
                override fun onGranted() {
                    granted += it
                }

                override fun onTimeout() {}
            })
        }
        // Half a second is well below the 60 000 ms delays, so only the whitelisted w can have
        // been granted by now.
        Thread.sleep(500)
        assertEquals(listOf("w"), granted)
    }
}
