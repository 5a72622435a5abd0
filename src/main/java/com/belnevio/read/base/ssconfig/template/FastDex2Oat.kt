package com.belnevio.read.base.ssconfig.template

/**
 * Whether the plugin SDK compiles plugin dex ahead of time; the service caches what it reads in
 * [localConfig].
 */
class FastDex2Oat(val enable: Boolean = false) {
    companion object {
        var localConfig: FastDex2Oat? = null
        val defaultConfig = FastDex2Oat()
    }
}
