/*
 * Copies the "mute_rules" JSON array from the settings into the key-value cache of that name,
 * under the same key; when nothing readable is stored, "[]" is written.
 */
package com.belnevio.read.base.mute

import com.belnevio.read.app.App
import com.belnevio.read.base.ssconfig.SsConfigMgr
import com.belnevio.read.local.KvCacheMgr
import com.google.gson.JsonArray

interface MuteInitServiceApi {
    /** Copies the mute rules from the settings into the key-value cache. */
    fun fetchMuteRule()

    companion object {
        const val KEY = "mute_rules"

        val IMPL: MuteInitServiceApi? = object : MuteInitServiceApi {
            override fun fetchMuteRule() {
                val rules = SsConfigMgr.getABValue(KEY, JsonArray())
                KvCacheMgr.getPublic(App.context(), KEY).edit().putString(KEY, rules.toString()).apply()
            }
        }
    }
}
