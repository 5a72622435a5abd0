package com.bytedance.ruler.base.models

/** An expression error; [code] tells its kind (103 unsupported, 106 invalid, 107 malformed). */
class ExprException(val code: Int, message: String) : RuntimeException(message)
