package com.bytedance.express.operator

/** An operator symbol; a higher [priority] binds tighter. */
class Operator(val symbol: String, val priority: Int) {
    override fun toString() = symbol
}

/** Maps each symbol to its operator: `||` lowest, then `&&`, `== !=`, comparisons, `+ -`, `* / %`, `!`. */
class OperatorRegistry {
    val operators: Map<String, Operator> = listOf("||", "&&", "== !=", "> >= < <=", "+ -", "* / %", "!")
        .flatMapIndexed { i, group -> group.split(" ").map { Operator(it, i + 1) } }
        .associateBy { it.symbol }
}
