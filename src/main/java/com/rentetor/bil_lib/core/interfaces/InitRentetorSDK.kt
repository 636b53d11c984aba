package com.rentetor.bil_lib.core.interfaces

import android.content.Context

/** The SDK's start: the mode picks the gateway's hosts (TEST or PRODUCTION), the token the account. */
abstract class InitRentetorSDK {
    enum class SdkMode { TEST, PRODUCTION }

    abstract fun initSDK(context: Context, mode: SdkMode, userToken: String, listener: EventListenerInitSDK)

    abstract fun sdkStatus(): Boolean
}
