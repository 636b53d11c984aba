package com.rentetor.bil_lib.models.services

import com.rentetor.bil_lib.models.entities.StoreSignatureParams
import com.rentetor.bil_lib.models.entities.StoreSignatureResult
import com.rentetor.bil_lib.models.entities.TicketInfoRequest
import com.rentetor.bil_lib.models.entities.TicketInfoResponse
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The signature of a sale (old API host), its ticket (gateway host) and the stored signature image (v1 host). */
interface TicketApi {
    @POST("tickets/signature")
    suspend fun storeSignature(@Body storeSignatureParams: StoreSignatureParams): Response<StoreSignatureResult>

    @POST("tickets/info")
    suspend fun getTicketInfo(@Body getTicketInfoRequest: TicketInfoRequest): Response<TicketInfoResponse>

    @GET("tickets/signature/{urlHash}")
    suspend fun getSignature(@Path("urlHash") urlHash: String): Response<ResponseBody>
}
