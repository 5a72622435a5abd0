package com.bytedance.express.trace

object Tracer {
    /** Messages at this level or above are printed; `-Dexpr.trace=N` sets it, off by default. */
    var threshold = System.getProperty("expr.trace")?.toIntOrNull() ?: Int.MAX_VALUE

    fun trace(level: Int, message: () -> String) {
        if (level >= threshold) System.err.println(message())
    }
}
