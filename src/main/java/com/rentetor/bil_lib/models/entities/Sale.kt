package com.rentetor.bil_lib.models.entities

import com.google.gson.Gson

/** The pre-authorisation of a sale: the id the sale and its echo refer to. */
data class IdPreAuthOrDieResponse(val id: Long?)

/** A card sale as the gateway takes it: the reader's card data, the amount, where, and the checksum over them. */
data class RequestSaleParams(
    val track2: String,
    val appVersion: String,
    val readerModel: String,
    val txStan: Int,
    val latitude: String,
    val deviceInfo: String,
    val readerSerialNumber: String,
    val fallback: Boolean,
    val amount: String,
    val captureType: String,
    val txChecksum: String,
    val transactionType: String,
    val txnAuth: Int,
    val tip: String?,
    val idDevice: String,
    val longitude: String,
    val transactionTime: String,
    val contextData: ContextData?,
)

/** The same sale in interest-free monthly payments (msi). */
data class RequestSaleParamsWithMSI(
    val msi: Int,
    val track2: String,
    val appVersion: String,
    val readerModel: String,
    val txStan: Int,
    val latitude: String,
    val deviceInfo: String,
    val readerSerialNumber: String,
    val fallback: Boolean,
    val amount: String,
    val captureType: String,
    val txChecksum: String,
    val transactionType: String,
    val txnAuth: Int,
    val tip: String?,
    val idDevice: String,
    val longitude: String,
    val contextData: ContextData?,
)

/**
 * The gateway's answer to a sale or to its echo. status "1" approved, "0" declined, "3" not processed, "4" not
 * answered; statusInfo tells why, and the emv* fields go back to the reader.
 */
class RequestSaleResult {
    var id: Long? = null
    var status: String? = null
    var statusInfo: String? = null
    var authorizationCode: String? = null
    var maskedPAN: String? = null
    var cardType: String = ""
    var appLabel: String? = null
    var appID: String? = null
    var arqc: String? = null
    var bank: String? = null
    var accountType: String? = null
    var name: String? = null
    var emvResponseCode: String? = null
    var emvArpc: String? = null
    var emvResponseInfo: String? = null
    var emvIssScriptsData: String? = null
    var customerID: String? = null
    var finalTransDate: String? = null
    var uuid: String? = null
    var zip: String? = null
    var primaryNum: String? = null
    var phoneNumber: String? = null
    var firstName: String? = null
    var lastName: String? = null

    /** The fields that have a value, as text. */
    fun toMap(): MutableMap<String, Any> =
        Gson().toJsonTree(this).asJsonObject.entrySet().associateTo(mutableMapOf()) { (key, value) -> key to value.asString }

    override fun toString(): String = Gson().toJson(this)
}
