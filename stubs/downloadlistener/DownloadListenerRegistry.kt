// Stands in for the download SDK's download listeners, which decide when a due download starts.
package downloadlistener

import autodownload.DownloadTask
import java.util.concurrent.CopyOnWriteArrayList

interface DownloadListener {
    /** Runs [start] when the download may begin. */
    fun onDownloadDue(task: DownloadTask, reason: Int, start: Runnable)
}

object DownloadListenerRegistry {
    val listeners = CopyOnWriteArrayList<DownloadListener>()

    fun getInstance() = this

    /** Each listener passes the task on to the next; after the last (or with none) it starts. */
    fun dispatch(task: DownloadTask, reason: Int, start: Runnable) = dispatch(task, reason, start, 0)

    private fun dispatch(task: DownloadTask, reason: Int, start: Runnable, index: Int) {
        val listener = listeners.getOrNull(index) ?: return start.run()
        listener.onDownloadDue(task, reason) { dispatch(task, reason, start, index + 1) }
    }
}
