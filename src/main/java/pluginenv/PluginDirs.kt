package pluginenv

import com.belnevio.read.app.App
import java.io.File

/**
 * Where a plugin's native libraries live, under the plugin's install dir files/plugins/<package>.
 */
object PluginDirs {
    private fun pluginDir(pkg: String) = File(App.context().filesDir, "plugins/$pkg")

    fun getNativeLibDir(pkg: String): String = File(pluginDir(pkg), "lib").path

    fun getVersionedNativeLibDir(pkg: String, version: Int): String = File(pluginDir(pkg), "$version/lib").path
}
