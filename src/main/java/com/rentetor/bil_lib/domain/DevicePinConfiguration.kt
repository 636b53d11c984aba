package com.rentetor.bil_lib.domain

import com.rentetor.bil_lib.core.interfaces.EventListenerInitSDK
import com.rentetor.bil_lib.models.entities.UserDevicesParam
import com.rentetor.bil_lib.models.services.RentetorEndpoints

/** Whether the account already has this device, known by its label. */
class DevicePinConfiguration {
    /** The token of the account's device with the label; null when it has none or the gateway refuses the token. */
    suspend fun deviceExist(userToken: String, label: String, listener: EventListenerInitSDK): String? {
        val response = RentetorEndpoints.doGetUserDevices(UserDevicesParam(userToken))
        if (response.code() != 200) {
            listener.messageTrackeo("La consulta de dispositivos respondió ${response.code()}")
            return null
        }
        return response.body()?.firstOrNull { it.label == label }?.token
    }
}
