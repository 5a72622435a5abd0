package com.bytedance.express.function

import com.bytedance.express.operator.Operator

/** A function definition the parser can call. */
interface IFunction {
    val name: String
}

/** A built-in function taking two arguments: a target and a key. */
class FunctionImpl(override val name: String) : IFunction

/** An operator offered as a two-argument function. */
class OperatorFunction(val operator: Operator) : IFunction {
    override val name get() = operator.symbol
}

/** Builds an array of every argument it is given. */
object ArrayFunction : IFunction {
    override val name = "array"
}

/** Finds a function by name; null when unknown. */
fun interface FunctionProvider {
    fun findFunction(name: String): IFunction?

    companion object {
        private val builtIns = listOf(FunctionImpl("dot"), FunctionImpl("indexOf"), ArrayFunction).associateBy { it.name }

        /** Knows `dot`, `indexOf` and `array`. */
        val DEFAULT = FunctionProvider(builtIns::get)
    }
}
