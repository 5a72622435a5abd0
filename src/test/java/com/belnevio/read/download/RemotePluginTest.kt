/*
 * Prepares two version-2 plugin apks in a temp folder and serves them through PluginServer. It
 * points the auto-download store at the server's list address and seeds a device id and mute
 * rules. It then lets the main looper run the start. Afterwards it checks which adapter, service,
 * monitor and listeners the start installed. Finally it polls the AppLog output until both init
 * successes appear or ten seconds pass.
 */
package com.belnevio.read.download

import android.os.Looper
import autodownload.AutoDownloadManager
import com.belnevio.read.base.plugin.MorpheusCallback
import com.belnevio.read.base.plugin.MorpheusStateListener
import com.belnevio.read.base.plugin.MorpheusGatedDownloadListener
import com.belnevio.read.base.plugin.MorpheusDirectDownloadListener
import com.bytedance.mira.pm.b
import downloadcore.DownloadStateDispatcher
import downloadcore.PluginDownloadCore
import downloadimpl.DefaultDownloadService
import downloadlistener.DownloadListenerRegistry
import downloadmonitor.MonitorConfig
import hostplugin.PluginDownloadMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pluginserver.PluginServer
import pluginsdk.PluginSdk
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** One start with the plugin server running: two served plugins end installed, loaded and inited. */
@RunWith(RobolectricTestRunner::class)
open class RemotePluginTest {
    /**
     * A subclass sets this to true to expect MorpheusGatedDownloadListener as the single
     * registered listener instead of the direct one.
     */
    open val gated = false

    @Test fun initMorpheusThenRemotePluginsAfterColdStart() {
        val app = RuntimeEnvironment.getApplication()
        val folder = Files.createTempDirectory("plugins").toFile()
        val plugins = listOf("com.belnevio.read.plugin.cert", "com.belnevio.read.plugin.im")
        plugins.forEach { pkg ->
            ZipOutputStream(File(folder, "$pkg-2.apk").outputStream()).use { it.putNextEntry(ZipEntry("a")) }
        }
        // The list URL below is built from the port actually bound, since 0 asks for any free one.
        val server = PluginServer.start(folder, 0)
        app.getSharedPreferences(AutoDownloadManager.STORE, 0).edit()
            .putString(AutoDownloadManager.KEY_SERVER_URL, "http://127.0.0.1:${server.address.port}/list").commit()
        app.getSharedPreferences("applog", 0).edit().putString("device_id", "7").commit()
        app.getSharedPreferences("ss_config", 0).edit().putString("mute_rules", "[\"ad\"]").commit()

        // Idling the main looper runs the queued start work; downloading goes on outside it, hence
        // the polling loop below.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(PluginDownloadCore.adapter is MorpheusCallback && PluginDownloadCore.service is DefaultDownloadService)
        assertTrue(MonitorConfig.monitor is PluginDownloadMonitor)
        // The start must copy the ss_config mute rules into their own "mute_rules" preferences
        // file.
        assertEquals("[\"ad\"]", app.getSharedPreferences("mute_rules", 0).getString("mute_rules", null))
        assertTrue(DownloadStateDispatcher.listeners.single() is MorpheusStateListener)
        val listener = DownloadListenerRegistry.listeners.single()
        assertTrue(if (gated) listener is MorpheusGatedDownloadListener else listener is MorpheusDirectDownloadListener)
        // Counts AppLog messages that contain every one of the given parts.
        fun logs(vararg parts: String) = ShadowLog.getLogsForTag("AppLog").count { log -> parts.all { it in log.msg } }
        val deadline = System.currentTimeMillis() + 10_000
        // Ends at two init successes or after 10 000 ms; a short count is then caught by the
        // assertion below.
        while (logs("\"init\"", "\"success\":true") < 2 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // Stopping before the assertions means a failing check does not leave the server running.
        server.stop(0)
        assertTrue(plugins.all { b.a(it) && b.h(it).c == 2 && PluginSdk.isLoaded(it) })
        assertEquals(2, logs("\"init\"", "\"success\":true"))
        assertEquals(2, logs("plugin_download_state", "SUCCEEDED"))
    }
}
