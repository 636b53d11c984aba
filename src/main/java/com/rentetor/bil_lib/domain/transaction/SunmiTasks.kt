package com.rentetor.bil_lib.domain.transaction

import com.sunmi.pay.hardware.aidlv2.pinpad.PinPadListenerV2

/** What SunmiHal does once the terminal's pay service, its reader and its EMV kernel answer. */
internal suspend fun onConnectPaySdkTask(): Unit = TODO("the Sunmi terminal's reader")

internal fun onMagneticCardFound(): Unit = TODO("the Sunmi terminal's reader")

internal fun onTransactionAbortedMagneticCardTask(): Unit = TODO("the Sunmi terminal's reader")

internal fun onTryReadFailedTask(): Unit = TODO("the Sunmi terminal's reader")

internal fun onTryReadStartedTask(): Unit = TODO("the Sunmi terminal's reader")

internal suspend fun doOnlineProcessTask(cardType: Int): Unit = TODO("the Sunmi terminal's reader")

/** The terminal's PIN pad tells the EMV kernel how the PIN entry ended. */
class PinPadListener : PinPadListenerV2.Stub() {
    override fun onPinLength(length: Int) {}

    override fun onConfirm(pinType: Int, pinBlock: ByteArray?): Unit = TODO("the Sunmi terminal's reader")

    override fun onCancel(): Unit = TODO("the Sunmi terminal's reader")

    override fun onError(code: Int): Unit = TODO("the Sunmi terminal's reader")
}
