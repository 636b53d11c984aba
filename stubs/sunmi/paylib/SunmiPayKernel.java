// Stand-in for the Sunmi terminal's payment SDK (sunmi.paylib.SunmiPayKernel), which no registry serves: the
// connection to the terminal's pay service, which hands out its reader, EMV kernel, PIN pad and key store.
package sunmi.paylib;

import android.content.Context;
import com.sunmi.pay.hardware.aidlv2.emv.EMVOptV2;
import com.sunmi.pay.hardware.aidlv2.pinpad.PinPadOptV2;
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;
import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2;
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;
import com.sunmi.pay.hardware.aidlv2.tax.TaxOptV2;

public class SunmiPayKernel {
    public interface ConnectCallback {
        void onConnectPaySDK();
        void onDisconnectPaySDK();
    }

    private static final SunmiPayKernel INSTANCE = new SunmiPayKernel();

    public EMVOptV2 mEMVOptV2;
    public BasicOptV2 mBasicOptV2;
    public PinPadOptV2 mPinPadOptV2;
    public ReadCardOptV2 mReadCardOptV2;
    public SecurityOptV2 mSecurityOptV2;
    public TaxOptV2 mTaxOptV2;

    public static SunmiPayKernel getInstance() {
        return INSTANCE;
    }

    public void initPaySDK(Context context, ConnectCallback callback) {
    }
}
