package com.rentetor.bil_lib.models.entities

import java.math.BigDecimal

/** The device's transactions, as the history host answers them. */
data class HistoryTransactionResponse(val transactions: List<Transaction>?)

data class Transaction(
    val id: Long,
    val timestamp: String?,
    val maskedPAN: String?,
    val q6Plan: Int,
    val amount: BigDecimal?,
    val authorization: String?,
    val fiid: String?,
    val arqc: String?,
    val appID: String?,
    val appLabel: String?,
    val captureMode: String?,
    val refund: Boolean,
    val withSignature: Boolean,
    val latitude: String?,
    val longitude: String?,
    val cardholderName: String?,
    val cardIssuer: String?,
    val urlHash: String?,
    val type: String?,
)

/** A transaction of the history as the signature screen shows it again. */
data class BPTransaction(
    val id: Long,
    val maskedPAN: String?,
    val amount: BigDecimal,
    val cardholderName: String?,
    val tip: BigDecimal,
    val q6Plan: Int,
    val authorization: String?,
)
