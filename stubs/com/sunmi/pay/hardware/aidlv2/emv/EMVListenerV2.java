// Stand-in for the Sunmi terminal's payment SDK: what its EMV kernel asks and reports while it processes a card.
package com.sunmi.pay.hardware.aidlv2.emv;

import com.sunmi.pay.hardware.aidlv2.bean.EMVCandidateV2;
import java.util.List;

public interface EMVListenerV2 {
    void onWaitAppSelect(List<EMVCandidateV2> candidateList, boolean isFirstSelect);
    void onAppFinalSelect(String tag9F06Value);
    void onConfirmCardNo(String cardNo);
    void onRequestShowPinPad(int pinType, int remainTimes);
    void onRequestSignature();
    void onCertVerify(int certType, String certInfo);
    void onOnlineProc();
    void onTransResult(int code, String desc);
    void onRequestDataExchange(String cardNo);
    void onCardDataExchangeComplete();
    void onConfirmationCodeVerified();

    abstract class Stub implements EMVListenerV2 {
    }
}
