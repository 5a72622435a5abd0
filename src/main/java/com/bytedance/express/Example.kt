package com.bytedance.express

import com.bytedance.express.parser.ExprParser
import com.bytedance.ruler.base.models.ExprException
import kotlin.system.exitProcess

/** Parses the arguments, joined by spaces, and prints the postfix commands one per line. */
fun main(args: Array<String>) {
    try {
        ExprParser(ExprContext()).parse(args.joinToString(" ")).forEach(::println)
    } catch (e: ExprException) {
        System.err.println("ExprException ${e.code}: ${e.message}")
        exitProcess(1)
    }
}
