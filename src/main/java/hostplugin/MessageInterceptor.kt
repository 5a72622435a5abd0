package hostplugin

import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Message
import com.belnevio.read.base.util.LogWrapper
import com.belnevio.read.plugin.common.PluginServiceManager
import com.belnevio.read.plugin.common.lifecycle.IPluginLifeCycle
import com.bytedance.mira.pm.b
import reflection.ReflectUtils

/**
 * Looks at an ActivityThread message before it is handled: when the component it is about
 * belongs to an installed plugin that isn't loaded yet, it returns a message naming that plugin.
 */
abstract class MessageInterceptor {
    /** The class name of the component the message is about. */
    protected abstract fun componentOf(msg: Message): String?

    fun intercept(msg: Message): Message? {
        val pkg = unloadedPluginOf(componentOf(msg) ?: return null) ?: return null
        return Message.obtain(null, msg.what, pkg)
    }

    companion object {
        /** The installed plugin, not loaded yet, whose package holds [className]. */
        fun unloadedPluginOf(className: String): String? {
            val manager = PluginServiceManager.ins()
            return b.g().t().firstOrNull {
                className.startsWith("$it.") && !manager.isPluginLoaded(it)
            }
        }

        /** Loads the plugin that [msg] names at once, before its component is made. */
        fun handleInterceptedMessage(msg: Message) {
            val pkg = msg.obj as String
            val loaded = PluginServiceManager.ins().tryLoadSync(pkg, IPluginLifeCycle.LoadSource.PRELOAD)
            LogWrapper.info("MessageInterceptor", "message ${msg.what} needs $pkg, loaded:$loaded")
        }
    }
}

/** LAUNCH_ACTIVITY (100): msg.obj is an ActivityClientRecord. */
class LaunchActivityInterceptor : MessageInterceptor() {
    override fun componentOf(msg: Message) =
        (ReflectUtils.readField(msg.obj, "intent") as Intent?)?.component?.className
}

/**
 * EXECUTE_TRANSACTION (159): msg.obj is a ClientTransaction whose callbacks (kept on API 35 beside
 * mTransactionItems) hold the launch item, which carries mIntent.
 */
class TransactionMessageInterceptor : MessageInterceptor() {
    override fun componentOf(msg: Message): String? {
        val items = ReflectUtils.readField(msg.obj, "mActivityCallbacks") as List<*>? ?: return null
        val launch = items.firstOrNull { it?.javaClass?.simpleName == "LaunchActivityItem" } ?: return null
        return (ReflectUtils.readField(launch, "mIntent") as Intent?)?.component?.className
    }
}

/** CREATE_SERVICE (114): msg.obj is a CreateServiceData. */
class CreateServiceInterceptor : MessageInterceptor() {
    override fun componentOf(msg: Message) = (ReflectUtils.readField(msg.obj, "info") as ServiceInfo?)?.name
}
