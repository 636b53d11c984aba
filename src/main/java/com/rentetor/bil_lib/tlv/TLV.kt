package com.rentetor.bil_lib.tlv

import com.rentetor.bil_lib.domain.HexUtil

/** A primitive element read from the EMV kernel: its tag and value in hex. */
class TLV(val tag: String, val value: String) {
    /** The element encoded again: tag, length, value, in hex. */
    fun recoverToHexStr(): String =
        HexUtil.byteArrayToHexString(BerTlv(tag.toInt(16), HexUtil.hexStringToByteArray(value)).toByteArray())
}
