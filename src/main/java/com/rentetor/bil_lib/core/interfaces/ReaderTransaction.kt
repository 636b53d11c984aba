package com.rentetor.bil_lib.core.interfaces

import android.content.Context
import android.location.Location

import java.math.BigDecimal

/**
 * identifier and rotationSignature have defaults, so callers may omit both and pass null and
 * false.
 */
interface ReaderTransaction {
    /**
     * Do transaction card
     *
     * @param context Provide current context
     * @param monto Provide the numerical amount to charge the card
     * @param dexcription Provide the description of concept of collect
     * @param location Provide the location
     * @param tip Provide the tip's money
     * @param listenerTransaction Provide the listener to trigger the events of achievement
     */
    fun doTransaction(
        context: Context,
        monto: BigDecimal,
        dexcription: String,
        location: Location,
        tip: BigDecimal,
        listenerTransaction: EventListenerTransaction,
        identifier: String? = null,
        rotationSignature: Boolean = false,
    )
}
