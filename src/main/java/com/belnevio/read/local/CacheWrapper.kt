package com.belnevio.read.local

import android.content.Context
import android.content.SharedPreferences

object CacheWrapper {
    @JvmStatic
    fun c(context: Context, name: String): SharedPreferences = KvCacheMgr.getPublic(context, name)
}
