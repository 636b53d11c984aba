package com.rentetor.bil_lib.emv

import com.sunmi.pay.hardware.aidlv2.emv.EMVOptV2
import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2

/** The EMV configuration a Sunmi terminal's kernel needs: the country's parameters, keys, AIDs and terminal data. */
class SunmiEmvUtils {
    val COUNTRY_MEXICO = "MX"

    fun getConfig(country: String): Map<String, String> = TODO("the Sunmi terminal's reader")

    fun initKey(securityOptV2: SecurityOptV2): Unit = TODO("the Sunmi terminal's reader")

    fun initAidAndRid(emvOptV2: EMVOptV2): Unit = TODO("the Sunmi terminal's reader")

    fun setTerminalParam(config: Map<String, String>): Unit = TODO("the Sunmi terminal's reader")
}
