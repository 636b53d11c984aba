// Stand-in for the Sunmi terminal's payment SDK: its system parameters.
package com.sunmi.pay.hardware.aidlv2.system;

import android.os.RemoteException;

public interface BasicOptV2 {
    int setSysParam(String key, String value) throws RemoteException;
}
