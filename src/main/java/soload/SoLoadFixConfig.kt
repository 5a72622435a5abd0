/*
 * Reads the so load fix switch from the AB config, off by default.
 */
package soload

import com.belnevio.read.base.ssconfig.SsConfigMgr

class SoLoadFixConfig(val enableSoLoadFix: Boolean = false) {
    companion object {
        fun get(): SoLoadFixConfig = SsConfigMgr.getABValue("so_load_fix_config", SoLoadFixConfig())
    }
}
