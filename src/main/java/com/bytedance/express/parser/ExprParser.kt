/*
 * Turns an expression string into a postfix (reverse Polish) list of commands in three passes over
 * local state. First it splits the text into tokens, handling quoted strings with escapes, decimal
 * points and the tokenizer's symbol table. Then it maps each token to a typed node: literal,
 * operator, identifier, bracket, comma or function call, rewriting `x[i]`, `[..]` and `obj.name`
 * as calls. Finally a shunting-yard pass uses an operator stack and a parallel stack of argument
 * counts to emit commands in evaluation order. Operators and functions are looked up through the
 * context's registry and provider.
 */
package com.bytedance.express.parser

import com.bytedance.express.ExprContext
import com.bytedance.express.checker.NodeChecker
import com.bytedance.express.command.Command
import com.bytedance.express.command.FunctionCommand
import com.bytedance.express.command.OperatorCommand
import com.bytedance.express.command.Primitive
import com.bytedance.express.command.PrimitiveCommand
import com.bytedance.express.command.StubFunctionCommand
import com.bytedance.express.function.FunctionImpl
import com.bytedance.express.function.OperatorFunction
import com.bytedance.express.parser.node.FunctionNode
import com.bytedance.express.parser.node.IdentifierNode
import com.bytedance.express.parser.node.LeftSplitNode
import com.bytedance.express.parser.node.Node
import com.bytedance.express.parser.node.OperandNode
import com.bytedance.express.parser.node.OperatorNode
import com.bytedance.express.parser.node.PrimitiveNode
import com.bytedance.express.parser.node.RightSplitNode
import com.bytedance.express.parser.node.SplitNode
import com.bytedance.express.parser.token.Token
import com.bytedance.express.parser.token.Tokenizer
import com.bytedance.express.trace.Tracer
import com.bytedance.ruler.base.models.ExprException
import java.util.Stack

/**
 * Holds no state between calls apart from the tokenizer, so each call to `parse` works only on its
 * own locals.
 */
class ExprParser(val context: ExprContext) {
    /**
     * Only its `symbols` list is read here, as the set of operator and punctuation strings to
     * split on.
     */
    private val tokenizer = Tokenizer()
    private val nodeChecker = NodeChecker()

