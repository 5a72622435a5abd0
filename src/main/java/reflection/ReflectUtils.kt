/*
 * Fields are found by walking up the class chain and made accessible before each read or write. A
 * name missing from every class throws NoSuchFieldException.
 */
package reflection

import java.lang.reflect.Field

/**
 * Reads and writes a declared field by name, looking through the superclasses.
 */
object ReflectUtils {
    @JvmStatic
    fun readField(obj: Any, name: String): Any? = findField(obj.javaClass, name).get(obj)

    @JvmStatic
    fun writeField(obj: Any, name: String, value: Any?) {
        findField(obj.javaClass, name).set(obj, value)
    }

    /**
     * getDeclaredField sees only one class's own fields, private ones included, so each superclass
     * is tried in turn until the field is found.
     */
    private fun findField(cls: Class<*>, name: String): Field {
        var c: Class<*>? = cls
        while (c != null) {
            try {
                return c.getDeclaredField(name).apply { isAccessible = true }
            } catch (e: NoSuchFieldException) {
                c = c.superclass
            }
        }
        throw NoSuchFieldException(name)
    }
}
