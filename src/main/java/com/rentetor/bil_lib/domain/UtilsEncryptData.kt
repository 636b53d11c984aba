package com.rentetor.bil_lib.domain

/** Card data encrypted before it leaves the terminal. */
object UtilsEncryptData {
    fun buildPlainMSCPayloadSunmi(payload: String, key: String?): String? = TODO("the Sunmi terminal's reader")
}
