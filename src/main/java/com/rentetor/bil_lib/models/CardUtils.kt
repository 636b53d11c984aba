package com.rentetor.bil_lib.models

/** The brand of a card from the first digits of its number (or of its track 2, cut at "="). */
object CardUtils {
    /** 0 Mastercard, 1 Visa, 2 Carnet, 3 American Express; -1 when none of them. */
    fun getCardType(pan: String?): Int {
        val number = pan?.substringBefore("=") ?: return -1
        return when {
            number.matches(Regex("3[47].*")) -> 3
            number.startsWith("4") -> 1
            number.matches(Regex("(5[1-5]|2[2-7]).*")) -> 0
            number.startsWith("506") -> 2
            else -> -1
        }
    }
}
