package com.belnevio.read.plugin.common.api.offlinetts

import com.belnevio.read.plugin.common.callback.PluginInitCallback

/** The offline TTS plugin's own service. */
interface IOfflineTtsPlugin {
    /** Prepares the speakers' resources, telling [resCallback], then ends the init through [initCallback]. */
    fun init(
        pluginExist: Boolean, speakers: Set<String>, isError: Boolean,
        resCallback: OnResInitCallback, initCallback: PluginInitCallback
    )
}
