/*
 * Chained put calls keep keys in insertion order; a repeated key keeps its place and takes the
 * last value.
 */
package com.belnevio.read.base

import org.json.JSONObject

/**
 * The parameters of one report.
 */
class Args {
    private val params = LinkedHashMap<String, Any?>()

    fun put(key: String, value: Any?): Args {
        params[key] = value
        return this
    }

    fun toJson(): JSONObject = JSONObject(params)
}
