// Stand-in for the Sunmi terminal's payment SDK: an application the EMV kernel found on the card.
package com.sunmi.pay.hardware.aidlv2.bean;

public class EMVCandidateV2 {
    public String appPreName;
    public String appLabel;
    public String appName;
}
