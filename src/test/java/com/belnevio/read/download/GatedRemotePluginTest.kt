package com.belnevio.read.download

import com.belnevio.read.app.MainApplication
import org.robolectric.annotation.Config

/** The same start with the download gate on: one slot, opened 100 ms after the first screen. */
@Config(application = GatedRemotePluginTest.GatedApp::class)
class GatedRemotePluginTest : RemotePluginTest() {
    override val gated = true

    class GatedApp : MainApplication() {
        override fun onCreate() {
            getSharedPreferences("ss_config", 0).edit()
                .putString("quality_opt_experiment", "{\"downloadOptEnable\":true}")
                .putString("plugin_cost_opt_v737", "{\"enablePluginDownloadGate\":true,\"firstContentDelayMs\":100,\"maxConcurrentDownloads\":1}")
                .commit()
            super.onCreate()
        }
    }
}
