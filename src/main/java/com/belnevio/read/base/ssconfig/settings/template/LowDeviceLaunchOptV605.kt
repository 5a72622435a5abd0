/*
 * isEnabled reads "low_device_launch_opt_v605" on every call; missing or unreadable settings give
 * false.
 */
package com.belnevio.read.base.ssconfig.settings.template

import com.belnevio.read.base.ssconfig.SsConfigMgr

class LowDeviceLaunchOptV605(val enable: Boolean = false) {
    companion object {
        fun isEnabled(): Boolean =
            SsConfigMgr.getABValue("low_device_launch_opt_v605", LowDeviceLaunchOptV605()).enable
    }
}
