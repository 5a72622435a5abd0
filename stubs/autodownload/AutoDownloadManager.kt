// Stands in for the download SDK's auto-download: asks the plugin server for due plugins, downloads them.
package autodownload

import android.content.Context
import android.util.Log
import com.bytedance.mira.pm.b
import downloadcore.PluginDownloadCore
import downloadlistener.DownloadListenerRegistry
import org.json.JSONArray
import org.json.JSONObject

class DownloadTask(val packageName: String, val version: Int, val url: String)

object AutoDownloadManager {
    private const val TAG = "AutoDownloadManager"
    /** Where the plugin server's list address is set: this file, this key. */
    const val STORE = "auto_download"
    const val KEY_SERVER_URL = "server_url"
    const val REASON_AUTO = 1

    fun getInstance() = this

    fun start() = Thread({
        try {
            checkDuePlugins()
        } catch (e: Exception) {
            Log.e(TAG, "auto download failed", e)
        }
    }, TAG).start()

    private fun checkDuePlugins() {
        val url = PluginDownloadCore.application!!.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .getString(KEY_SERVER_URL, null)
        if (url.isNullOrEmpty()) {
            Log.i(TAG, "no plugin server set, skip")
            return
        }
        val installed = JSONArray()
        b.g().t().forEach { installed.put(JSONObject().put("package_name", it).put("version", b.h(it)?.c ?: 0)) }
        val body = JSONObject().put("plugins", installed).toString().toByteArray()
        val answer = PluginDownloadCore.adapter!!.executePost(1 shl 20, url, body, "application/json") ?: return
        val due = JSONObject(answer).getJSONArray("plugins")
        for (i in 0 until due.length()) {
            val plugin = due.getJSONObject(i)
            val task = DownloadTask(plugin.getString("package_name"), plugin.getInt("version"), plugin.getString("url"))
            DownloadListenerRegistry.dispatch(task, REASON_AUTO) { PluginDownloadCore.service!!.download(task) }
        }
    }
}
