/*
 * Treats a null collection as empty, so callers need no separate null check.
 */
package com.belnevio.read.base.util

object ListUtils {
    @JvmStatic
    fun isEmpty(list: Collection<*>?): Boolean = list == null || list.isEmpty()
}
