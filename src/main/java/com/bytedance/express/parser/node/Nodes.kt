package com.bytedance.express.parser.node

import com.bytedance.express.command.Command
import com.bytedance.express.command.IdentifierCommand
import com.bytedance.express.command.Primitive
import com.bytedance.express.command.PrimitiveCommand
import com.bytedance.express.function.IFunction
import com.bytedance.express.operator.Operator

/** A parsed piece of an expression; [text] is its source text. */
abstract class Node(val text: String) {
    /** Priority on the operator stack; 0 is below every operator. */
    open fun priority() = 0
}

/** A node that goes straight to the output as its [command]. */
abstract class OperandNode(text: String) : Node(text) {
    abstract val command: Command
}

class PrimitiveNode(val value: Any?, text: String, val primitive: Primitive) : OperandNode(text) {
    override val command get() = PrimitiveCommand(value, primitive)
}

class IdentifierNode(private val identifier: String, text: String, val position: Int = 0) : OperandNode(text) {
    fun getIdentifier() = identifier
    override val command get() = IdentifierCommand(identifier)
}

class OperatorNode(val operator: Operator, text: String) : Node(text) {
    override fun priority() = operator.priority
}

/** A call; [definition] is null for a function unknown at parse time. */
class FunctionNode(val definition: IFunction?, text: String, val position: Int) : Node(text) {
    override fun priority() = Int.MAX_VALUE
}

/** `(` or `[`; keeps the default priority, below every operator. */
class LeftSplitNode(text: String) : Node(text) {
    var isFunctionCall = false
}

class RightSplitNode(text: String) : Node(text)

class SplitNode(text: String) : Node(text)
