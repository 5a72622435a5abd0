// Stand-in for the common SDK's shared thread pools.
package com.bytedance.common.utility.concurrent

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object TTExecutors {
    private val normal = Executors.newCachedThreadPool()

    fun getNormalExecutor(): ExecutorService = normal
}
