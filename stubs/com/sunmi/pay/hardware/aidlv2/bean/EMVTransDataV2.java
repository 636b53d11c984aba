// Stand-in for the Sunmi terminal's payment SDK: the transaction the EMV kernel processes (amount in cents).
package com.sunmi.pay.hardware.aidlv2.bean;

public class EMVTransDataV2 {
    public String amount;
    public int flowType;
    public int cardType;
}
