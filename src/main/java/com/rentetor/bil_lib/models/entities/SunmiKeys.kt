package com.rentetor.bil_lib.models.entities

/** The keys a Sunmi terminal's reader gets from the gateway, by the terminal's serial number. */
data class GetKeysSunmiRequest(val serialNumber: String)

data class GenerateSunmiKeyResponse(val encryptedIPEK: String?, val ksn: String?, val checkValue: String?)
