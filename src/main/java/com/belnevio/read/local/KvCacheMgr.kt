package com.belnevio.read.local

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key-value caches: shared preferences of the given name.
 */
object KvCacheMgr {
    @JvmStatic
    fun getPublic(context: Context, name: String): SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)
}
