package com.rentetor.bil_lib.domain

/** Bytes to upper-case hex and back; a null or empty text gives no bytes. */
object HexUtil {
    fun byteArrayToHexString(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }

    fun hexStringToByteArray(hex: String?): ByteArray =
        hex.orEmpty().chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
