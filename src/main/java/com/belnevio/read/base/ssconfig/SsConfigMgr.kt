package com.belnevio.read.base.ssconfig

import android.content.Context
import com.belnevio.read.app.App
import com.belnevio.read.base.util.LogWrapper
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap

/**
 * The settings: the settings server is not rebuilt here, so each key's value is JSON text in a
 * local store, read into the default's class. A missing or unreadable value gives the default.
 */
object SsConfigMgr {
    private const val TAG = "SsConfigMgr"
    const val STORE = "ss_config"
    private val gson = Gson()
    private val cached = ConcurrentHashMap<String, Any>()

    @JvmStatic
    fun <T : Any> getABValue(key: String, default: T): T {
        val json = App.context().getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(key, null)
            ?: return default
        return try {
            gson.fromJson(json, default.javaClass) ?: default
        } catch (e: Exception) {
            LogWrapper.error(TAG, "bad value for $key: $json", e)
            default
        }
    }

    /**
     * [exposure] logs that the experiment was read; [cache] keeps the first value read for the
     * rest of the process.
     */
    @JvmStatic
    fun <T : Any> getABValue(key: String, default: T, exposure: Boolean, cache: Boolean): T {
        if (exposure) {
            LogWrapper.info(TAG, "exposure: $key")
        }
        @Suppress("UNCHECKED_CAST")
        return if (cache) cached.getOrPut(key) { getABValue(key, default) } as T else getABValue(key, default)
    }
}
