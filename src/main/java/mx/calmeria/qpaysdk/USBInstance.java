/*
 * Abstract base for the card-reader session object. It extends Transaccion, so each instance
 * carries that class's per-instance transaction parameters and shares its static session fields,
 * and it implements BBDeviceController.BBDeviceControllerListener with every callback redeclared
 * abstract. It supplies no behavior of its own: a concrete subclass must implement each callback
 * plus fnSetParametersOperation, and events delivered to this listener run in those
 * implementations. The static currentActivity gives code that holds no reference a way to reach
 * the active instance.
 */
package mx.calmeria.qpaysdk;

import android.bluetooth.BluetoothDevice;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

abstract class USBInstance extends Transaccion implements BBDeviceController.BBDeviceControllerListener {

    /**
     * Static, so one reference is shared across the process; it stays null until some code assigns
     * it, and it holds whichever instance was assigned last.
     */
    protected static USBInstance currentActivity = null;

    /**
     * Redeclaring interface methods as abstract changes nothing at run time, but it lists each
     * callback here and makes the compiler require an implementation in every concrete subclass.
     */
    @Override
    public abstract void onSerialConnected();

    @Override
    public abstract void onBTConnected(BluetoothDevice device);

    @Override
    public abstract void onUsbConnected();

    @Override
    public abstract void onSerialDisconnected();

    @Override
    public abstract void onBTDisconnected();

    @Override
    public abstract void onUsbDisconnected();

    @Override
    public abstract void onAudioDevicePlugged();

    @Override
    public abstract void onAudioDeviceUnplugged();

    @Override
    public abstract void onNoAudioDeviceDetected();

    @Override
    public abstract void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode);

    @Override
    public abstract void onBTReturnScanResults(List<BluetoothDevice> devices);

    @Override
    public abstract void onBTScanStopped();

    @Override
    public abstract void onBTScanTimeout();

    /**
     * decodeData maps String keys to String values. Hashtable allows no null entries, so get
     * returns null only for a key the reader did not supply, and implementations must handle that
     * case.
     */
    @Override
    public abstract void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

    @Override
    public abstract void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult);

    @Override
    public abstract void onReturnBatchData(String tlv);

    @Override
    public abstract void onReturnReversalData(String tlv);

    @Override
    public abstract void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);

    @Override
    public abstract void onReturnPowerOffIccResult(boolean isSuccess);

    /**
     * Unlike most callbacks here, this table holds Object values, so each value needs a cast to
     * its actual type before use.
     */
    @Override
    public abstract void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> data);

    @Override
    public abstract void onRequestSelectApplication(ArrayList<String> appList);

    @Override
    public abstract void onReturnCAPKList(List<CAPK> capkList);

    @Override
    public abstract void onReturnCAPKLocation(String location);

    @Override
    public abstract void onReturnCAPKDetail(CAPK capk);

    @Override
    public abstract void onRequestSetAmount();

    @Override
    public abstract void onError(BBDeviceController.Error error, String errorMessage);

    @Override
    public abstract void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus);

    @Override
    public abstract void onReturnUpdateCAPKResult(boolean isSuccess);

    @Override
    public abstract void onReturnAmountConfirmResult(boolean isConfirmed);

    @Override
    public abstract void onReturnPrintResult(BBDeviceController.PrintResult printResult);

    @Override
    public abstract void onRequestPrintData(int index, boolean isReprint);

    @Override
    public abstract void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult phoneEntryResult, String phoneNumber);

    /**
     * The outcome enum and the data table arrive together, and the table can be read the same way
     * as decodeData in the check-card result.
     */
    @Override
    public abstract void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> data);

    @Override
    public abstract void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource);

    @Override
    public abstract void onReturnCancelCheckCardResult(boolean isSuccess);

    @Override
    public abstract void onDeviceHere(boolean isHere);

    @Override
    public abstract void onBarcodeReaderConnected();

    @Override
    public abstract void onBarcodeReaderDisconnected();

    @Override
    public abstract void onPrintDataCancelled();

    @Override
    public abstract void onPrintDataEnd();

    @Override
    public abstract void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data);

    @Override
    public abstract void onReturnBarcode(String barcode);

    @Override
    public abstract void onAudioAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings);

    @Override
    public abstract void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError autoConfigError);

    @Override
    public abstract void onAudioAutoConfigProgressUpdate(double percentage);

    @Override
    public abstract void onWaitingReprintOrPrintNext();

    @Override
    public abstract void onReturnDisableInputAmountResult(boolean isSuccess);

    @Override
    public abstract void onReturnEnableInputAmountResult(boolean isSuccess);

    @Override
    public abstract void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus);

    public abstract void onReturnReadTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus,
                                                           String tagValue);


    // Abstracto que será implementado.
    public abstract void fnSetParametersOperation(String tipoPregunta);

    /**
     * Each entry pairs a String key with a TerminalSettingStatus, so outcomes are reported per key
     * alongside the overall isSuccess flag.
     */
    public abstract void onReturnUpdateWiFiSettingsResult(boolean isSuccess,
                                                          Hashtable<String, BBDeviceController.TerminalSettingStatus> data);

    public abstract void onRequestTerminalTime();

    public abstract void onRequestOnlineProcess(String tlv);

    /**
     * Values are typed Object, so readers must cast them to their actual type.
     */
    public abstract void onReturnReadWiFiSettingsResult(boolean isSuccess,
                                                        Hashtable<String, Object> data);

    public abstract void onReturnDeviceInfo(Hashtable<String, String> data);

    public abstract void onSessionInitialized();

    public abstract void onSessionError(BBDeviceController.SessionError errorState,
                                        String errorMessage);

    public abstract void onReturnUpdateGprsSettingsResult(boolean isSuccess,
                                                          Hashtable<String, BBDeviceController.TerminalSettingStatus> data);

    /**
     * As with the WiFi read result, values are typed Object and need casting.
     */
    public abstract void onReturnReadGprsSettingsResult(boolean isSuccess,
                                                        Hashtable<String, Object> data);

    public abstract void onReturnEncryptDataResult(boolean isSuccess,
                                                   Hashtable<String, String> data);

    public abstract void onReturnEncryptPinResult(boolean isSuccess,
                                                  Hashtable<String, String> data);

    public abstract void onReturnAmount(Hashtable<String, String> data);

    public abstract void onReturnEmvCardNumber(boolean isSuccess, String cardNumber);

    public abstract void onReturnEmvCardDataResult(boolean isSuccess, String data);

    public abstract void onReturnEmvReport(String emvReport);

    public abstract void onReturnEmvReportList(Hashtable<String, String> data);

    public abstract void onRequestClearDisplay();

    public abstract void onRequestDisplayText(BBDeviceController.DisplayText data);

    public abstract void onRequestDisplayAsterisk(int length);

    /**
     * The detection result enum comes with an Object-valued table, so fields read from it need
     * casts.
     */
    public abstract void onReturnNfcDetectCardResult(
            BBDeviceController.NfcDetectCardResult result, Hashtable<String, Object> data);

    public abstract void onReturnNfcDataExchangeResult(boolean isSuccess,
                                                       Hashtable<String, String> data);

    public abstract void onRequestFinalConfirm();

}
