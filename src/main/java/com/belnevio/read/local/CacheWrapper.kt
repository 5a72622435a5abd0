/*
 * Same as KvCacheMgr.getPublic: private shared preferences of the given name.
 */
package com.belnevio.read.local

import android.content.Context
import android.content.SharedPreferences

object CacheWrapper {
    @JvmStatic
    fun getSharedPreferences(context: Context, name: String): SharedPreferences = KvCacheMgr.getPublic(context, name)
}
