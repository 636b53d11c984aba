package com.rentetor.bil_lib.tlv

import com.rentetor.bil_lib.domain.HexUtil
import java.io.ByteArrayOutputStream

/** One BER-TLV element: its tag and value, encoded with its length; a constructed one holds others. */
class BerTlv(val tag: Int, val value: ByteArray) {

    val valueAsHexString: String
        get() = HexUtil.byteArrayToHexString(value)

    /** Whether the tag's first byte marks the value as made of other elements. */
    val isConstructed: Boolean
        get() = (tagBytes(tag)[0].toInt() and 0x20) != 0

    fun toByteArray(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(tagBytes(tag))
        when {
            value.size < 0x80 -> out.write(value.size)
            value.size <= 0xFF -> { out.write(0x81); out.write(value.size) }
            else -> { out.write(0x82); out.write(value.size shr 8); out.write(value.size and 0xFF) }
        }
        out.write(value)
        return out.toByteArray()
    }

    companion object {
        private fun tagBytes(tag: Int): ByteArray {
            var bytes = byteArrayOf((tag and 0xFF).toByte())
            var rest = tag ushr 8
            while (rest != 0) {
                bytes = byteArrayOf((rest and 0xFF).toByte()) + bytes
                rest = rest ushr 8
            }
            return bytes
        }

        /** The elements one after another in the bytes; stops at the end or at padding (a 00 or FF tag). */
        fun parse(bytes: ByteArray): List<BerTlv> {
            val elements = mutableListOf<BerTlv>()
            var i = 0
            while (i < bytes.size) {
                val first = bytes[i].toInt() and 0xFF
                if (first == 0x00 || first == 0xFF) break
                var tag = first
                i++
                if ((first and 0x1F) == 0x1F) {
                    do {
                        val next = bytes[i++].toInt() and 0xFF
                        tag = (tag shl 8) or next
                    } while ((next and 0x80) != 0)
                }
                var length = bytes[i++].toInt() and 0xFF
                if (length > 0x80) {
                    val count = length and 0x7F
                    length = 0
                    repeat(count) { length = (length shl 8) or (bytes[i++].toInt() and 0xFF) }
                }
                elements.add(BerTlv(tag, bytes.copyOfRange(i, i + length)))
                i += length
            }
            return elements
        }

        /** The first element with the tag, looking inside constructed elements too; null when there is none. */
        fun find(bytes: ByteArray, tag: Tag): BerTlv? {
            for (element in parse(bytes)) {
                if (element.tag == tag.value) return element
                if (element.isConstructed) find(element.value, tag)?.let { return it }
            }
            return null
        }
    }
}
