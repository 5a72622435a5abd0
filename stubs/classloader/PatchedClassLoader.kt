// Stand-in for the plugin SDK's patched host class loader: delegates every lookup to the original.
package classloader

class PatchedClassLoader(original: ClassLoader) : ClassLoader(original) {
    companion object {
        @Volatile
        var instance: PatchedClassLoader? = null
    }
}
