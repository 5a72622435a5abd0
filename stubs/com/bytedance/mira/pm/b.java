// Stand-in for the plugin SDK's package manager: answers from the installed plugin files.
package com.bytedance.mira.pm;

import com.bytedance.mira.plugin.Plugin;
import java.util.List;
import pluginsdk.PluginSdk;

public class b {
    private static final b INSTANCE = new b();

    /** The plugin's record, or null when it is neither installed nor built into the host. */
    public static Plugin h(String pkg) {
        Plugin plugin = new Plugin(pkg, PluginSdk.INSTANCE.installedVersion(pkg));
        return plugin.j() || plugin.k() ? plugin : null;
    }

    /** Installed. */
    public static boolean a(String pkg) {
        return PluginSdk.INSTANCE.installedVersion(pkg) > 0;
    }

    public static b g() {
        return INSTANCE;
    }

    /** Installed package names. */
    public List<String> t() {
        return PluginSdk.INSTANCE.installedPackages();
    }
}
