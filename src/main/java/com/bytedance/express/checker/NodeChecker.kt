package com.bytedance.express.checker

/** Node checks; the parser creates one and calls nothing on it. */
class NodeChecker
