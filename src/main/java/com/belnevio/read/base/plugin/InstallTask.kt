package com.belnevio.read.base.plugin

import com.belnevio.read.app.App
import com.belnevio.read.base.util.LogWrapper
import com.bytedance.mira.plugin.Plugin
import java.io.File
import java.lang.reflect.Method
import java.util.concurrent.ThreadFactory

class InstallThreadFactory : ThreadFactory {
    override fun newThread(r: Runnable) = Thread(r, "plugin-inner-install")
}

/**
 * Installs a plugin the host ships in its assets (`plugins/<package>-<version>.apk`): the file is
 * copied out, then installed through the plugin's [install] once [check] finds it complete.
 */
class InstallTask(
    private val check: Method,
    private val plugin: Plugin,
    private val install: Method,
    private val pkg: String,
) : Runnable {
    override fun run() {
        val assets = App.context().assets
        val name = assets.list("plugins")?.firstOrNull { it.startsWith("$pkg-") } ?: return
        val file = File(App.context().cacheDir, name)
        assets.open("plugins/$name").use { input -> file.outputStream().use { input.copyTo(it) } }
        val ok = check.invoke(plugin, file.path) == true && install.invoke(plugin, file, null, true) == true
        LogWrapper.info("InstallTask", "install inner plugin $pkg: $ok")
    }
}
