package com.rentetor.bil_lib.domain

/** The EMV data of a Sunmi read as the gateway takes it. */
class EMVExperimentUtils {
    fun buildTLVPayloadSunmi(tlv: String, ksn: ByteArray, isContactless: Boolean): String = TODO("the Sunmi terminal's reader")
}
