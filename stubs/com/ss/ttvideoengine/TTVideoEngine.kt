// Stand-in for the video engine: keeps its global int options.
package com.ss.ttvideoengine

import java.util.concurrent.ConcurrentHashMap

object TTVideoEngine {
    val intValues = ConcurrentHashMap<Int, Int>()

    fun setIntValue(key: Int, value: Int) {
        intValues[key] = value
    }
}
