// Stand-in for the Covode coverage SDK: keeps the indexes of the classes that were loaded.
package com.bytedance.covode.number

import java.util.concurrent.ConcurrentSkipListSet

object Covode {
    private val indexes = ConcurrentSkipListSet<Int>()

    fun recordClassIndex(index: Int) {
        indexes.add(index)
    }

    fun getRecordedIndexes(): List<Int> = indexes.toList()
}
