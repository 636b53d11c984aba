package com.rentetor.bil_lib.core.interfaces

/** The start of a transaction and the outcome of a refund: Success with its data, or Error with its exception. */
sealed class ReaderTransactionResult<out T> {
    data class Success<out T>(val data: T) : ReaderTransactionResult<T>()
    data class Error(val exception: Exception) : ReaderTransactionResult<Nothing>()
}

sealed class ReturnPaymentResult<out T> {
    data class Success<out T>(val data: T) : ReturnPaymentResult<T>()
    data class Error(val exception: Exception) : ReturnPaymentResult<Nothing>()
}
