// Stand-in for the plugin SDK's record of one plugin.
package com.bytedance.mira.plugin;

import android.content.pm.PackageInfo;
import java.io.File;
import java.util.zip.ZipFile;
import pluginsdk.PluginSdk;

public class Plugin {
    /** Package name. */
    public final String a;
    /** Installed version, 0 when none. */
    public final int c;

    public Plugin(String a, int c) {
        this.a = a;
        this.c = c;
    }

    /** Installed. */
    public boolean j() {
        return c > 0;
    }

    /** Built into the host. */
    public boolean k() {
        return PluginSdk.INSTANCE.getConfig().getOptions().getHostPlugins().contains(a);
    }

    /** The plugin file is complete: it opens as a zip. */
    private boolean m(String path) {
        try (ZipFile ignored = new ZipFile(path)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean i(File file, PackageInfo info, boolean force) {
        return PluginSdk.INSTANCE.install(file);
    }
}
