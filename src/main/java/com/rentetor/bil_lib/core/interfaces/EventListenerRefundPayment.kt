/*
 * Receives a refund's outcome: Success with the RefundTransactionResponse, or Error with its
 * exception.
 */
package com.rentetor.bil_lib.core.interfaces

import com.rentetor.bil_lib.models.entities.RefundTransactionResponse

interface EventListenerRefundPayment {
    fun resultRefundPayment(returnPaymentResult: ReturnPaymentResult<RefundTransactionResponse>)
}
