// Stands in for the vendor utility library's NetworkUtils: only its choice of body compression.
package com.bytedance.common.utility

class NetworkUtils {
    enum class CompressType { GZIP }
}
