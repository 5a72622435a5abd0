// Stand-in for the task-monitor's pool proxy: a plain ThreadPoolExecutor.
package com.ss.android.ugc.bytex.taskmonitor.proxy

import java.util.concurrent.BlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class PThreadPoolExecutorDelegate(
    core: Int, max: Int, keepAlive: Long, unit: TimeUnit, queue: BlockingQueue<Runnable>, factory: ThreadFactory,
) : ThreadPoolExecutor(core, max, keepAlive, unit, queue, factory)
