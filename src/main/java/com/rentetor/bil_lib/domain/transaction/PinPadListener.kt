package com.rentetor.bil_lib.domain.transaction

import com.sunmi.pay.hardware.aidlv2.pinpad.PinPadListenerV2

/** The terminal's PIN pad tells the EMV kernel how the PIN entry ended: 0 entered, 1 cancelled, 3 failed. */
class PinPadListener : PinPadListenerV2.Stub() {
    override fun onPinLength(length: Int) {}

    override fun onConfirm(pinType: Int, pinBlock: ByteArray?) {
        SunmiHal.mEMVOptV2.importPinInputStatus(pinType, 0)
    }

    override fun onCancel() {
        SunmiHal.mEMVOptV2.importPinInputStatus(0, 1)
    }

    override fun onError(code: Int) {
        SunmiHal.mEMVOptV2.importPinInputStatus(0, 3)
    }
}
