package com.rentetor.bil_lib.domain

import com.rentetor.bil_lib.core.interfaces.EventListenerInitSDK
import java.util.UUID

/** Makes the id under which this device works with the gateway from the SDK's start on. */
class IDGeneratorK {
    fun createIDevice(listener: EventListenerInitSDK): String {
        val id = UUID.randomUUID().toString()
        listener.messageTrackeo("Se generó un nuevo id de dispositivo")
        return id
    }
}
