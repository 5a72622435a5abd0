/*
 * Exercises MiraPluginInitServiceImpl and PluginServiceManager with apk files in the app's files
 * dir. Files under plugin_pending are installed at boot, and files under plugins already count as
 * installed. Each test boots a fresh service, drives the main looper, then checks two things. The
 * first is the AppLog events, parsed as the JSON after the event name. The second is the installed
 * and loaded state the manager reports. The cases cover preload and its skip after a crash,
 * mini-app and mini-game processes, live and offline TTS init, and install and load error codes.
 */
package com.belnevio.read.plugin

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.os.Looper
import android.os.Process
import com.belnevio.read.app.AppStart
import com.belnevio.read.base.plugin.MiraPluginInitServiceImpl
import com.belnevio.read.base.plugin.PluginInitServiceApi
import com.belnevio.read.local.KvCacheMgr
import com.belnevio.read.plugin.common.PluginServiceManager
import com.belnevio.read.plugin.common.api.offlinetts.OnResInitCallback
import com.belnevio.read.plugin.common.callback.PluginInitCallback
import com.belnevio.read.plugin.common.lifecycle.IPluginLifeCycle.LoadSource
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import com.ss.ttvideoengine.TTVideoEngine
import instrumentation.InstrumentationHook
import pluginsdk.PluginSdk
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class PluginJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val psm = PluginServiceManager.ins()
    private fun p(name: String) = "com.belnevio.read.plugin.$name"

    /**
     * Creates parent dirs first, then writes a zip with one empty entry, or plain text when zip is
     * false so the file is not a valid archive.
     */
    private fun apk(path: String, zip: Boolean = true) = File(app.filesDir, path).run {
        parentFile!!.mkdirs()
        if (zip) ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("a")) } else writeText("broken")
    }

    /**
     * Pending files are named <pkg>-1.apk in plugin_pending, while installed ones sit at
     * plugins/<pkg>/1.apk.
     */
    private fun pending(pkg: String, zip: Boolean = true) = apk("plugin_pending/$pkg-1.apk", zip)
    private fun installed(pkg: String) = apk("plugins/$pkg/1.apk")

    private fun process(name: String) = shadowOf(app.getSystemService(ActivityManager::class.java))
        .setProcesses(listOf(RunningAppProcessInfo(name, Process.myPid(), null)))

    /**
     * Each call creates a new service, runs initMira before initialize and returns it for direct
     * calls.
     */
    private fun boot() = MiraPluginInitServiceImpl().apply { initMira(app); initialize(app) }

    /**
     * An event message is its name, a space and the JSON; the trailing space keeps an event from
     * matching another that merely starts with the same word.
     */
    private fun reports(event: String) = ShadowLog.getLogsForTag("AppLog").map { it.msg }
        .filter { it.startsWith("$event ") }.map { JSONObject(it.substringAfter(' ')) }

    private fun stage(stage: String, pkg: String) =
        reports("plugin_life_cycle").filter { it.optString("stage") == stage && it.optString("package") == pkg }

    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { text in it.msg }

    /**
     * Tries up to 100 times with 50 ms sleeps, about five seconds, idling the main looper before
     * each check, then fails.
     */
    private fun until(cond: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    @Test
    fun initMiraGivesTheSdkTheConfigAndListeners() {
        val impl = PluginInitServiceApi.IMPL
        assertTrue(impl.isMiraHasInit())
        assertFalse(impl.isNewMiraClassLoaderEnable()) // Robolectric's LoadedApk has no mClassLoader
        // Three process patterns and the class loader hook switched off are what initMira passes
        // to the SDK.
        assertEquals(3, PluginSdk.config.options.processPatterns.size)
        assertFalse(PluginSdk.config.options.enableClassLoaderHook)
        installed(p("cert"))
        assertTrue(psm.tryLoadSync(p("cert"), LoadSource.PRELOAD))
        assertEquals(true, stage("load", p("cert")).single().optBoolean("success"))
    }

    @Test
    fun withTheLoaderPatchedAMissingActivityLoadsItsPlugin() {
        // Gives LoadedApk a class loader, which together with protectActivityNotFound lets the new
        // class loader be enabled.
        AppStart.giveLoadedApkItsClassLoader(app)
        setting("quality_opt_experiment", """{"protectActivityNotFound":true}""")
        assertTrue(MiraPluginInitServiceImpl().apply { initMira(app) }.isNewMiraClassLoaderEnable())
        installed(p("live"))
        val instrumentation = InstrumentationHook.getInstance().current()!!
        // The activity class is still missing, so newActivity throws, but by then the hook has
        // loaded the plugin.
        assertThrows(ClassNotFoundException::class.java) { instrumentation.newActivity(javaClass.classLoader, "${p("live")}.A", null) }
        assertTrue(psm.isPluginLoaded(p("live"))) // the stand-in SDK runs no plugin code, so the class stays missing
    }

    @Test
    fun pendingPluginsInstallLoadAndInitAtStart() {
        // Nine plugins must init; player, offlinetts and other are pending too but take other
        // paths.
        val inits = listOf("lynx", "clientai", "live", "im", "awemevideo", "awemeim", "audioeffect", "cert", "ecomsearch")
        (inits + listOf("player", "offlinetts", "other")).forEach { pending(p(it)) }
        // Its install must fail, because the file is not a zip.
        pending(p("broken"), zip = false)
        // With enableBmf set, the boot must also set an engine option, which the wait below
        // checks.
        setting("video_engine_config", """{"enableBmf":true}""")
        boot()
        // Waits until each init plugin and offlinetts has an init stage event and the engine
        // option is set.
        until { (inits + "offlinetts").all { stage("init", p(it)).isNotEmpty() } && TTVideoEngine.intValues[719] == 1 }
        inits.forEach { assertEquals(it, true, stage("init", p(it)).single().optBoolean("success")) }
        assertFalse(stage("init", p("offlinetts")).single().optBoolean("success")) // TTS not enabled
        // Player and other load without an init event; other is also counted once in plugin_usage
        // and reported in plugin_launch.
        assertTrue(stage("init", p("player")).isEmpty() && stage("init", p("other")).isEmpty())
        assertEquals(1, KvCacheMgr.getPublic(app, "plugin_usage").getInt(p("other"), 0))
        assertTrue(reports("plugin_launch").any { it.optString("package") == p("other") })
        assertTrue(reports("plugin_install").any { it.optString("package") == p("cert") })
        assertEquals(-1, reports("lynx_plugin_load").single().optInt("code"))
        assertTrue(logged("AwemeImProxyService", "loaded"))
        assertTrue(reports("live_plugin_post_cost").isNotEmpty())
        // the broken file fails with its 22xxx code and loads nothing
        assertEquals(22002, stage("install", p("broken")).single().optInt("code"))
        assertFalse(psm.isPluginInstalled(p("broken")) || psm.isPluginLoaded(p("broken")))
    }

    private fun setting(key: String, json: String) =
        app.getSharedPreferences("ss_config", 0).edit().putString(key, json).commit()

    @Test
    fun installedPluginsArePreloadedUnlessTheLastLaunchCrashed() {
        installed(p("cert"))
        boot()
        until { psm.isPluginLoaded(p("cert")) }
        setting("quality_opt_experiment", """{"pluginDelayEnable":true}""")
        boot()
        until { psm.isPluginLoaded(p("cert")) }
        // Stores the crash flag that the next boot reads; that boot logs the crash and leaves cert
        // unloaded.
        MiraPluginInitServiceImpl().saveLastTimeCrashTag(true)
        boot()
        until { logged("PluginPreloader", "crashed") }
        assertFalse(psm.isPluginLoaded(p("cert")))
        boot() // the flag was used up
        until { psm.isPluginLoaded(p("cert")) }
    }

    @Test
    fun loadingAMissingPluginFailsWith32000() {
        boot()
        assertFalse(psm.tryLoadSync(p("missing"), LoadSource.PRELOAD))
        assertEquals(32000, stage("load", p("missing")).single().optInt("code"))
    }

    @Test
    fun miniAppProcessLoadsAndInitsAppBrand() {
        // In a miniapp0 process the boot has installed and loaded appbrand by the time it returns,
        // since no waiting follows.
        process("com.phoenix.read:miniapp0")
        pending(p("appbrand"))
        boot()
        assertTrue(psm.isPluginLoaded(p("appbrand")))
        assertTrue(logged("AppBrandPlugin", "init"))
    }

    @Test
    fun miniGameProcessNeedsAppBrandAndThenLoadsLive() {
        process("com.phoenix.read:minigame0")
        boot()
        // Without appbrand a mini-game boot logs a process kill; once appbrand is pending, a
        // second boot goes on to load live.
        assertTrue(logged("MiraPluginInitServiceImpl", "kill process"))
        pending(p("appbrand"))
        installed(p("live"))
        boot()
        until { psm.isPluginLoaded(p("live")) }
    }

    @Test
    fun processChecks() {
        val impl = PluginInitServiceApi.IMPL
        // Sets the process name, then reads the four predicates in this order: mini-game, any
        // mini-game, UC mini-game, mini app.
        fun check(name: String) = process("com.phoenix.read:$name").let {
            listOf(impl.isMiniGameProcess(), impl.isAnyMiniGameProcess(), impl.isMiniGameUCAppProcess(), impl.isMiniAppProcess())
        }
        // minigame3 matches mini-game and any mini-game, minigame12 only any mini-game, and
        // minigame201 adds the UC variant; miniappX is a mini app while miniapp7 is not.
        assertEquals(listOf(true, true, false, false), check("minigame3"))
        assertEquals(listOf(false, true, false, false), check("minigame12"))
        assertEquals(listOf(false, true, true, false), check("minigame201"))
        assertEquals(listOf(false, false, false, true), check("miniappX"))
        assertEquals(listOf(false, false, false, false), check("miniapp7"))
    }

    @Test
    fun loadLiveLoadsAndInitsLive() {
        val service = boot()
        installed(p("live"))
        service.loadLive()
        until { reports("live_plugin_post_cost").isNotEmpty() }
        assertTrue(stage("init", p("live")).single().optBoolean("success"))
    }

    @Test
    fun offlineTtsUsesTheErrorFlagOnceAndAnswersBothCallbacks() {
        val service = boot()
        installed(p("offlinetts"))
        // Loads the plugin before enabling offline TTS and marking the resources errored, so init
        // runs on an already loaded plugin.
        psm.tryLoadSync(p("offlinetts"), LoadSource.PRELOAD)
        setting("offline_tts_enable_config", """{"enable":true}""")
        setting("tts_auto_download_speakers", """["a"]""")
        val flags = KvCacheMgr.getPublic(app, "tts_res_error")
        flags.edit().putBoolean("is_error", true).commit()
        val results = mutableListOf<Any?>()
        service.initOfflineTtsAfterOnLoaded(OnResInitCallback { ok, speakers -> results += ok to speakers },
            object : PluginInitCallback {
                override fun success() { results += "success" }
                override fun fail(e: Throwable?) { results += "fail" }
            }, "spk")
        // The error flag is read and cleared in the same call.
        assertFalse(flags.getBoolean("is_error", true))
        // The speaker set joins the configured a, the requested spk and BV002_streaming, which
        // neither input supplies; the resource callback answers before success.
        assertEquals(listOf(true to setOf("a", "BV002_streaming", "spk"), "success"), results)
    }
}
