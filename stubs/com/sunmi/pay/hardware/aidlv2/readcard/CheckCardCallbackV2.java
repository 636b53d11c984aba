// Stand-in for the Sunmi terminal's payment SDK: what its reader found when asked to check for a card.
package com.sunmi.pay.hardware.aidlv2.readcard;

import android.os.Bundle;

public interface CheckCardCallbackV2 {
    void findMagCard(Bundle bundle);
    void findICCard(String atr);
    void findRFCard(String uuid);
    void onError(int code, String message);
    void findICCardEx(Bundle info);
    void findRFCardEx(Bundle info);
    void onErrorEx(Bundle info);

    abstract class Stub implements CheckCardCallbackV2 {
    }
}
