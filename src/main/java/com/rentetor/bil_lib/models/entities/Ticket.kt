package com.rentetor.bil_lib.models.entities

/** The signature of an approved sale, stored with the gateway, and the ticket data read back. */
data class StoreSignatureParams(val transactionId: String, val signature: String, val deviceId: String, val userToken: String)

data class StoreSignatureResult(val status: Int?, val urlHash: String?)

data class TicketInfoRequest(val transactionId: String, val deviceId: String, val userToken: String)

data class TicketInfoResponse(
    val transactionReference: String?,
    val email: String?,
    val phone: String?,
    val ticketDeliveryInfo: TicketDeliveryInfo?,
)
