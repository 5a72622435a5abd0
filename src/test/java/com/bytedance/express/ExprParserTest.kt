/*
 * Checks that ExprParser turns expression text into postfix commands, compared as a space-joined
 * string. Operands come before their operators, and literals are tagged with their type. Calls
 * appear as "stub name/argc", and brackets become array, indexOf and dot commands. Parse failures
 * are compared by their ExprException code.
 */
package com.bytedance.express

import com.bytedance.express.function.FunctionProvider
import com.bytedance.express.parser.ExprParser
import com.bytedance.ruler.base.models.ExprException
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Test

class ExprParserTest {
    private fun parse(text: String, ctx: ExprContext = ExprContext()) = ExprParser(ctx).parse(text).joinToString(" ")

    /**
     * Returns 0 when parsing succeeds, otherwise the exception's code.
     */
    private fun code(text: String, ctx: ExprContext = ExprContext()) =
        try { parse(text, ctx); 0 } catch (e: ExprException) { e.code }

    /**
     * main must parse its arguments joined into one expression and print each command on its own
     * line.
     */
    @Test fun exampleJoinsArgsAndPrintsOneCommandPerLine() {
        val out = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(out))
        try { main(arrayOf("a", "+", "b", "*", "2")) } finally { System.setOut(old) }
        assertEquals("a\nb\n2 (INT)\n*\n+\n", out.toString().replace("\r", ""))
    }

    @Test fun precedenceAndLeftAssociativity() {
        assertEquals("a b + 2 (INT) *", parse("(a + b) * 2"))
        assertEquals("a b - c -", parse("a - b - c"))
        // Operands keep their order, while operators come out tightest-first: unary !, then %, -,
        // >=, != and && before the loosest, ||.
        assertEquals("a b c d e f g ! % - >= != && ||", parse("a || b && c != d >= e - f % !g"))
        assertEquals("a b == c d < ||", parse("a == b || c < d"))
    }

    @Test fun callsCountArguments() {
        assertEquals("x 1 (INT) stub f/2", parse("f(x, 1)"))
        assertEquals("stub g/0", parse("g()"))
        assertEquals("a 1 (INT) + b stub g/1 stub f/2 c *", parse("f(a + 1, g(b)) * c"))
    }

    @Test fun bracketsBecomeArrayIndexOfAndDot() {
        assertEquals("1 (INT) 2 (INT) 3 (INT) array/3", parse("[1, 2, 3]"))
        assertEquals("a 0 (INT) indexOf/2 name (STRING) dot/2", parse("a[0].name"))
        assertEquals("a b c + indexOf/2 d (STRING) dot/2 stub f/1", parse("f(a[b + c].d)"))
    }

    /**
     * A minus is folded into the number after *, a comma, an opening parenthesis or at the start,
     * but stays a binary operator after an operand.
     */
    @Test fun minusMergesIntoNumberOnlyWhenUnary() {
        assertEquals("3 (INT) -2 (INT) *", parse("3 * -2"))
        assertEquals("a 2 (INT) -", parse("a - 2"))
        assertEquals("-1 (INT) 2 (INT) -3 (INT) stub f/2 * -4 (INT) -", parse("-1 * f(2, -3) - (-4)"))
    }

    @Test fun stringsDropEscapes() {
        assertEquals("it's (STRING)", parse("'it\\'s'"))
        assertEquals("a\"b\\c (STRING)", parse("\"a\\\"b\\\\c\""))
    }

    @Test fun literalTypes() {
        assertEquals(
            "5 (LONG) 1.5 (FLOAT) 2.5 (DOUBLE) 42 (INT) 3000000000 (LONG) true (BOOL) null (NULL) array/7",
            parse("[5L, 1.5f, 2.5, 42, 3000000000, true, null]"),
        )
    }

    @Test fun errorCodes() {
        // An unterminated string, even one ending in a backslash, gives 107. An unknown character
        // gives 106. An array literal under a provider that returns null gives 103.
        assertEquals(107, code("'abc"))
        assertEquals(107, code("'abc\\"))
        assertEquals(106, code("1 # 2"))
        assertEquals(103, code("[1]", ExprContext(functionProvider = FunctionProvider { null })))
    }
}
