package com.rentetor.bil_lib.domain.transaction

import com.rentetor.bil_lib.models.entities.TransactionData

/** Picks the transaction manager for the way a payment is made. */
class TransactionManager {
    fun getTransactionManager(paymentType: String, transactionData: TransactionData): BaseTransactionManager =
        TODO("the card payment through the reader")
}
