// Stand-in for the Sunmi terminal's payment SDK: its key store (DUKPT keys by index).
package com.sunmi.pay.hardware.aidlv2.security;

import android.os.RemoteException;

public interface SecurityOptV2 {
    int saveKeyDukpt(int keyType, byte[] key, byte[] checkValue, byte[] ksn, int encryptType, int keyIndex) throws RemoteException;
    int dukptIncreaseKSN(int keyIndex) throws RemoteException;
    int dukptCurrentKSN(int keyIndex, byte[] ksn) throws RemoteException;
}
