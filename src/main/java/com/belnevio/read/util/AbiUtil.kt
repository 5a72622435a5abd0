package com.belnevio.read.util

import android.os.Build

/** The host app's primary ABI. */
object AbiUtil {
    @JvmStatic
    fun getHostAbi(): String = Build.SUPPORTED_ABIS[0]

    @JvmStatic
    fun getHostAbiBit(): Int = if (getHostAbi().contains("64")) 64 else 32
}
