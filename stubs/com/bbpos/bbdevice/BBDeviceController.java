// Stand-in for the BBPOS card reader SDK (com.bbpos.bbdevice.BBDeviceController), which no registry
// serves. It behaves as one reader does, with only the members the qPay SDK calls: Bluetooth or USB
// link, device info, card check and the EMV steps, answering through the listener on the main thread.
// The card the reader holds is the system property bbdevice.card, read at each step:
//   "chip:PAN:YYMM" (an inserted chip card), "swipe:PAN:YYMM" (a swiped stripe card) or "none";
//   default chip:4761739001010010:3012. Setting it to "none" during a sale removes the card.
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

public class BBDeviceController {
    /**
     * Fixed values: every device-info answer gives this serial, product and firmware, where a real
     * reader reports its own.
     */
    public static final String SERIAL = "WPC3A0012345", PRODUCT_ID = "WisePad 3", FIRMWARE = "1.00.03.42";
    public static final String DEFAULT_CARD = "chip:4761739001010010:3012";

    public enum CheckCardMode { SWIPE_OR_INSERT }
    public enum CheckCardResult { NO_CARD, INSERTED_CARD, NOT_ICC, BAD_SWIPE, MSR, MAG_HEAD_FAIL, USE_ICC_CARD, TAP_CARD_DETECTED, MANUAL_PAN_ENTRY }
    public enum ConnectionMode { NONE, AUDIO, BLUETOOTH, USB }
    public enum CurrencyCharacter { M, X, N }
    public enum EmvOption { START }
    public enum TransactionType { GOODS }
    public enum TransactionResult { APPROVED, TERMINATED, DECLINED, CANCELED_OR_TIMEOUT, CANCELED, TIMEOUT, CAPK_FAIL, NOT_ICC,
        CARD_BLOCKED, DEVICE_ERROR, CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, NO_EMV_APPS, INVALID_ICC_DATA,
        CONDITION_NOT_SATISFIED, APPLICATION_BLOCKED, ICC_CARD_REMOVED, SELECT_APP_FAIL, CARD_SCHEME_NOT_MATCHED }
    public enum Error { UNKNOWN, CMD_NOT_AVAILABLE, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_INVALID,
        CASHBACK_NOT_SUPPORTED, COMM_ERROR, FAIL_TO_START_BT, VOLUME_WARNING_NOT_ACCEPTED, FAIL_TO_START_AUDIO,
        INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, COMM_LINK_UNINITIALIZED, FAIL_TO_START_SERIAL, USB_DEVICE_NOT_FOUND,
        USB_DEVICE_PERMISSION_DENIED, USB_NOT_SUPPORTED, CHANNEL_BUFFER_FULL, BLUETOOTH_PERMISSION_DENIED }
    // types the listener names; this reader never reports them
    public enum AccountSelectionResult {}
    public enum AmountInputType {}
    public enum AudioAutoConfigError {}
    public enum BatteryStatus {}
    public enum ContactlessStatus {}
    public enum ContactlessStatusTone {}
    public enum DeviceResetReason {}
    public enum DisplayPromptResult {}
    public enum DisplayText {}
    public enum FunctionKey {}
    public enum NfcDetectCardResult {}
    public enum PhoneEntryResult {}
    public enum PinEntryResult {}
    public enum PinEntrySource {}
    public enum PowerSource {}
    public enum PrintResult {}
    public enum SessionError {}
    public enum TerminalSettingStatus {}
    public enum VASResult {}

