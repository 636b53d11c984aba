// Stand-in for the Sunmi terminal's payment SDK: what its PIN pad reports.
package com.sunmi.pay.hardware.aidlv2.pinpad;

public interface PinPadListenerV2 {
    void onPinLength(int length);
    void onConfirm(int pinType, byte[] pinBlock);
    void onCancel();
    void onError(int code);

    abstract class Stub implements PinPadListenerV2 {
    }
}
