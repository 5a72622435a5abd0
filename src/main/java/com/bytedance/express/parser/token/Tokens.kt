package com.bytedance.express.parser.token

class Token(val text: String)

class Tokenizer {
    /** Symbols in match order, longer first. */
    val symbols = "== != >= <= && || + - * / % > < ! ( ) [ ] , .".split(" ")
}
