package com.rentetor.bil_lib.domain.transaction

import com.rentetor.bil_lib.domain.ReaderManagerBT
import com.rentetor.bil_lib.models.entities.TransactionData

/** Picks the transaction manager for the way a payment is made. */
class TransactionManager {
    fun getTransactionManager(paymentType: String, transactionData: TransactionData): BaseTransactionManager =
        when (paymentType) {
            ReaderManagerBT.PaymentType.BT_READER_PAYMENT -> ReaderTransactionManager(transactionData)
            else -> throw IllegalArgumentException("No se admite el tipo de pago $paymentType")
        }
}
