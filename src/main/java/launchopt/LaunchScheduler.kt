/*
 * runAfterFirstShow queues blocks until the main thread's first idle sets firstShown; blocks that
 * come later are posted straight to the main handler. schedule only logs its level and posts to
 * the main thread. submit runs work one task at a time on the launch thread and logs each task's
 * time through a Trace.
 */
package launchopt

import android.os.Handler
import android.os.Looper
import android.os.MessageQueue
import android.os.SystemClock
import com.belnevio.read.base.util.LogWrapper
import java.util.concurrent.Executors

/**
 * Orders launch work: main-thread tasks, one launch background thread, and tasks that wait for
 * the first screen, taken as the main thread's first idle after launch.
 */
object LaunchScheduler {
    private const val TAG = "LaunchScheduler"
    private val mainHandler = Handler(Looper.getMainLooper())
    private val launchThread = Executors.newSingleThreadExecutor { Thread(it, "LaunchScheduler") }
    private val afterFirstShow = ArrayList<() -> Unit>()
    private var firstShown = false

    /**
     * Runs at a main-thread idle. It sets firstShown and takes a copy of the queue under the lock,
     * then runs the blocks outside the lock, so other threads calling runAfterFirstShow are not
     * held meanwhile. Returning false removes the handler after it runs.
     */
    private val onFirstShow = MessageQueue.IdleHandler {
        val tasks = synchronized(afterFirstShow) {
            firstShown = true
            ArrayList(afterFirstShow).also { afterFirstShow.clear() }
        }
        tasks.forEach { it() }
        false
    }

    class Trace(private val name: String) {
        private val start = SystemClock.elapsedRealtime()

        fun end() {
            LogWrapper.info(TAG, "trace $name cost:${SystemClock.elapsedRealtime() - start}")
        }
    }

    @JvmStatic
    fun trace(name: String): Trace = Trace(name)

    @JvmStatic
    fun runAfterFirstShow(block: () -> Unit) {
        synchronized(afterFirstShow) {
            if (!firstShown) {
                afterFirstShow.add(block)
                Looper.getMainLooper().queue.addIdleHandler(onFirstShow)
                return
            }
        }
        // After the first idle has passed, blocks skip the queue and are posted to the main
        // thread, outside the lock.
        mainHandler.post(block)
    }

    @JvmStatic
    fun schedule(level: Int, block: () -> Unit) {
        LogWrapper.info(TAG, "schedule level $level")
        mainHandler.post(block)
    }

    @JvmStatic
    fun submit(runnable: Runnable, name: String) {
        launchThread.execute {
            val trace = trace(name)
            runnable.run()
            trace.end()
        }
    }
}
