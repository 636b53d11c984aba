/*
 * A single Retrofit suspend call posts the terminal's serial number and gets back the encrypted
 * IPEK, KSN and check value, wrapped in a Response.
 */
package com.rentetor.bil_lib.models.services

import com.rentetor.bil_lib.models.entities.GenerateSunmiKeyResponse
import com.rentetor.bil_lib.models.entities.GetKeysSunmiRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/** A Sunmi terminal's reader keys (configuration host). */
interface ConfigurationApi {
    @POST("configuration/sunmi-keys")
    suspend fun generateSunmiKey(@Body readerSerialNumber: GetKeysSunmiRequest): Response<GenerateSunmiKeyResponse>
}
