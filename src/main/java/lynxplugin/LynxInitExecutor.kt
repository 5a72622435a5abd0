package lynxplugin

import java.util.concurrent.Executors

/** The lynx plugin's init thread. */
object LynxInitExecutor {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "lynx-plugin-init") }

    fun execute(r: Runnable) = executor.execute(r)
}
