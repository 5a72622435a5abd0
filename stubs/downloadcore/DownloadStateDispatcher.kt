// Stands in for the download SDK's state dispatcher: fans each task's state changes out.
package downloadcore

import autodownload.DownloadTask
import java.util.concurrent.CopyOnWriteArraySet

enum class DownloadState { STARTED, SUCCEEDED, FAILED }

interface DownloadStateListener {
    fun onStateChanged(task: DownloadTask, state: DownloadState)
}

object DownloadStateDispatcher {
    val listeners = CopyOnWriteArraySet<DownloadStateListener>()

    fun getInstance() = this

    fun dispatch(task: DownloadTask, state: DownloadState) = listeners.forEach { it.onStateChanged(task, state) }
}
