// Stand-in for the plugin SDK's instrumentation hook: puts an Instrumentation into the ActivityThread.
package instrumentation

import android.app.Instrumentation
import android.util.Log

class InstrumentationHook {
    fun setInstrumentation(i: Instrumentation) {
        try {
            val type = Class.forName("android.app.ActivityThread")
            val thread = type.getMethod("currentActivityThread").invoke(null)
            type.getDeclaredField("mInstrumentation").apply { isAccessible = true }.set(thread, i)
        } catch (e: Exception) {
            Log.w("InstrumentationHook", "can't set the instrumentation", e)
        }
    }

    companion object {
        private val instance = InstrumentationHook()

        @JvmStatic
        fun getInstance() = instance
    }
}
