package com.rentetor.bil_lib.domain

import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Card data encrypted before it leaves the terminal. */
object UtilsEncryptData {
    /**
     * A swipe's "KSN|track1|0|track2", AES-CBC encrypted (zero IV, PKCS#5) with the terminal's key (hex, 16 bytes),
     * in hex; null without a usable key.
     */
    fun buildPlainMSCPayloadSunmi(payload: String, key: String?): String? = try {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(HexUtil.hexStringToByteArray(key), "AES"), IvParameterSpec(ByteArray(16)))
        HexUtil.byteArrayToHexString(cipher.doFinal(payload.toByteArray(StandardCharsets.US_ASCII)))
    } catch (e: Exception) {
        null
    }
}
