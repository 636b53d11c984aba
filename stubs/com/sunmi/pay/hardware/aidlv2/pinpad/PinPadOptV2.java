// Stand-in for the Sunmi terminal's payment SDK: its PIN pad.
package com.sunmi.pay.hardware.aidlv2.pinpad;

import android.os.RemoteException;
import com.sunmi.pay.hardware.aidlv2.bean.PinPadConfigV2;
import com.sunmi.pay.hardware.aidlv2.bean.PinPadTextConfigV2;

public interface PinPadOptV2 {
    void setPinPadText(PinPadTextConfigV2 config) throws RemoteException;
    String initPinPad(PinPadConfigV2 config, PinPadListenerV2 listener) throws RemoteException;
}
