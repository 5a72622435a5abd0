// Stand-in for the plugin SDK's event bus: fans install and load status events out to its listeners.
package pluginevent

import java.util.concurrent.CopyOnWriteArraySet

class PluginEventDispatcher {
    val listeners: MutableSet<PluginEventListener> = CopyOnWriteArraySet()

    fun addListener(l: PluginEventListener) {
        listeners.add(l)
    }

    fun dispatch(status: Int, pkg: String?, versionCode: Int, cost: Long, e: Throwable?) = listeners.forEach {
        it.onPluginEvent(status, pkg, versionCode, cost, e, System.currentTimeMillis())
    }

    companion object {
        private val instance = PluginEventDispatcher()

        @JvmStatic
        fun getInstance() = instance
    }
}

interface PluginEventListener {
    fun onPluginEvent(status: Int, packageName: String?, versionCode: Int, cost: Long, e: Throwable?, timestamp: Long)
}
