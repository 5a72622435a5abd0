// Stand-in for the plugin SDK's instrumentation hook: puts an Instrumentation, with the current one's state, in the ActivityThread.
package instrumentation

import android.app.Instrumentation
import android.util.Log
import java.lang.reflect.Modifier

class InstrumentationHook {
    private val type = Class.forName("android.app.ActivityThread")

    private fun field() = type.getDeclaredField("mInstrumentation").apply { isAccessible = true }

    private fun thread() = type.getMethod("currentActivityThread").invoke(null)

    /** The ActivityThread's instrumentation now, or null. */
    fun current() = try {
        field().get(thread()) as Instrumentation?
    } catch (e: Exception) {
        null
    }

    fun setInstrumentation(i: Instrumentation) {
        try {
            val current = field().get(thread())
            Instrumentation::class.java.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
                .forEach { it.isAccessible = true; it.set(i, it.get(current)) }
            field().set(thread(), i)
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
