// Stand-in for the plugin SDK: plugins are files per package and version; it tracks install and load state and fires events (no code is loaded).
package pluginsdk

import android.app.Application
import android.content.Context
import android.os.SystemClock
import com.ss.android.common.util.ToolUtils
import pluginevent.PluginEventDispatcher
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet
import java.util.zip.ZipException
import java.util.zip.ZipFile

object PluginSdk {
    lateinit var hostContext: Context
        private set
    lateinit var config: PluginSdkConfig
        private set
    private val listeners = CopyOnWriteArraySet<PluginSdkListener>()
    private val loaded = CopyOnWriteArraySet<String>()
    /** Packages whose install is under way. */
    val installing: MutableSet<String> = CopyOnWriteArraySet()

    /** Starts over for a new host: no listeners, nothing loaded. */
    fun init(app: Application, config: PluginSdkConfig) {
        hostContext = app
        this.config = config
        listeners.clear()
        loaded.clear()
        installing.clear()
        PluginEventDispatcher.getInstance().listeners.clear()
        PluginComponentManager.getInstance().activityNotFoundHandler = null
    }

    fun registerListener(l: PluginSdkListener) {
        listeners.add(l)
    }

    /** Installs the plugin files waiting in the pending dir. */
    fun start() {
        if (isActive()) pendingDir().listFiles()?.sorted()?.forEach { install(it) }
    }

    fun pendingDir() = File(hostContext.filesDir, "plugin_pending").apply { mkdirs() }

    private fun pluginDir(pkg: String) = File(hostContext.filesDir, "plugins/$pkg")

    /** The highest installed version, 0 when none. */
    fun installedVersion(pkg: String): Int =
        pluginDir(pkg).list()?.mapNotNull { it.removeSuffix(".apk").toIntOrNull() }?.maxOrNull() ?: 0

    fun installedPackages(): List<String> =
        File(hostContext.filesDir, "plugins").list()?.filter { installedVersion(it) > 0 }.orEmpty()

    fun isLoaded(pkg: String) = pkg in loaded

    /** Installs a `<package>-<versionCode>.apk` file, which must be a zip; the file is used up either way. */
    fun install(file: File): Boolean {
        val start = SystemClock.elapsedRealtime()
        val name = Regex("(.+)-(\\d+)\\.apk").matchEntire(file.name)
        val pkg = name?.groupValues?.get(1) ?: file.name
        val version = name?.groupValues?.get(2)?.toIntOrNull() ?: -1
        installing.add(pkg)
        dispatch(20000, pkg, version, 0, null)
        val error = runCatching {
            require(name != null && version > 0) { "not a plugin file: ${file.name}" }
            ZipFile(file).close()
            file.copyTo(File(pluginDir(pkg), "$version.apk"), true)
        }.exceptionOrNull()
        file.delete()
        installing.remove(pkg)
        val code = when (error) {
            null -> 21000
            is IllegalArgumentException -> 22001
            is ZipException -> 22002
            else -> 22999
        }
        dispatch(code, pkg, version, SystemClock.elapsedRealtime() - start, error)
        listeners.forEach { it.onPluginInstallResult(pkg, error == null) }
        return error == null
    }

    /** Loads an installed plugin (as state): 32000 when it isn't installed, 32001 outside the SDK's processes. */
    @Synchronized
    fun load(pkg: String): Boolean {
        if (pkg in loaded) return true
        val start = SystemClock.elapsedRealtime()
        val version = installedVersion(pkg)
        dispatch(30000, pkg, version, 0, null)
        val code = if (!isActive()) 32001 else if (version <= 0) 32000 else 31000
        if (code == 31000) loaded.add(pkg)
        dispatch(code, pkg, version, SystemClock.elapsedRealtime() - start, null)
        if (code == 31000) listeners.forEach { it.onPluginLoaded(pkg) }
        return code == 31000
    }

    /** Main process, or one matching the config's process patterns. */
    private fun isActive(): Boolean {
        val process = ToolUtils.getCurProcessName(hostContext)
        return ToolUtils.isMainProcess(hostContext) ||
            config.options.processPatterns.any { process?.matches(Regex(it)) == true }
    }

    private fun dispatch(status: Int, pkg: String, version: Int, cost: Long, e: Throwable?) =
        PluginEventDispatcher.getInstance().dispatch(status, pkg, version, cost, e)
}

interface PluginSdkListener {
    fun onPluginLoaded(packageName: String)
    fun onPluginInstallResult(packageName: String, result: Boolean)
}

/** The built config: the builder's settings. */
class PluginSdkConfig private constructor(val options: Builder) {

    class Builder {
        val processPatterns = mutableListOf<String>()
        var hostPlugins: Set<String> = emptySet()
        var debug = false
        var enableFastDex2Oat = false
        var enableClassLoaderHook = true
        var optMakeApplication = false
        var optCreateContextImpl = false
        var optCreateLoadedApk = false
        var alogProxyEnable = false
        var classDefOpt = false
        var optBaseContext = false

        /** A regex a process name must match for the SDK to work in it. */
        fun addProcessPattern(pattern: String) = apply { processPatterns.add(pattern) }

        fun build() = PluginSdkConfig(this)
    }
}

/** Told when a plugin component class can't be found; true when it loaded something, so retry. */
interface ComponentNotFoundHandler {
    fun onActivityNotFound(className: String): Boolean
}

class PluginComponentManager {
    @Volatile
    var activityNotFoundHandler: ComponentNotFoundHandler? = null

    companion object {
        private val instance = PluginComponentManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
