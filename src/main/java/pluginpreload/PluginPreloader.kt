package pluginpreload

import android.app.Application
import com.belnevio.read.base.util.LogWrapper
import com.belnevio.read.base.util.ThreadUtils
import com.belnevio.read.plugin.common.PluginServiceManager
import com.belnevio.read.plugin.common.lifecycle.IPluginLifeCycle
import com.bytedance.mira.pm.b

object PluginPreloader {
    /** Loads one plugin, on a background thread when [async]; nothing in the launch after a crash. */
    fun loadPlugin(packageName: String, async: Boolean) {
        val manager = PluginServiceManager.ins()
        if (!manager.isPreloadEnabled) {
            LogWrapper.info("PluginPreloader", "skip $packageName: the last launch crashed")
            return
        }
        val load = Runnable { manager.tryLoadSync(packageName, IPluginLifeCycle.LoadSource.PRELOAD) }
        if (async) ThreadUtils.postInBackground(load) else load.run()
    }

    /** Loads every installed plugin. */
    class PreloadTask(application: Application) : Runnable {
        override fun run() = b.g().t().forEach { loadPlugin(it, false) }
    }
}
