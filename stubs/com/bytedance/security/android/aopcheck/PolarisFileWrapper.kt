// Stand-in for the security SDK's checked File.
package com.bytedance.security.android.aopcheck

import java.io.File

class PolarisFileWrapper(path: String) : File(path)
