package com.rentetor.bil_lib.models.entities.transaction

/** Listens to the reads of a transaction; each transaction starts it afresh. */
class RentetorTrxListener {
    fun reset() {}
}
