// Stand-in for the Sunmi terminal's payment SDK: its EMV kernel (the terminal in SunmiPayKernel implements it).
package com.sunmi.pay.hardware.aidlv2.emv;

import android.os.RemoteException;
import com.sunmi.pay.hardware.aidlv2.bean.EMVTransDataV2;

/**
 * Extends no android.os.IInterface and nests no Stub, unlike the SDK's AIDL-generated interface,
 * which has both.
 */
public interface EMVOptV2 {
    void initEmvProcess() throws RemoteException;
    int addAid(String aid) throws RemoteException;
    void transactProcess(EMVTransDataV2 data, EMVListenerV2 listener) throws RemoteException;
    void importAppSelect(int index) throws RemoteException;
    void importAppFinalSelectStatus(int status) throws RemoteException;
    void importCardNoStatus(int status) throws RemoteException;
    void importSignatureStatus(int status) throws RemoteException;
    void importCertStatus(int status) throws RemoteException;
    void importDataExchangeStatus(int status) throws RemoteException;
    void importPinInputStatus(int pinType, int status) throws RemoteException;
    int importOnlineProcStatus(int status, String[] tags, String[] values, byte[] outData) throws RemoteException;
    int getTlvList(int opCode, String[] tags, byte[] outData) throws RemoteException;
    void setTlvList(int opCode, String[] tags, String[] values) throws RemoteException;
}
