package com.rentetor.bil_lib.domain

import com.rentetor.bil_lib.tlv.BerTlv

/** The EMV data of a Sunmi read as the gateway takes it. */
class EMVExperimentUtils {
    /** The kernel's TLV, with the KSN of the read in tag C0 and, for a contactless read, DF01 set to 01. */
    fun buildTLVPayloadSunmi(tlv: String, ksn: ByteArray, isContactless: Boolean): String {
        val payload = StringBuilder(tlv).append(HexUtil.byteArrayToHexString(BerTlv(0xC0, ksn).toByteArray()))
        if (isContactless) payload.append(HexUtil.byteArrayToHexString(BerTlv(0xDF01, byteArrayOf(1)).toByteArray()))
        return payload.toString()
    }
}
