/*
 * Retrofit turns each suspend method into one HTTP call against the base URL of the instance that
 * creates it, with Gson converting the bodies. Each method returns the Response itself, so a
 * non-2xx status comes back as a value the caller must check, while a network failure still
 * throws. The id from getIdPreAuthOrDieApi is the one a sale and its echo refer to.
 */
package com.rentetor.bil_lib.models.services

import com.rentetor.bil_lib.models.entities.HistoryTransactionResponse
import com.rentetor.bil_lib.models.entities.IdPreAuthOrDieResponse
import com.rentetor.bil_lib.models.entities.RefundTransactionRequest
import com.rentetor.bil_lib.models.entities.RefundTransactionResponse
import com.rentetor.bil_lib.models.entities.RequestSaleParams
import com.rentetor.bil_lib.models.entities.RequestSaleParamsWithMSI
import com.rentetor.bil_lib.models.entities.RequestSaleResult
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Sales, their pre-authorisation and echo, refunds (gateway host) and the device's history (history host). */
interface TransactionApi {
    /**
     * The device id goes into the URL path, which Retrofit encodes.
     */
    @GET("transactions/preauth/{idDevice}")
    suspend fun getIdPreAuthOrDieApi(@Path("idDevice") idDevice: String): Response<IdPreAuthOrDieResponse>

    @POST("transactions/sale")
    suspend fun requestSale(@Body saleParams: RequestSaleParams): Response<RequestSaleResult>

    /**
     * The answer has the same type as requestSale. The body adds msi and has no transactionTime.
     */
    @POST("transactions/sale-msi")
    suspend fun requestSaleWithMSI(@Body saleParams: RequestSaleParamsWithMSI): Response<RequestSaleResult>

    /**
     * Both ids travel as query parameters. The answer has a sale's shape, so its status reads as a
     * sale's does.
     */
    @GET("transactions/echo")
    suspend fun getTransactionEcho(@Query("auth_id") authId: String, @Query("device_id") deviceId: String): Response<RequestSaleResult>

    /**
     * Unlike the sale calls, this body carries the user token and device id itself.
     */
    @POST("transactions/refund")
    suspend fun requestRefundTransaction(@Body requestBody: RefundTransactionRequest): Response<RefundTransactionResponse>

    /** authorization is "userToken:deviceId"; from and to (yyyy-MM-dd) bound the dates when given. */
    @GET("transactions/history")
    suspend fun getTransactionHistory(
        @Header("Authorization") authorization: String,
        @Query("from") from: String?,
        @Query("to") to: String?,
    ): Response<HistoryTransactionResponse>
}
