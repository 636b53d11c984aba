package com.rentetor.bil_lib.models.entities

import java.math.BigDecimal

/** The devices of an account on the gateway: listing, creation, PIN setting, and what the gateway answers. */
data class UserDevicesParam(val userToken: String)

data class DeviceInfoResponse(val token: String?, val label: String?, val idDevice: String?, val deviceType: String?)

data class createDeviceParams(
    val label: String,
    val pin: String,
    val versionSdk: String,
    val deviceOs: String,
    val idDevice: String,
    val deviceType: String,
    val userToken: String,
)

data class setDevicePIN2Params(
    val deviceToken: String,
    val label: String,
    val pin: String,
    val versionSdk: String,
    val deviceOs: String,
    val idDevice: String,
    val deviceType: String,
    val userToken: String,
)

/** status 1: the device is the account's, with the account's data and its interest-free plans; 0: refused. */
data class setDevicePIN2Response(
    val status: Int?,
    val email: String?,
    val businessName: String?,
    val msiConfiguration: List<MsiConfiguration>?,
)

data class MsiConfiguration(val commission: BigDecimal, val installments: Int, val minAmount: BigDecimal)
