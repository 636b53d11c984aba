package com.rentetor.bil_lib.core

import com.rentetor.bil_lib.domain.HexUtil
import java.security.MessageDigest

object CryptoUtils {
    /** The SHA-256 of the salt (none when null) followed by the text, in upper-case hex. */
    fun SHA256Hash(salt: String?, text: String): String =
        HexUtil.byteArrayToHexString(MessageDigest.getInstance("SHA-256").digest((salt.orEmpty() + text).toByteArray(Charsets.UTF_8)))
}
