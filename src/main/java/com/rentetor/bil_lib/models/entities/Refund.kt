package com.rentetor.bil_lib.models.entities

/** A refund the client asks for: where, how much, and of which transaction. */
data class RefundPaymentData(val latitud: String, val longitud: String, val amount: String, val id: String)

data class RefundTransactionRequest(
    val transactionId: String,
    val amount: String,
    val latitude: String,
    val longitude: String,
    val deviceId: String,
    val userToken: String,
)

/** statusInfo "APROBADA" for a refund done; otherwise the gateway's reason, with the transaction it concerns. */
data class RefundTransactionResponse(
    val status: Int?,
    val statusInfo: String?,
    val arqc: String?,
    val appId: String?,
    val appLabel: String?,
    val tranUrl: String?,
    val payments: Int?,
    val terminalSerialNumber: String?,
    val isoCodResp: String?,
    val emvArpc: String?,
    val readerSerialNumber: String?,
    val cardType: String?,
    val cvm: String?,
    val ticketDeliveryInfo: TicketDeliveryInfo?,
    val result: ResultTransaction?,
)

/** The transaction a sale or refund answer concerns. */
data class ResultTransaction(
    val transaccionId: String?,
    val autorization: String?,
    val name: String?,
    val pan: String?,
    val tip: String?,
    val accountType: String?,
    val bank: String?,
)

data class TicketDeliveryInfo(val maskedAddresee: String?, val addressType: String?)
