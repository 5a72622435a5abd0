// Stand-in for the offline TTS plugin's own service (the plugin's code is not in this repo).
package com.belnevio.read.plugin.offlinetts

import com.belnevio.read.plugin.common.api.offlinetts.IOfflineTtsPlugin
import com.belnevio.read.plugin.common.api.offlinetts.OnResInitCallback
import com.belnevio.read.plugin.common.callback.PluginInitCallback

class OfflineTtsPlugin : IOfflineTtsPlugin {
    override fun init(
        pluginExist: Boolean, speakers: Set<String>, isError: Boolean,
        resCallback: OnResInitCallback, initCallback: PluginInitCallback
    ) {
        if (!pluginExist) {
            resCallback.onResInit(false, emptySet())
            initCallback.fail(IllegalStateException("offline tts is not enabled"))
        } else {
            resCallback.onResInit(true, speakers)
            initCallback.success()
        }
    }
}
