// Stand-in for the Sunmi terminal's payment SDK: how its PIN pad asks for a PIN.
package com.sunmi.pay.hardware.aidlv2.bean;

/**
 * Only stores the settings, with one getter and no Parcelable, unlike the SDK's bean, which
 * crosses the AIDL binder as a Parcelable.
 */
public class PinPadConfigV2 {
    private int pinPadType, pinType, timeout, pinKeyIndex, maxInput, minInput, keySystem, algorithmType;
    private boolean orderNumKey, supportbypass;
    private byte[] pan;

    public void setPinPadType(int pinPadType) { this.pinPadType = pinPadType; }
    public void setPinType(int pinType) { this.pinType = pinType; }
    public int getPinType() { return pinType; }
    public void setOrderNumKey(boolean orderNumKey) { this.orderNumKey = orderNumKey; }
    public void setPan(byte[] pan) { this.pan = pan; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public void setPinKeyIndex(int pinKeyIndex) { this.pinKeyIndex = pinKeyIndex; }
    public void setMaxInput(int maxInput) { this.maxInput = maxInput; }
    public void setMinInput(int minInput) { this.minInput = minInput; }
    public void setKeySystem(int keySystem) { this.keySystem = keySystem; }
    public void setAlgorithmType(int algorithmType) { this.algorithmType = algorithmType; }
    public void setSupportbypass(boolean supportbypass) { this.supportbypass = supportbypass; }
}