    /**
     * Builds the command list for one expression, throwing ExprException with codes 103, 106 or
     * 107 on unsupported, invalid or malformed input.
     */
    fun parse(expr: String): List<Command> {
        // Matched in list order and the first match wins, so the order of this list decides
        // between symbols that share a prefix.
        val symbols = tokenizer.symbols
        // 先进行分词
        var tmpTokens = ArrayList<Token>()
        // `i` is the scan position and `point` is the start of the pending plain-text run, which
        // is flushed as a token whenever a separator is reached.
        var i = 0
        var point = 0
        while (i < expr.length) {
            val c = expr[i]
            // 字符串类型
            if (c == '\"' || c == '\'') {
                // 找到右双引号
                var j: Int = expr.indexOf(c, i + 1)
                // Skips any quote that has a backslash right before it, so `'it\'s'` closes at its
                // last quote rather than the one after `t`; if no closing quote exists `j` becomes
                // -1 and the loop stops.
                while (j > 0 && expr[j - 1] == '\\') {
                    // 由于反转义字符(\)的存在，要判断前一个字符到底是不是 ", 如果前一个字符是反转义字符(\)，又得判断反转义字符(\)之前的字符
                    // 由于反转义字符的存在，连续的反转义字符，就无法简单的判断，每个字符对自己的影响
                    j = expr.indexOf(c, j + 1)
                }

                // `j` is moved past the closing quote so the substring keeps both quotes, which
                // the node pass later checks and strips.
                if (j < 0) throw ExprException(107, "string is not close")
                j += 1
                // 找到字符串，计算逃逸字符，并且去掉反转义的部分，由于之前存在反转义字符，因此不能简单的用原始字符串来取分词
                var matchedStr = expr.substring(i, j)
                // Text pending before the quote is flushed first, so the tokens keep source order.
                if (point < i) {
                    tmpTokens.add(Token(expr.substring(point, i)))
                }
                // Each backslash is dropped and the single character after it is kept as it is.
                // For `'it\'s'` the index is 3, `tmpStr` becomes `'it'` and the rest is `s'`,
                // giving the token `'it's'`.
                var escapeIdx = matchedStr.indexOf("\\")
                if (escapeIdx < 0) {
                    tmpTokens.add(Token(matchedStr))
                } else {
                    var tmpStr = ""
                    while (escapeIdx >= 0) {
                        // 去掉反转义字符
                        tmpStr = tmpStr + matchedStr.substring(0,escapeIdx)
                        // A backslash with nothing after it cannot be unescaped, so it is
                        // rejected.
                        if (escapeIdx == matchedStr.length - 1) {
                            throw ExprException(107, "in the string\\error:" + matchedStr)
                        }
                        // 保留反转义后面的字符
                        tmpStr = tmpStr + matchedStr.substring(escapeIdx + 1,escapeIdx + 2)
                        // Continues from just past the escaped character, so an escaped backslash
                        // `\\` yields one backslash and is not read again.
                        matchedStr = matchedStr.substring(escapeIdx + 2)
                        escapeIdx = matchedStr.indexOf("\\")
                        // 处理继续解析反转义字符到字符串变量中
                    }
                    tmpTokens.add(Token(tmpStr + matchedStr))
                }

                // 更新解析的最新位置
                point = j
                i = j
                // 从头开始解析
                continue
            }

            // Keeps a dot inside the pending run when that run starts with a digit, so `3.14`
            // stays one token instead of being split at the dot.
            if (c == '.' && point < i) {
                // 判断前一个字符是否是数字
                val preS = expr.substring(point, i)
                if (preS.isNotEmpty() && '0' <=preS[0] && '9' >= preS[0] ) {
                     // 如果.号前面是数字，且不是未完成的符号，说明是数字
                     ++i
                     continue
                 }
            }

            // Whitespace, including form feed and no-break space, only ends the pending run and
            // never becomes a token itself.
            if (c == ' ' || c == '\r' || c == '\n' || c == '\t' || c == '\u000C' || c == '\u00A0') {
                if (point < i)
                    tmpTokens.add(Token(expr.substring(point, i)))
                i = i + 1
                point = i
                // 从头开始解析
                continue
            }

            // 按符号表顺序匹配，取第一个匹配到的符号
            var matched = false
            // Checks every symbol at the current position; a hit flushes the pending text, then
            // emits the symbol as its own token.
            for (symbol in symbols) {
                if (i + symbol.length <= expr.length && expr.substring(i, i + symbol.length) == symbol) {
                    // 匹配到符号句法
                    if (point < i)
                        tmpTokens.add(Token(expr.substring(point, i)))
                    tmpTokens.add(Token(expr.substring(i, i + symbol.length)))
                    i = i + symbol.length
                    point = i
                    // 从头开始解析
                    matched = true
                    break
                }
            }
            if (matched) continue
            // No symbol starts here, so the character joins the pending run.
            ++ i
        }
        // Flushes whatever text remains after the last separator.
        if (point < i ) {
            tmpTokens.add(Token(expr.substring(point, i)))
        }

        val tokens = tmpTokens.toTypedArray()
        // The message is passed as a lambda, so the joined token text is built only if Tracer
        // calls it.
        Tracer.trace(4) { "parse tokens: " + expr + " -> " + tokens.joinToString { it.text } }

        // 再进行转换
        val operatorRegistry = context.operatorRegistry
        val functionProvider = context.functionProvider
        val nodes = ArrayList<Node>()
        // `p` walks the token array; the dot case below consumes two tokens at once.
        var p = 0
        while (p < tokens.size) {
            var token = tokens[p].text
            val code = token.trim()
            // A leading digit marks a numeric literal. A `-` node just before it is merged into
            // the number when that minus starts the expression or follows an operator, comma or
            // `(`. So `3 * -2` yields the literal -2, while `a - 2` keeps a binary minus.
            if ('0' <= token[0] && '9' >= token[0]) {
                var number:Number
                var type:Primitive

                // 可能是正负数，检查前一个符号来确认
                if (nodes.size > 0) {
                    val preNode = nodes[nodes.size - 1]
                    if (preNode is OperatorNode && preNode.text == "-") {
                        if (nodes.size == 1 || nodes[nodes.size - 2] is OperatorNode || nodes[nodes.size - 2] is SplitNode
                            || nodes[nodes.size - 2] is LeftSplitNode) {
                            nodes.removeAt(nodes.size - 1)
                            token = "-" + token
                        }
                    }
                }

                // 检查后缀
                when (token[token.length - 1].lowercaseChar()) {
                    'l' -> {
                        // Suffix `l` or `L` gives a Long, so `5L` parses as 5 of type LONG.
                        number = token.substring(0, token.length - 1).toLong()
                        type = Primitive.LONG
                    }
                    'f' -> {
                        // The Float is widened to Double by adding 0.0, yet the node is tagged
                        // FLOAT.
                        number = token.substring(0, token.length - 1).toFloat() + 0.0
                        type = Primitive.FLOAT
                    }
                    'd' -> {
                        number = token.substring(0, token.length - 1).toDouble() + 0.0
                        type = Primitive.DOUBLE
                    }
                    else -> {
                        // Without a suffix, a dot means DOUBLE. Otherwise the value is read as
                        // Long and narrowed to INT when it fits, so `42` is INT and `3000000000`
                        // stays LONG.
                        if (token.indexOf(".") >= 0) {
                            number = token.toDouble() + 0.0
                            type = Primitive.DOUBLE
                        } else {
                            val tmp = token.toLong()
                            if (tmp > Int.MAX_VALUE.toLong() || tmp < Int.MIN_VALUE.toLong()){
                                number = tmp
                                type = Primitive.LONG
                            } else {
                                number = tmp.toInt()
                                type = Primitive.INT
                            }
                        }
                    }
                }
                // `code` is the trimmed original text, kept beside the parsed value.
                nodes.add(PrimitiveNode(number, code, type))
            } else if (token[0] == '\"') {
                // Quote tokens come from the first pass with their quotes and unescaped content,
                // and only the inner text is stored as the STRING value.
                if (token[token.length - 1] != '\"' || token.length < 2)
                    throw ExprException(107, "not close string：" + token)
                val value = token.substring(1, token.length - 1)
                nodes.add(PrimitiveNode(value, code, Primitive.STRING))
            } else if (token[0] == '\'') {
                if (token[token.length - 1] != '\'' || token.length < 2)
                    throw ExprException(107, "not close string：" + token)
                val value = token.substring(1, token.length - 1)
                nodes.add(PrimitiveNode(value, code, Primitive.STRING))
            } else if (token.equals("true") || token.equals("false")) {
                nodes.add(PrimitiveNode(token.toBoolean(), code, Primitive.BOOL))
            } else if (token.equals("null")) {
                nodes.add(PrimitiveNode(null, code, Primitive.NULL))
            } else if (null != operatorRegistry.operators.get(token)) {
                // Any token that the context's operator registry knows becomes an operator node,
                // checked before brackets and identifiers.
                nodes.add(OperatorNode(operatorRegistry.operators.get(token)!!, code))
            }

            else if (token.equals("(")) {
                // A `(` right after an identifier turns that identifier into a function call. The
                // function found may be null, which leads to a stub command later. The parenthesis
                // is flagged so that commas and argument counting stop at it.
                val splitNode = LeftSplitNode(code)
                if (nodes.size > 0) {
                    val preToken = nodes[nodes.size - 1]
                    if (preToken is IdentifierNode) {
                        // 前一个节点是标识符，说明是函数调用
                        nodes.removeAt(nodes.size - 1)
                        val function = functionProvider.findFunction(preToken.getIdentifier())
                        nodes.add(FunctionNode(function, preToken.text, preToken.position))
                        splitNode.isFunctionCall = true
                    }
                }
                nodes.add(splitNode)
            } else if (token.equals("[")) {
                // `[` after an operand or a closing bracket means indexing and becomes an
                // `indexOf` call, for example `a[0]`; otherwise it starts an `array` literal call.
                // Either way it opens a function-call parenthesis that the matching `]` closes.
                val functionName = if (nodes.size > 0
                            && (nodes.last() is OperandNode || nodes.last() is RightSplitNode)) "indexOf"
                        else "array"
                val function = functionProvider.findFunction(functionName)
                if (function != null)
                    nodes.add(FunctionNode(function, code, 0))
                else throw ExprException(103, functionName + " not support now")
                val l = LeftSplitNode(code)
                l.isFunctionCall = true
                nodes.add(l)
            } else if (token.equals(")") || token.equals("]")) {
                // `)` and `]` both close the nearest open bracket in the postfix pass.
                nodes.add(RightSplitNode(code))
            } else if (token.equals(",")) {
                // A comma separates arguments and adds one to the current call's argument count.
                nodes.add(SplitNode(code))
            } else {
                // An identifier is a letter or underscore followed by letters, digits or
                // underscores, so `_x1` is accepted and `1x` never reaches here.
                if (!token.matches("([A-Za-z_]+[A-Za-z_0-9]*)".toRegex())) {
                    // `.name` is rewritten as `dot("name")` placed after the object, so `obj.name`
                    // yields `obj`, the call, `(`, the string literal and `)`.
                    if (token.equals(".")
                            && p + 1 < tokens.size && tokens[p + 1].text.matches("([A-Za-z_]+[A-Za-z_0-9]*)".toRegex())) {
                        // 将操作转换成 dot(obj,name) 的结构
                        val func = functionProvider.findFunction("dot")!!
                        nodes.add(FunctionNode(func, code, 0))

                        val l = LeftSplitNode(code)
                        l.isFunctionCall = true
                        nodes.add(l)
                        nodes.add(PrimitiveNode(tokens[p + 1].text, tokens[p + 1].text, Primitive.STRING))
                        nodes.add(RightSplitNode(tokens[p + 1].text))
                        // Consumes both the dot and the name token, then skips the shared
                        // increment.
                        p += 2
                        continue
                    }
                    throw ExprException(106, "invalid identifier" + token)
                }
                // Any other valid name becomes an identifier; a following `(` may still turn it
                // into a call.
                nodes.add(IdentifierNode(token, code))
            }
            p += 1
        }

        // 开始转换成后缀表达式
        val commands = ArrayList<Command>()
        // `ops` holds pending operators, open brackets and function nodes, and `paramsNum` holds
        // one argument count per open function-call bracket.
        val ops = Stack<Node>()
        val paramsNum = Stack<Int>()
        var pos = 0
        while (pos < nodes.size) {
            val node = nodes[pos]
            // Literals and operands go straight to the output, as in standard infix-to-postfix
            // conversion.
            if (node is PrimitiveNode) {
                commands.add(PrimitiveCommand(node.value, node.primitive))
            } else if (node is OperandNode) {
                commands.add(node.command)
            } else if (node is LeftSplitNode) {
                ops.add(node)
                // The count starts at 0 when the next node closes the bracket, as in `f()`, and at
                // 1 otherwise, with each comma adding one.
                if (node.isFunctionCall) {
                    // 初始参数个数：空括号为 0，否则为 1
                    if (nodes.size > (pos + 1) && nodes[pos + 1] is RightSplitNode) {
                        paramsNum.push(0)
                    } else {
                        paramsNum.push(1)
                    }
                }
            } else if (node is SplitNode) {
                // Pops operators down to the nearest function-call bracket, so an argument's
                // operators are emitted before the next argument begins. Plain brackets are popped
                // here without output, and a comma with no call bracket below empties the stack,
                // where `peek` throws EmptyStackException.
                var topNode = ops.peek()
                while (!(topNode is LeftSplitNode && topNode.isFunctionCall)) {
                    topNode = ops.pop()
                    if (topNode is OperatorNode) {
                        commands.add(OperatorCommand(topNode.operator))
                    }
                    // 这里不会有FunctionNode了
                    topNode = ops.peek()
                }
                // Increments the count for the innermost open call, so `f(a, b, c)` ends with 3.
                if (paramsNum.isEmpty()) throw ExprException(107, "fun opDataNumber error")
                val num = paramsNum.pop()
                paramsNum.push(num + 1)
            } else if (node is RightSplitNode) {
                // Emits the operators inside the brackets, then discards the matching bracket
                // itself.
                var topNode = ops.peek()
                while (topNode !is LeftSplitNode) {
                    topNode = ops.pop()
                    if (topNode is OperatorNode) {
                        commands.add(OperatorCommand(topNode.operator))
                    }
                    // 这里不需要处理FunctionNode了
                    topNode = ops.peek()
                }

                ops.pop()
                if (!ops.isEmpty()) {
                    val top = ops.peek()
                    // A function node under the closed bracket means its arguments are complete,
                    // so the call is emitted now with the counted arguments.
                    if (top is FunctionNode) {
                        if (paramsNum.isEmpty()) throw ExprException(107, "fun opDataNumber error")
                        var num = paramsNum.pop()
                        // For FunctionImpl and OperatorFunction definitions the counted number is
                        // replaced by 2, whatever the comma count was.
                        if (top.definition is FunctionImpl) {
                            num = 2
                        } else if (top.definition is OperatorFunction) {
                            num = 2
                        }
                        // An unresolved name becomes a stub command that carries the name,
                        // argument count and function provider.
                        if (top.definition == null) {
                            commands.add(StubFunctionCommand(top.text, num, functionProvider))
                        } else {
                            commands.add(FunctionCommand(top.definition, num))
                        }
                        ops.pop()
                    }
                }
            } else if (node is OperatorNode) {
                // Pops while the incoming priority is not higher than the top's, so equal
                // priorities are evaluated left to right: `a - b - c` becomes `a b - c -`.
                while (!ops.isEmpty() && node.priority() <= ops.peek().priority()) {
                    commands.add(OperatorCommand((ops.pop() as OperatorNode).operator))
                }
                ops.add(node)
            } else if (node is FunctionNode) {
                // Function nodes use the same priority rule as operators before being pushed.
                while (!ops.isEmpty() && node.priority() <= ops.peek().priority()) {
                    commands.add(OperatorCommand((ops.pop() as OperatorNode).operator))
                }
                ops.add(node)
            }
            ++pos
        }

        // Drains whatever is left, emitting remaining operators and any function still open.
        while (!ops.isEmpty()) {
            val node = ops.pop()
            if (node is OperatorNode) {
                commands.add(OperatorCommand(node.operator))
            } else if (node is FunctionNode) {
                // A function left here takes its count from the argument-count stack.
                if (paramsNum.isEmpty()) throw ExprException(107, "fun opDataNumber error")
                var num = paramsNum.pop()
                if (node.definition == null) commands.add(StubFunctionCommand(node.text, num, functionProvider))
                else commands.add(FunctionCommand(node.definition, num))
            }
        }
        // Built lazily, like the token trace, and logs the final postfix command list.
        Tracer.trace(4) { "parse commands: " + expr + " -> " + commands }
        return commands
    }
}
