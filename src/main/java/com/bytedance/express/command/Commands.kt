package com.bytedance.express.command

import com.bytedance.express.function.FunctionProvider
import com.bytedance.express.function.IFunction
import com.bytedance.express.operator.Operator

/** One step of a postfix command list; each prints readably. */
interface Command

enum class Primitive { INT, LONG, FLOAT, DOUBLE, BOOL, STRING, NULL }

/** Pushes a literal. */
class PrimitiveCommand(val value: Any?, val primitive: Primitive) : Command {
    override fun toString() = "$value ($primitive)"
}

/** Loads the variable [name]. */
class IdentifierCommand(val name: String) : Command {
    override fun toString() = name
}

class OperatorCommand(val operator: Operator) : Command {
    override fun toString() = operator.symbol
}

/** Calls [definition] on the top [argCount] values. */
class FunctionCommand(val definition: IFunction, val argCount: Int) : Command {
    override fun toString() = "${definition.name}/$argCount"
}

/** Calls a function unknown at parse time, to be found by name through [provider]. */
class StubFunctionCommand(val name: String, val argCount: Int, val provider: FunctionProvider) : Command {
    override fun toString() = "stub $name/$argCount"
}
