package com.bytedance.express

import com.bytedance.express.function.FunctionProvider
import com.bytedance.express.operator.OperatorRegistry

/** The operators and functions a parser may use. */
class ExprContext(
    val operatorRegistry: OperatorRegistry = OperatorRegistry(),
    val functionProvider: FunctionProvider = FunctionProvider.DEFAULT,
)
