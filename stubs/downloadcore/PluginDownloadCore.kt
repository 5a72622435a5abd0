// Stands in for the download SDK's core: the host's adapter and application, the download service.
package downloadcore

import android.app.Application
import autodownload.DownloadTask

object PluginDownloadCore {
    @Volatile
    var initialized = false
    var adapter: DownloadAdapter? = null
    var application: Application? = null
    var service: DownloadService? = null
}

/** What the host lends the SDK: its network. */
interface DownloadAdapter {
    fun executePost(maxLength: Int, url: String, data: ByteArray, mimeType: String): String?
}

interface DownloadService {
    /** Downloads and installs the task's file; returns when done. */
    fun download(task: DownloadTask)
}
