/*
 * Two gateway calls for the logged-in device. Each first checks UtilsSdk.isLogedUser, and if that
 * fails it answers the listener at once with an error. Otherwise the request runs in a MainScope
 * coroutine moved to Dispatchers.Default with the SDK's exception handler. An HTTP code other than
 * 200, or an IOException, becomes an Error whose text comes from a string resource. The result is
 * delivered on Dispatchers.Main.
 */
package com.rentetor.bil_lib.controllers

import com.rentetor.bil_lib.R
import com.rentetor.bil_lib.core.GetHistoryTransactionsResult
import com.rentetor.bil_lib.core.interfaces.EventListenerHistoryTransactions
import com.rentetor.bil_lib.core.interfaces.EventListenerRefundPayment
import com.rentetor.bil_lib.core.interfaces.ReturnPaymentResult
import com.rentetor.bil_lib.domain.ReaderManagerBT
import com.rentetor.bil_lib.models.UtilsSdk
import com.rentetor.bil_lib.models.entities.RefundPaymentData
import com.rentetor.bil_lib.models.entities.RefundTransactionRequest
import com.rentetor.bil_lib.models.services.RentetorEndpoints
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The device's transactions on the gateway: their history, and the refund of one of them. Both need the SDK
 * started; the outcome reaches the listener on the main thread.
 */
class HistoryTransactions {
    companion object {

        fun getHistoryTransaction(listener: EventListenerHistoryTransactions) {
            // A user who is not logged in gets the error on the calling thread, and no coroutine
            // is launched.
            if (!UtilsSdk.isLogedUser()) {
                listener.resultHistoryTransaction(GetHistoryTransactionsResult.Error(Exception(SDK_NOT_INITIALIZED)))
                return
            }
            // Only IOException is caught below. Any other exception goes to
            // coroutineExceptionHandler, and then the listener is not called.
            MainScope().launch(Dispatchers.Default + RentetorSDK.coroutineExceptionHandler) {
                val result = try {
                    val response = RentetorEndpoints.doGetHistoryTransaction(UtilsSdk.userToken, UtilsSdk.idDevice)
                    if (response.code() == 200) {
                        // A 200 response with no body or no list gives Success with an empty list.
                        GetHistoryTransactionsResult.Success(response.body()?.transactions.orEmpty())
                    } else {
                        // The error text carries the HTTP reason phrase.
                        GetHistoryTransactionsResult.Error(notContacted(response.message()))
                    }
                } catch (e: IOException) {
                    GetHistoryTransactionsResult.Error(notContacted(e.toString()))
                }
                withContext(Dispatchers.Main) { listener.resultHistoryTransaction(result) }
            }
        }

        fun refundPayment(refundPaymentData: RefundPaymentData, listener: EventListenerRefundPayment) {
            if (!UtilsSdk.isLogedUser()) {
                listener.resultRefundPayment(ReturnPaymentResult.Error(Exception(SDK_NOT_INITIALIZED)))
                return
            }
            // Built before the launch, so it holds the token and device id as they are at call
            // time.
            val request = RefundTransactionRequest(
                transactionId = refundPaymentData.id,
                amount = refundPaymentData.amount,
                latitude = refundPaymentData.latitud,
                longitude = refundPaymentData.longitud,
                deviceId = UtilsSdk.idDevice,
                userToken = UtilsSdk.userToken,
            )
            MainScope().launch(Dispatchers.Default + RentetorSDK.coroutineExceptionHandler) {
                val result = try {
                    val response = RentetorEndpoints.doRefundTransaction(request)
                    val body = response.body()
                    // Unlike the history call, a 200 response without a body counts as an error
                    // here.
                    if (response.code() == 200 && body != null) {
                        ReturnPaymentResult.Success(body)
                    } else {
                        ReturnPaymentResult.Error(notContacted(response.message()))
                    }
                } catch (e: IOException) {
                    ReturnPaymentResult.Error(notContacted(e.toString()))
                }
                withContext(Dispatchers.Main) { listener.resultRefundPayment(result) }
            }
        }

        /** The SDK's context is known once it started; before that, this text says it did not. */
        private const val SDK_NOT_INITIALIZED = "No se ha inicializado el SDK"

        /**
         * The reason string, either the reason phrase or the exception's text, fills the
         * resource's placeholder.
         */
        private fun notContacted(reason: String) =
            Exception(ReaderManagerBT.context.getString(R.string.rentetor_could_not_be_contacted, reason))
    }
}
