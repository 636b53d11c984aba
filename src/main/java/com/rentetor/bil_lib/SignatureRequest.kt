package com.rentetor.bil_lib

import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import com.rentetor.bil_lib.models.UtilsSdk
import com.rentetor.bil_lib.models.entities.StoreSignatureParams
import com.rentetor.bil_lib.models.entities.TicketInfoRequest
import com.rentetor.bil_lib.models.services.RentetorEndpoints
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stores the signature the screen took (its PNG, signatureBytes) with the gateway for the approved sale, reads
 * where its ticket goes, and hands the sale back to the client. When the gateway does not keep the signature, the
 * sale goes back approved without it.
 */
internal suspend fun sendSignatureRequest(signature: Bitmap, activity: SignatureActivity, deviceId: String) {
    val transactionId = activity.idTransaction
    val ticket = try {
        val stored = RentetorEndpoints.doStoreSignature(StoreSignatureParams(transactionId,
            Base64.encodeToString(activity.signatureBytes, Base64.NO_WRAP), deviceId, UtilsSdk.userToken))
        if (stored.code() == 200 && stored.body()?.status == 1) {
            RentetorEndpoints.doGetTicketInfo(TicketInfoRequest(transactionId, deviceId, UtilsSdk.userToken)).body()
        } else null
    } catch (e: Exception) {
        Log.e("SignatureRequest", "the signature of $transactionId was not stored: $e")
        null
    }
    withContext(Dispatchers.Main) {
        if (ticket == null) {
            activity.aproveWithoutSignature(2)
        } else {
            activity.dataSuccesfulTransaction = activity.dataSuccesfulTransaction?.copy(
                transactionReference = ticket.transactionReference,
                email = ticket.email,
                phone = ticket.phone,
                ticket_delivery_info = ticket.ticketDeliveryInfo,
            )
            activity.dismissDialog()
            activity.goToSendTicket()
        }
    }
}
