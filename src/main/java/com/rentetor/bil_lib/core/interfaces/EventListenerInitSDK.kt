package com.rentetor.bil_lib.core.interfaces

import com.rentetor.bil_lib.core.InitSDKResult

/** What initSDK reports: its outcome on the main thread, and the steps it goes through. */
interface EventListenerInitSDK {
    fun resultInitSdk(initSDKResult: InitSDKResult<String>?)
    fun messageTrackeo(text: String)
    fun resultIsReaderSunmi(isSunmiReader: Boolean)
}
