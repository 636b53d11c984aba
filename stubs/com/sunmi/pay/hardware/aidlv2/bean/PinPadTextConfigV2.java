// Stand-in for the Sunmi terminal's payment SDK: the texts of its PIN pad.
package com.sunmi.pay.hardware.aidlv2.bean;

public class PinPadTextConfigV2 {
    public String inputPin;
    public String inputOfflinePin;
    public String reinputOfflinePinFormat;
    public String confirm;
}