    public interface BBDeviceControllerListener {
        void onAudioAutoConfigCompleted(boolean arg0, String arg1);
        void onAudioAutoConfigError(AudioAutoConfigError autoconfigError);
        void onAudioAutoConfigProgressUpdate(double arg0);
        void onAudioDevicePlugged();
        void onAudioDeviceUnplugged();
        void onBTConnected(BluetoothDevice bluetoothDevice);
        void onBTDisconnected();
        void onBTRequestPairing();
        void onBTReturnScanResults(List<BluetoothDevice> foundDevices);
        void onBTScanStopped();
        void onBTScanTimeout();
        void onBarcodeReaderConnected();
        void onBarcodeReaderDisconnected();
        void onBatteryLow(BatteryStatus arg0);
        void onDeviceDisplayingPrompt();
        void onDeviceHere(boolean isMPOSConnected);
        void onDeviceReset(boolean arg0, DeviceResetReason arg1);
        void onDeviceResetAlert(int arg0);
        void onEnterStandbyMode();
        void onError(Error errorState, String errorMessage);
        void onHardwareFunctionalTestResult(int arg0, int arg1, String arg2);
        void onNoAudioDeviceDetected();
        void onPowerButtonPressed();
        void onPowerConnected(PowerSource arg0, BatteryStatus arg1);
        void onPowerDisconnected(PowerSource arg0);
        void onPowerDown();
        void onPrintDataCancelled();
        void onPrintDataEnd();
        void onRequestAmountConfirm(Hashtable<String, String> arg0);
        void onRequestClearDisplay();
        void onRequestDisplayAsterisk(int arg0);
        void onRequestDisplayLEDIndicator(ContactlessStatus arg0);
        void onRequestDisplayText(DisplayText arg0, String arg1);
        void onRequestFinalConfirm();
        void onRequestKeypadResponse();
        void onRequestOnlineProcess(String tlv);
        void onRequestOtherAmount(AmountInputType arg0);
        void onRequestPinEntry(PinEntrySource arg0);
        void onRequestPrintData(int arg0, boolean arg1);
        void onRequestProduceAudioTone(ContactlessStatusTone arg0);
        void onRequestSelectAccountType();
        void onRequestSelectApplication(ArrayList<String> appList);
        void onRequestSetAmount();
        void onRequestStartEmv();
        void onRequestTerminalTime();
        void onReturnAccountSelectionResult(AccountSelectionResult arg0, int arg1);
        void onReturnAmount(Hashtable<String, String> arg0);
        void onReturnAmountConfirmResult(boolean isSuccess);
        void onReturnApduResult(boolean arg0, Hashtable<String, Object> arg1);
        void onReturnBarcode(String arg0);
        void onReturnBatchData(String arg0);
        void onReturnCAPKDetail(CAPK arg0);
        void onReturnCAPKList(List<CAPK> arg0);
        void onReturnCAPKLocation(String arg0);
        void onReturnCancelCheckCardResult(boolean arg0);
        void onReturnCheckCardResult(CheckCardResult resultado, Hashtable<String, String> decodeData);
        void onReturnControlLEDResult(boolean arg0, String arg1);
        void onReturnDebugLog(Hashtable<String, Object> arg0);
        void onReturnDeviceInfo(Hashtable<String, String> decodeData);
        void onReturnDisableAccountSelectionResult(boolean arg0);
        void onReturnDisableInputAmountResult(boolean arg0);
        void onReturnDisplayPromptResult(DisplayPromptResult arg0);
        void onReturnEmvCardDataResult(boolean arg0, String arg1);
        void onReturnEmvCardNumber(boolean arg0, String arg1);
        void onReturnEmvReport(String arg0);
        void onReturnEmvReportList(Hashtable<String, String> arg0);
        void onReturnEnableAccountSelectionResult(boolean arg0);
        void onReturnEnableInputAmountResult(boolean arg0);
        void onReturnEncryptDataResult(boolean arg0, Hashtable<String, String> arg1);
        void onReturnEncryptPinResult(boolean arg0, Hashtable<String, String> arg1);
        void onReturnFunctionKey(FunctionKey arg0);
        void onReturnInjectSessionKeyResult(boolean arg0, Hashtable<String, String> arg1);
        void onReturnNfcDataExchangeResult(boolean arg0, Hashtable<String, String> arg1);
        void onReturnNfcDetectCardResult(NfcDetectCardResult arg0, Hashtable<String, Object> arg1);
        void onReturnPhoneNumber(PhoneEntryResult arg0, String arg1);
        void onReturnPinEntryResult(PinEntryResult arg0, Hashtable<String, String> arg1);
        void onReturnPowerOffIccResult(boolean arg0);
        void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3);
        void onReturnPrintResult(PrintResult arg0);
        void onReturnReadAIDResult(Hashtable<String, Object> arg0);
        void onReturnReadDisplaySettingsResult(boolean arg0, Hashtable<String, Object> arg1);
        void onReturnReadDisplayStringResult(boolean arg0, Hashtable<String, String> arg1);
        void onReturnReadGprsSettingsResult(boolean arg0, Hashtable<String, Object> settings);
        void onReturnReadTerminalSettingResult(Hashtable<String, Object> arg0);
        void onReturnReadWiFiSettingsResult(boolean arg0, Hashtable<String, Object> arg1);
        void onReturnRemoveCAPKResult(boolean arg0);
        void onReturnReversalData(String arg0);
        void onReturnSetPinPadButtonsResult(boolean arg0);
        void onReturnSetPinPadOrientationResult(boolean arg0);
        void onReturnTransactionResult(TransactionResult transactionResult);
        void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> arg0);
        void onReturnUpdateCAPKResult(boolean arg0);
        void onReturnUpdateDisplaySettingsProgress(double arg0);
        void onReturnUpdateDisplaySettingsResult(boolean arg0, String arg1);
        void onReturnUpdateDisplayStringResult(boolean arg0, String arg1);
        void onReturnUpdateGprsSettingsResult(boolean arg0, Hashtable<String, TerminalSettingStatus> settingStatus);
        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus arg0);
        void onReturnUpdateTerminalSettingsResult(Hashtable<String, TerminalSettingStatus> arg0);
        void onReturnUpdateWiFiSettingsResult(boolean arg0, Hashtable<String, TerminalSettingStatus> arg1);
        void onReturnVasResult(VASResult arg0, Hashtable<String, Object> arg1);
        void onSerialConnected();
        void onSerialDisconnected();
        void onSessionError(SessionError arg0, String arg1);
        void onSessionInitialized();
        void onUsbConnected();
        void onUsbDisconnected();
        void onWaitingForCard(CheckCardMode checkCardMode);
        void onWaitingReprintOrPrintNext();
    }

    private static BBDeviceController instance;
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BBDeviceControllerListener listener;
    private ConnectionMode mode = ConnectionMode.NONE;
    private String terminalTime = "";
    private long amountCents;

    private BBDeviceController(Context app) {
        this.app = app;
    }

    /** One reader for the app (a new app starts with no link to it): the newest listener gets its answers. */
    public static synchronized BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        if (instance == null || instance.app != context.getApplicationContext()) instance = new BBDeviceController(context.getApplicationContext());
        instance.listener = listener;
        return instance;
    }

    private void post(Runnable r) {
        main.post(r);
    }

    /** The card the reader holds: {type, PAN, YYMM}, or {"none"}. */
    private static String[] card() {
        return System.getProperty("bbdevice.card", DEFAULT_CARD).trim().split(":");
    }

    public ConnectionMode getConnectionMode() {
        return mode;
    }

    /**
     * Lists only devices already bonded whose name starts with one of the prefixes, and answers at
     * once without using timeoutSeconds. A real scan discovers readers in range and can end on its
     * timeout.
     */
    public void startBTScan(String[] names, int timeoutSeconds) {
        final List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();
        for (BluetoothDevice d : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            for (String prefix : names) {
                if (d.getName() != null && d.getName().startsWith(prefix)) { found.add(d); break; }
            }
        }
        post(() -> listener.onBTReturnScanResults(found));
    }

    public void stopBTScan() {
        post(() -> listener.onBTScanStopped());
    }

    /**
     * No Bluetooth link is opened and the device is not checked, so any device is reported as
     * connected. A real reader can fail to connect.
     */
    public void connectBT(final BluetoothDevice device) {
        mode = ConnectionMode.BLUETOOTH;
        post(() -> listener.onBTConnected(device));
    }

    public void disconnectBT() {
        if (mode != ConnectionMode.BLUETOOTH) return;
        mode = ConnectionMode.NONE;
        post(() -> listener.onBTDisconnected());
    }

    /**
     * Reports a USB link at once with no device attached, where a real reader needs an attached
     * device and permission to use it.
     */
    public void startUsb() {
        mode = ConnectionMode.USB;
        post(() -> listener.onUsbConnected());
    }

    public void stopUsb() {
        if (mode != ConnectionMode.USB) return;
        mode = ConnectionMode.NONE;
        post(() -> listener.onUsbDisconnected());
    }

    /** This reader never opens an audio link, so there is none to stop. */
    public void stopAudio() {
    }

    public void isDeviceHere() {
        final boolean here = mode != ConnectionMode.NONE;
        post(() -> listener.onDeviceHere(here));
    }

    public void getDeviceInfo() {
        if (mode == ConnectionMode.NONE) {
            post(() -> listener.onError(Error.COMM_LINK_UNINITIALIZED, "No reader connected"));
            return;
        }
        final Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("uid", SERIAL);
        info.put("productID", PRODUCT_ID);
        info.put("firmwareVersion", FIRMWARE);
        info.put("hardwareVersion", "3.0");
        // The battery level, percentage and charging state are fixed here, where a real reader
        // reports what it measures.
        info.put("batteryLevel", "4.10");
        info.put("batteryPercentage", "90");
        info.put("isCharging", "false");
        info.put("isUsbConnected", String.valueOf(mode == ConnectionMode.USB));
        post(() -> listener.onReturnDeviceInfo(info));
    }

    /** Waits for a card and reports the one it holds: a swipe with its track 2, or an inserted chip. */
    public void checkCard(Hashtable<String, Object> data) {
        final CheckCardMode checkMode = (CheckCardMode) data.get("checkCardMode");
        final String[] card = card();
        // Answers at once from the bbdevice.card property, without waiting for a card or timing
        // out as a real reader does. encTrack2 holds track 2 only hex-encoded under a fixed ksn,
        // not encrypted as a real reader sends it.
        post(() -> {
            listener.onWaitingForCard(checkMode);
            if (card[0].equals("swipe")) {
                String track2 = card[1] + "=" + card[2] + "1011000000000000";
                Hashtable<String, String> decode = new Hashtable<String, String>();
                decode.put("ksn", "FFFF9876543210E00001");
                decode.put("track2Length", String.valueOf(track2.length()));
                decode.put("encTrack2", hex(track2.getBytes(StandardCharsets.US_ASCII)));
                decode.put("maskedPAN", card[1].substring(0, 6) + "******" + card[1].substring(card[1].length() - 4));
                decode.put("expiryDate", card[2]);
                listener.onReturnCheckCardResult(CheckCardResult.MSR, decode);
            } else if (card[0].equals("chip")) {
                listener.onReturnCheckCardResult(CheckCardResult.INSERTED_CARD, null);
            } else {
                listener.onReturnCheckCardResult(CheckCardResult.NO_CARD, null);
            }
        });
    }

    public void cancelCheckCard() {
        post(() -> listener.onReturnCancelCheckCardResult(true));
    }

    /** Starts the EMV steps on the inserted card: amount, terminal time, then the online request. */
    public void startEmv(Hashtable<String, Object> data) {
        if (data.get("terminalTime") != null) terminalTime = (String) data.get("terminalTime");
        if (!card()[0].equals("chip")) {
            post(() -> listener.onReturnTransactionResult(TransactionResult.NOT_ICC));
            return;
        }
        post(() -> listener.onRequestSetAmount());
    }

    public void setAmount(Hashtable<String, Object> data) {
        // Reads only the amount entry and ignores every other entry of data, so the currency in
        // tag 5F2A stays fixed. A real reader sends the currency of the transaction.
        amountCents = Math.round(Double.parseDouble((String) data.get("amount")) * 100);
        post(() -> listener.onRequestTerminalTime());
    }

    public void cancelSetAmount() {
        post(() -> listener.onReturnTransactionResult(TransactionResult.CANCELED));
    }

    public void sendTerminalTime(String yyMMddHHmmss) {
        terminalTime = yyMMddHHmmss;
        final String[] card = card();
        if (!card[0].equals("chip")) {
            post(() -> listener.onReturnTransactionResult(TransactionResult.ICC_CARD_REMOVED));
            return;
        }
        String pan = card[1].length() % 2 == 0 ? card[1] : card[1] + "F";
        String date = terminalTime.length() >= 12 ? terminalTime.substring(0, 6) : "";
        String time = terminalTime.length() >= 12 ? terminalTime.substring(6, 12) : "";
        // The online request is built from the property card and the amount alone. Unlike a real
        // card's data, it carries no cryptogram or other card-generated tags.
        final String tlv = tlv("5A", pan) + tlv("5F24", card[2] + "31") + tlv("9F02", String.format(Locale.ROOT, "%012d", amountCents))
            + tlv("5F2A", "0484") + tlv("9C", "00") + tlv("9A", date) + tlv("9F21", time) + tlv("9F1E", hex(SERIAL.getBytes(StandardCharsets.US_ASCII)));
        post(() -> listener.onRequestOnlineProcess(tlv));
    }

    public void sendFinalConfirmResult(boolean confirmed) {
        if (!confirmed) post(() -> listener.onReturnTransactionResult(TransactionResult.CANCELED));
    }

    /** The host's answer for the card: tag 8A "00" (3030) approves, any other declines; a removed card ends it. */
    public void sendOnlineProcessResult(String tlv) {
        // Decides from tag 8A alone. A real reader hands the host's answer to the card, which can
        // still decline after an online approval.
        final TransactionResult result;
        if (!card()[0].equals("chip")) result = TransactionResult.ICC_CARD_REMOVED;
        else result = "3030".equals(value(tlv, "8A")) ? TransactionResult.APPROVED : TransactionResult.DECLINED;
        post(() -> listener.onReturnTransactionResult(result));
    }

    private static String tlv(String tag, String valueHex) {
        return tag + String.format(Locale.ROOT, "%02X", valueHex.length() / 2) + valueHex;
    }

    /** The value of a tag in a hex TLV string (one or two byte tags, short lengths), or null. */
    private static String value(String tlv, String tag) {
        int i = 0;
        while (tlv != null && i + 4 <= tlv.length()) {
            int tagLen = (Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            String t = tlv.substring(i, i + tagLen);
            int len = Integer.parseInt(tlv.substring(i + tagLen, i + tagLen + 2), 16);
            int start = i + tagLen + 2;
            if (t.equalsIgnoreCase(tag)) return tlv.substring(start, start + 2 * len);
            i = start + 2 * len;
        }
        return null;
    }

    private static String hex(byte[] b) {
        return HexFormat.of().withUpperCase().formatHex(b);
    }
}
