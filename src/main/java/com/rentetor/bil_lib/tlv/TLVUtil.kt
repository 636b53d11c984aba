package com.rentetor.bil_lib.tlv

import com.rentetor.bil_lib.domain.HexUtil

object TLVUtil {
    /** The primitive elements of the hex, those inside constructed ones included, by tag, in their order. */
    fun buildTLVMap(hex: String): Map<String, TLV> {
        val map = LinkedHashMap<String, TLV>()
        fun add(elements: List<BerTlv>) {
            for (element in elements) {
                if (element.isConstructed) add(BerTlv.parse(element.value))
                else map["%02X".format(element.tag)] = TLV("%02X".format(element.tag), element.valueAsHexString)
            }
        }
        add(BerTlv.parse(HexUtil.hexStringToByteArray(hex)))
        return map
    }
}
