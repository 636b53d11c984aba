package com.rentetor.bil_lib.models.entities

import android.location.Location
import java.math.BigDecimal

/** A charge the client asked for: amount, concept, where, tip and the client's identifier. */
class TransactionData {
    var amount: BigDecimal = BigDecimal.ZERO
    var description: String = ""
    lateinit var location: Location
    var tip: BigDecimal = BigDecimal.ZERO
    var identifier: String? = null

    fun reset() {
        amount = BigDecimal.ZERO
        description = ""
        tip = BigDecimal.ZERO
        identifier = null
    }
}
