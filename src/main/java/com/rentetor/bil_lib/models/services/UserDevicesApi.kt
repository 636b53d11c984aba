/*
 * Three suspend POST calls, each with a JSON body. createDevice and setDevicePin answer with the
 * same type, so a new device and a PIN change are both read by their status. The user token
 * travels in the body, not in a header.
 */
package com.rentetor.bil_lib.models.services

import com.rentetor.bil_lib.models.entities.DeviceInfoResponse
import com.rentetor.bil_lib.models.entities.UserDevicesParam
import com.rentetor.bil_lib.models.entities.createDeviceParams
import com.rentetor.bil_lib.models.entities.setDevicePIN2Params
import com.rentetor.bil_lib.models.entities.setDevicePIN2Response
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/** The account's devices (devices host). */
interface UserDevicesApi {
    @POST("devices/list")
    suspend fun getDevices(@Body userToken: UserDevicesParam): Response<List<DeviceInfoResponse>>

    @POST("devices/pin")
    suspend fun setDevicePin(@Body requestBody: setDevicePIN2Params): Response<setDevicePIN2Response>

    @POST("devices/create")
    suspend fun createDevice(@Body requestBody: createDeviceParams): Response<setDevicePIN2Response>
}
