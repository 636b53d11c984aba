package com.rentetor.bil_lib.emv

import com.rentetor.bil_lib.domain.HexUtil
import com.rentetor.bil_lib.tlv.BerTlv
import com.rentetor.bil_lib.tlv.Tag

/** What the card's EMV data tell of the cardholder verification. */
object EMVUtils {
    /** The method of the CVM results (tag 9F34): 1 offline PIN, 2 online PIN, 4 enciphered offline PIN, 0x1E signature, 0x1F none. */
    class CVMResult(val bpCVMResult: Int)

    /** The CVM results in the EMV data (hex TLV); null when they are not there. */
    fun getCVM(tlv: String): CVMResult? {
        val cvm = runCatching { BerTlv.find(HexUtil.hexStringToByteArray(tlv), Tag(0x9F34)) }.getOrNull()
        return cvm?.value?.firstOrNull()?.let { CVMResult(it.toInt() and 0x3F) }
    }

    /** Whether the cardholder was verified by a PIN alone. */
    fun isChipNPIN(cvmResult: Int): Boolean = cvmResult == 0x01 || cvmResult == 0x02 || cvmResult == 0x04
}
