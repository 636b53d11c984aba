/*
 * ReaderTransactionManager fills it in getDataForApproved and puts it in the signature Intent.
 * Parcelling writes one string, the Gson JSON of the whole object, and CREATOR reads that string
 * back with Gson. As a result, nested objects and the private statusTransaction make the trip too.
 */
package com.rentetor.bil_lib.models.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * An approved transaction as the client receives it, and as the signature screen takes it in its Intent
 * ("TransactionData"). It travels in a Parcel as its JSON.
 */
data class DataSuccessfulTransaction(
    val amount: String? = null,
    val tip: String? = null,
    val transactionId: String? = null,
    val pan: String? = null,
    val appLabel: String? = null,
    val appID: String? = null,
    val arqc: String? = null,
    val bank: String? = null,
    val accaountType: String? = null,
    val captureType: String? = null,
    val cvm: String? = null,
    val msi: Int? = null,
    val transactionReference: String? = null,
    val deviceId: String? = null,
    val skipSignature: Boolean? = null,
    val identifier: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val ticket_delivery_info: TicketDeliveryInfo? = null,
    val result: ResultTransaction? = null,
    private var statusTransaction: String = "",
) : Parcelable {

    /**
     * statusTransaction is the only mutable field, so a value set after construction still goes
     * into the JSON written to a Parcel.
     */
    fun getStatusTransaction(): String = statusTransaction

    fun setStatusTransaction(statusTransaction: String) {
        this.statusTransaction = statusTransaction
    }

    /**
     * 0: the content holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // flags are ignored, and the whole object goes out as one string.
        dest.writeString(Gson().toJson(this))
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DataSuccessfulTransaction> {
            override fun createFromParcel(source: Parcel): DataSuccessfulTransaction =
                Gson().fromJson(source.readString(), DataSuccessfulTransaction::class.java)

            // Slots start null and are filled by the caller.
            override fun newArray(size: Int): Array<DataSuccessfulTransaction?> = arrayOfNulls(size)
        }
    }
}
