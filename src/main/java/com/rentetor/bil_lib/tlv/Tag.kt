package com.rentetor.bil_lib.tlv

/** A BER-TLV tag as its number, 0x8A or 0x9F26 for instance. */
data class Tag(val value: Int)
