package pluginenv

import android.content.Context

object InstallPolicy {
    private const val MIN_FREE_BYTES = 100L * 1024 * 1024

    /** Plugins are installed only while the app's storage keeps some room. */
    fun isAllowed(context: Context): Boolean = context.filesDir.usableSpace > MIN_FREE_BYTES
}
