package com.rentetor.bil_lib.emv

import android.util.Log
import com.rentetor.bil_lib.domain.transaction.SunmiHal
import com.sunmi.pay.hardware.aidlv2.emv.EMVOptV2
import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2

/**
 * The EMV configuration of a Sunmi terminal's kernel: the country's terminal data, the applications (AIDs) it
 * accepts, and the check of the data key the sales use.
 */
class SunmiEmvUtils {
    val COUNTRY_MEXICO = "MX"

    /** Currency (MXN, 2 decimals), country, terminal capabilities and type, by tag. */
    fun getConfig(country: String): Map<String, String> = when (country) {
        COUNTRY_MEXICO -> mapOf("5F2A" to "0484", "5F36" to "02", "9F1A" to "0484", "9F33" to "E0F8C8", "9F35" to "22")
        else -> emptyMap()
    }

    /** The sales' data key is the DUKPT key at SunmiHal.KEY_INDEX: says whether the terminal holds it. */
    fun initKey(securityOptV2: SecurityOptV2) {
        val present = securityOptV2.dukptCurrentKSN(SunmiHal.KEY_INDEX, ByteArray(10)) == 0
        Log.d("SunmiEmvUtils", "DUKPT key ${SunmiHal.KEY_INDEX} present: $present")
    }

    /** Visa, Mastercard, American Express and Carnet. */
    fun initAidAndRid(emvOptV2: EMVOptV2) {
        for (aid in listOf("A0000000031010", "A0000000041010", "A00000002501", "A0000001523010")) emvOptV2.addAid(aid)
    }

    fun setTerminalParam(config: Map<String, String>) {
        SunmiHal.mEMVOptV2.setTlvList(0, config.keys.toTypedArray(), config.values.toTypedArray())
    }
}
