// Stand-in for the Sunmi terminal's payment SDK: its card reader.
package com.sunmi.pay.hardware.aidlv2.readcard;

import android.os.RemoteException;

public interface ReadCardOptV2 {
    void checkCard(int cardType, CheckCardCallbackV2 callback, int timeoutSeconds) throws RemoteException;
}
