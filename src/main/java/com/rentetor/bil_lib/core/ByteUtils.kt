/*
 * Converts bytes to upper-case hex through HexUtil; a null input gives null.
 */
package com.rentetor.bil_lib.core

import com.rentetor.bil_lib.domain.HexUtil

class ByteUtils {
    fun bytes2HexStr(bytes: ByteArray?): String? = bytes?.let { HexUtil.byteArrayToHexString(it) }
}
