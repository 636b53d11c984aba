// Stand-in for the card reader's SDK (com.gardazo.xpos.QPOSService, the QPOS Bluetooth reader), which no
// registry serves: only the members the Rentetor library calls, behaving as one QPOS reader does. The reader is
// in range at the address -Dqpos.reader.address (default 00:15:83:0A:51:7E); the phone pairs it in its settings
// (the host's state). Connecting to that address answers onRequestQposConnected, then its id and information
// (posId -Dqpos.reader.posid, default 21000451, firmware 6.1.2, battery 87 %) when asked; any other address
// answers onRequestNoQposDetected. In a sale it reads the card it holds, -Dqpos.card: "chip:PAN:YYMM" (default
// chip:4761739001010010:3012, cardholder verified by signature), "swipe:PAN:YYMM" or "none"; its tracks and EMV
// data go out in hex, unencrypted. For MIFARE cards (GetMifareCard, Vpos) it holds the block address and data of
// the next command. The listener is called through the Handler given to initListener, as the SDK does.
package com.gardazo.xpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class QPOSService {
    public enum CommunicationMode { BLUETOOTH }

    public enum Error { TIMEOUT, DEVICE_RESET, INPUT_INVALID }

    public enum DoTradeResult { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE, NFC_ONLINE, NFC_OFFLINE, NFC_DECLINED }

    public enum TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR, CARD_NOT_SUPPORTED,
        MISSING_MANDATORY_DATA, CARD_BLOCKED_OR_NO_EMV_APPS, INVALID_ICC_DATA, FALLBACK, NFC_TERMINATED, TRADE_LOG_FULL,
        TRANSACTION_NOT_ALLOWED_AMOUNT_EXCEED, TRANS_TOKEN_INVALID, CARD_BLOCKED, APP_BLOCKED, MULTIPLE_CARDS
    }

    public enum UpdateInformationResult { UPDATE_SUCCESS, UPDATE_FAIL }

    public enum Display { PLEASE_WAIT, PROCESSING, REMOVE_CARD, TRANSACTION_TERMINATED }

    public enum TransactionType { GOODS }

    public enum EmvOption { START, START_WITH_FORCE_ONLINE }

    public enum FelicaStatusCode { SUCCESS, FAIL }

    public enum FirmwareStatus { UP_TO_DATE }

    public enum QposStatus { IDLE }

    /** What the reader reports, called through the Handler given to initListener. */
    public interface QPOSServiceListener {
        void onRequestWaitingUser();
        void onQposDoGetTradeLog(String s, String s1);
        void onQposKsnResult(Hashtable<String, String> hashtable);
        void onRequestTime();
        void onQposIdResult(Hashtable<String, String> hashtable);
        void onQposDoSetRsaPublicKey(boolean b);
        void onReadBusinessCardResult(boolean b, String s);
        void onWriteBusinessCardResult(boolean b);
        void onReturnGetEMVListResult(String emvList);
        void onReturnReversalData(String s);
        void onReturnGetQuickEmvResult(boolean result);
        void onError(Error error);
        void onRequestQposConnected();
        void onRequestNoQposDetected();
        void onQposInfoResult(Hashtable<String, String> hashtable);
        void onTradeCancelled();
        void onDoTradeResult(DoTradeResult doTradeResult, Hashtable<String, String> resultT);
        void onWaitingforData(String s);
        void onQposTestCommandResult(boolean isSuccess, String result);
        void onRequestQposDisconnected();
        void onQposDoTradeLog(boolean b);
        void onRequestSignatureResult(byte[] bytes);
        void onReturnPowerOnNFCResult(boolean b, String s, String s1, int i);
        void onRequestSelectEmvApp(ArrayList<String> arrayList);
        void onRequestCalculateMac(String calMac);
        void onCbcMacResult(String s);
        void onRequestFinalConfirm();
        void onVerifyMifareCardResult(boolean b);
        void onReadMifareCardResult(Hashtable<String, String> hashtable);
        void onWriteMifareCardResult(boolean b);
        void onOperateMifareCardResult(Hashtable<String, String> hashtable);
        void onSearchMifareCardResult(Hashtable<String, String> hashtable);
        void onBatchReadMifareCardResult(String result, Hashtable<String, List<String>> data);
        void onBatchWriteMifareCardResult(String result, Hashtable<String, List<String>> data);
        void onSetBuzzerResult(boolean b);
        void onSetBuzzerTimeResult(boolean b);
        void onSetBuzzerStatusResult(boolean b);
        void onGetBuzzerStatusResult(String s);
        void onReturnPlayBuzzerByTypeResult(boolean result);
        void onReturnOperateLEDByTypeResult(boolean result);
        void getMifareCardVersion(Hashtable<String, String> hashtable);
        void getMifareFastReadData(Hashtable<String, String> hashtable);
        void getMifareReadData(Hashtable<String, String> hashtable);
        void writeMifareULData(String s);
        void verifyMifareULData(Hashtable<String, String> hashtable);
        void transferMifareData(String s);
        void onGetPosComm(int i, String s, String s1);
        void onPinKey_TDES_Result(String s);
        void onUpdateMasterKeyResult(boolean b, Hashtable<String, String> hashtable);
        void onEmvICCExceptionData(String s);
        void onSetManagementKey(boolean b);
        void onQposIsCardExist(boolean b);
        void onUpdatePosFirmwareResult(UpdateInformationResult updateInformationResult);
        void onRequestUpdateWorkKeyResult(UpdateInformationResult updateInformationResult);
        void onReturnCustomConfigResult(boolean b, String s);
        void onRequestTransactionResult(TransactionResult transactionResult);
        void onRequestTransactionLog(String s);
        void onRequestBatchData(String s);
        void onQposInitModeResult(boolean result);
        void onGetInputAmountResult(boolean b, String s);
        void onReturnSetMasterKeyResult(boolean b);
        void onReturnSetAESResult(boolean result, String data);
        void onReturnAESTransmissonKeyResult(boolean result, String data);
        void onLcdShowCustomDisplay(boolean b);
        void onRequestUpdateKey(String s);
        void onReturniccCashBack(Hashtable<String, String> hashtable);
        void onBluetoothBoardStateResult(boolean data);
        void onReturnApduResult(boolean b, String s, int i);
        void onReturnPowerOffIccResult(boolean b);
        void onReturnPowerOnIccResult(boolean b, String s, String s1, int i);
        void onRequestIsServerConnected();
        void onRequestOnlineProcess(String tlv);
        void onRequestDisplay(Display display);
        void onRequestSetAmount();
        void onRequestSetPin();
        void onReturnRSAResult(String result);
        void onQposCertificateInfoResult(List<String> info);
        void onReturnRsaResult(String result);
        void onConfirmAmountResult(boolean b);
        void onSetParamsResult(boolean b, Hashtable<String, Object> hashtable);
        void onSetVendorIDResult(boolean result, Hashtable<String, Object> params);
        void onAddKey(boolean b);
        void onQposPinMapSyncResult(boolean b, boolean b1);
        void onQposRequestPinResult(List<String> result, int i);
        void onQposRequestPinStartResult(List<String> result);
        void onReturnUpdateEMVResult(boolean result);
        void onReturnUpdateEMVRIDResult(boolean result);
        void onFinishMifareCardResult(boolean b);
        void onBluetoothBonding();
        void onBluetoothBonded();
        void onBluetoothBondFailed();
        void onBluetoothBondTimeout();
        void onQposGenerateSessionKeysResult(Hashtable<String, String> hashtable);
        void onQposTestSelfCommandResult(boolean isSuccess, String result);
        void onDeviceFound(BluetoothDevice device);
        void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> result);
        void onReturnNFCApduResult(boolean b, String s, int i);
        void onReturnPowerOffNFCResult(boolean b);
        void onRequestNoQposDetectedUnbond();
        void onReturnUpdateIPEKResult(boolean b);
        void onReturnGetPinResult(Hashtable<String, String> hashtable);
        void onReturnSetSleepTimeResult(boolean b);
        void onReturnD20SleepTimeResult(boolean result);
        void onGetShutDownTime(String s);
        void onGetSleepModeTime(String s);
        void onRequestDeviceScanFinished();
        void onQposDoGetTradeLogNum(String s);
        void onQposIsCardExistInOnlineProcess(boolean cardExists);
        void onReturnConverEncryptedBlockFormat(String result);
        void onReturnSignature(boolean result, String signature);
        void onSetSleepModeTime(boolean b);
        void onGetCardNoResult(String s);
        void onReturnPowerOnFelicaResult(FelicaStatusCode statusCode);
        void onReturnPowerOffFelicaResult(FelicaStatusCode statusCode);
        void onReturnSendApduFelicaResult(FelicaStatusCode statusCode, String s, String s1);
        void onReturnDoInputCustomStr(boolean result, String value, String data);
        void onReturnGetKeyBoardInputResult(String input);
        void onReturnGetCustomEMVListResult(Map<String, String> emvList);
        void onReturnSpLogResult(String response);
        void onReturnGetPinInputResult(int getInputType);
        void onReturnSetConnectedShutDownTimeResult(boolean getInputType);
        void onReturnGetConnectedShutDownTimeResult(String shutDownTime);
        void onSetPosBluConfig(boolean result);
        void onD20StatusResult(String s);
        void onQposTestResult(Hashtable<String, String> s);
        void onReturnSyncVersionInfo(FirmwareStatus firmwareStatus, String imgLength, QposStatus qposStatus);
        void onGetDeviceTestResult(boolean result);
        void onReturnSignatureAndCertificatesResult(String random, String signature, String certificate);
        void onReturnStoreCertificatesResult(boolean result);
        void onReturnDeviceSigningCertResult(String signingCert, String random);
        void onReturnDeviceCSRResult(String csr);
        void onReturnServerCertResult(String serverCert, String random);
        void onReturnDisplayQRCodeResult(boolean result);
        void onReturnAnalyseDigEnvelop(String envelopeInfo);
        void onRequestGenerateTransportKey(Hashtable<?, ?> info);
        void onRequestSendTR31KeyResult(boolean result);
        void onRetuenGetTR31Token(String result);
        void onReturnDownloadRsaPublicKey(HashMap<String, String> map);
        void onGetDevicePubKey(String key);
        void onReturnupdateKeyByTR_31Result(boolean result, String errorMsg);
        void onRequestNFCBatchData(TransactionResult transactionResult, String msg);
        void onRequestDevice();
        void onGetKeyCheckValue(List<String> check_values);
        void onReturnMPUCardInfo(Hashtable<String, String> info);
        void onReadGasCardResult(boolean result, String errorMsg);
        void onWriteGasCardResult(boolean result);
        void onSetCustomLogoDisplay(boolean p0);
        void onReturnPosFirmwareUpdateProgressResult(int p0);
        void onReturnPowerOnCardResult(boolean p0, String p1);
        void onReturnPowerOffCardResult(boolean p0, String p1);
        void onReturnSearchCardResult(boolean p0, String p1);
        void onReturnReadCardResult(boolean p0, String p1);
        void onReturnCheckCardResult(boolean p0, String p1);
        void onEncryptData(Hashtable<String, String> encryptedData);
        void onQposSetLEDColorResult(boolean isSuccess);
        void onQposGetLEDColorResult(String color);
    }

    /**
     * Fixed firmware, battery and cardholder name: every answer gives these, where a real reader
     * reports its own state and reads the name from the card.
     */
    private static final String FIRMWARE = "6.1.2", BATTERY = "87%", HOLDER = "CLIENTE/PRUEBA";

    private Handler handler;
    private QPOSServiceListener listener;
    private boolean connected, trading;
    private int timeoutSeconds, atc;
    private String amount;
    private final SecureRandom random = new SecureRandom();

    private QPOSService() {
    }

    /** A new service each time: the app keeps the one it asked for. */
    public static QPOSService getInstance(CommunicationMode mode) {
        return new QPOSService();
    }

    public void setConext(Context context) {
    }

    public void initListener(Handler handler, QPOSServiceListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /** Starts connecting to the reader at the address; true once started, the outcome comes to the listener. */
    public boolean connectBluetoothDevice(boolean autoBond, int bondTimeSeconds, String address) {
        if (listener == null) return false;
        // No Bluetooth link is opened and autoBond and bondTimeSeconds are ignored. The outcome
        // rests only on the address matching qpos.reader.address, where a real reader connects
        // over the radio and may bond.
        connected = readerAddress().equalsIgnoreCase(address);
        handler.post(connected ? listener::onRequestQposConnected : listener::onRequestNoQposDetected);
        return true;
    }

    public void disconnectBT() {
        if (!connected) return;
        connected = false;
        trading = false;
        handler.post(listener::onRequestQposDisconnected);
    }

    public void getQposId() {
        if (!connected) return;
        Hashtable<String, String> id = new Hashtable<>();
        id.put("posId", System.getProperty("qpos.reader.posid", "21000451"));
        handler.post(() -> listener.onQposIdResult(id));
    }

    public void getQposInfo() {
        if (!connected) return;
        Hashtable<String, String> info = new Hashtable<>();
        info.put("firmwareVersion", FIRMWARE);
        info.put("batteryPercentage", BATTERY);
        info.put("isKeyboard", "false");
        handler.post(() -> listener.onQposInfoResult(info));
    }

    public void setSleepModeTime(int seconds) {
        if (connected) handler.post(() -> listener.onReturnSetSleepTimeResult(true));
    }

    public void setShutDownTime(int seconds) {
        if (connected) handler.post(() -> listener.onReturnSetConnectedShutDownTimeResult(true));
    }

    /**
     * A sale: asks the app for the amount, then finds the card it holds. A chip card goes through the EMV steps
     * (doEmvApp, then the online request with the card's TLV, then the bank's answer); a swipe gives its tracks at
     * once; with no card the reader times out.
     */
    public void doCheckCard(int timeoutSeconds) {
        if (!connected) return;
        trading = true;
        this.timeoutSeconds = timeoutSeconds;
        handler.post(listener::onRequestSetAmount);
    }

    /** The amount in cents; the reader then waits for the card. */
    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type) {
        if (!trading) return;
        this.amount = amount;
        // cashbackAmount, currencyCode and type are ignored, so tags 5F2A and 9F1A stay fixed. A
        // chip or a swipe is answered at once, where a real reader waits for the card to be
        // presented.
        String[] card = card();
        if (card[0].equals("chip")) {
            handler.post(() -> listener.onDoTradeResult(DoTradeResult.ICC, new Hashtable<>()));
        } else if (card[0].equals("swipe")) {
            String track1 = "B" + card[1] + "^" + HOLDER + "^" + card[2] + "201", track2 = card[1] + "=" + card[2] + "201";
            Hashtable<String, String> tracks = new Hashtable<>();
            tracks.put("maskedPAN", card[1].substring(0, 6) + "******" + card[1].substring(card[1].length() - 4));
            tracks.put("expiryDate", card[2]);
            tracks.put("cardholderName", HOLDER);
            tracks.put("trackksn", ksn());
            tracks.put("encTrack1", Util.byteArray2Hex(track1.getBytes(StandardCharsets.US_ASCII)));
            tracks.put("encTrack2", Util.byteArray2Hex(track2.getBytes(StandardCharsets.US_ASCII)));
            tracks.put("track2Length", String.valueOf(track2.length()));
            trading = false;
            handler.post(() -> listener.onDoTradeResult(DoTradeResult.MCR, tracks));
        } else {
            // The card property is read once, before this delay, so a card set in qpos.card
            // afterwards is not noticed and only the timeout follows. A real reader detects a card
            // presented before its timeout.
            handler.postDelayed(() -> {
                if (trading) {
                    trading = false;
                    listener.onError(Error.TIMEOUT);
                }
            }, timeoutSeconds * 1000L);
        }
    }

    /** Reads the chip, and asks the app to go online with the card's EMV data. */
    public void doEmvApp(EmvOption option) {
        if (!trading) return;
        String[] card = card();
        String pan = card[1];
        boolean amex = pan.startsWith("34") || pan.startsWith("37"), mastercard = pan.startsWith("5") || pan.startsWith("2");
        String aid = amex ? "A00000002501" : mastercard ? "A0000000041010" : "A0000000031010";
        String label = amex ? "AMERICAN EXPRESS" : mastercard ? "MASTERCARD" : "VISA CREDITO";
        String panHex = pan.length() % 2 == 0 ? pan : pan + "F";
        String track2 = pan + "D" + card[2] + "201";
        // Tag 9F26 gets random bytes here, not a cryptogram computed by the card as in a real EMV
        // transaction.
        byte[] arqc = new byte[8];
        random.nextBytes(arqc);
        String tlv = tlv("5A", panHex) + tlv("57", track2.length() % 2 == 0 ? track2 : track2 + "F")
            + tlv("5F24", card[2] + "31") + tlv("5F20", Util.byteArray2Hex(HOLDER.getBytes(StandardCharsets.US_ASCII))) + tlv("5F34", "01")
            + tlv("4F", aid) + tlv("84", aid) + tlv("50", Util.byteArray2Hex(label.getBytes(StandardCharsets.US_ASCII)))
            + tlv("9F02", String.format("%012d", Long.parseLong(amount))) + tlv("5F2A", "0484") + tlv("9F1A", "0484")
            + tlv("9A", new SimpleDateFormat("yyMMdd", Locale.US).format(new Date())) + tlv("9C", "00")
            + tlv("9F26", Util.byteArray2Hex(arqc)) + tlv("9F27", "80") + tlv("9F36", String.format("%04X", ++atc)) + tlv("95", "0000000000")
            + tlv("9F37", String.format("%08X", random.nextInt())) + tlv("82", "3900") + tlv("9F34", "1E0300")
            + tlv("9F33", "E0F8C8") + tlv("9F35", "22");
        handler.post(() -> listener.onRequestOnlineProcess(tlv));
    }

    /** The bank's answer: tag 8A 3030 ("00") approves, anything else declines; the sale ends. */
    public void sendOnlineProcessResult(String tlv) {
        if (!trading) return;
        trading = false;
        // Approves only when 8A is the first tag of the answer. A real reader finds the tag
        // wherever it sits and passes the answer to the card, which can still decline.
        boolean approved = tlv != null && tlv.toUpperCase(Locale.US).startsWith("8A023030");
        handler.post(() -> listener.onRequestTransactionResult(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED));
    }

    /** No contactless card is read: there is no batch data. */
    public Hashtable<String, Object> getNFCBatchData() {
        return null;
    }

    public void selectEmvApp(int index) {
    }

    public void sendPin(String pin) {
    }

    public void cancelPin() {
    }

    public void sendTime(String terminalTime) {
    }

    /** Ends the sale under way, which the reader reports as cancelled. */
    public void cancelTrade() {
        if (!trading) return;
        trading = false;
        handler.post(() -> listener.onRequestTransactionResult(TransactionResult.CANCEL));
    }

    public void resetPosStatus(boolean all) {
        trading = false;
    }

    public void resetQPOS() {
        trading = false;
        handler.post(() -> listener.onError(Error.DEVICE_RESET));
    }

    // MIFARE cards, through GetMifareCard: the block address and data of the next command, and the reader's
    // answers handed on to the listener.
    String mifareAddr = "", mifareData = "";
    boolean mifareValueBlock;

    public String getMifareAddr() {
        return mifareAddr;
    }

    public String getMifareData() {
        return mifareData;
    }

    public int getMifareDataLength() {
        return mifareData.length() / 2;
    }

    public boolean isMifareValueBlock() {
        return mifareValueBlock;
    }

    public void resetCommandState() {
    }

    /** Whether the reader answered the command. */
    public boolean checkResponse(ResponsePacket response) {
        return response != null;
    }

    public void onError(Error error) {
        handler.post(() -> listener.onError(error));
    }

    public void onSearchMifareCardResult(Hashtable<String, String> result) {
        handler.post(() -> listener.onSearchMifareCardResult(result));
    }

    public void onVerifyMifareCardResult(boolean verified) {
        handler.post(() -> listener.onVerifyMifareCardResult(verified));
    }

    public void onReadMifareCardResult(Hashtable<String, String> result) {
        handler.post(() -> listener.onReadMifareCardResult(result));
    }

    public void onWriteMifareCardResult(boolean written) {
        handler.post(() -> listener.onWriteMifareCardResult(written));
    }

    public void onOperateMifareCardResult(Hashtable<String, String> result) {
        handler.post(() -> listener.onOperateMifareCardResult(result));
    }

    public void onFinishMifareCardResult(boolean finished) {
        handler.post(() -> listener.onFinishMifareCardResult(finished));
    }

    public void onBatchReadMifareCardResult(String result, Hashtable<String, List<String>> data) {
        handler.post(() -> listener.onBatchReadMifareCardResult(result, data));
    }

    public void onBatchWriteMifareCardResult(String result, Hashtable<String, List<String>> data) {
        handler.post(() -> listener.onBatchWriteMifareCardResult(result, data));
    }

    public void getMifareCardVersion(Hashtable<String, String> result) {
        handler.post(() -> listener.getMifareCardVersion(result));
    }

    public void getMifareReadData(Hashtable<String, String> result) {
        handler.post(() -> listener.getMifareReadData(result));
    }

    public void getMifareFastReadData(Hashtable<String, String> result) {
        handler.post(() -> listener.getMifareFastReadData(result));
    }

    public void writeMifareULData(String result) {
        handler.post(() -> listener.writeMifareULData(result));
    }

    public void verifyMifareULData(Hashtable<String, String> result) {
        handler.post(() -> listener.verifyMifareULData(result));
    }

    public void transferMifareData(String result) {
        handler.post(() -> listener.transferMifareData(result));
    }

    /** The card the reader holds: -Dqpos.card, "chip:PAN:YYMM", "swipe:PAN:YYMM" or "none". */
    private static String[] card() {
        return System.getProperty("qpos.card", "chip:4761739001010010:3012").split(":");
    }

    /**
     * Built from the posId and the same counter as tag 9F36, so every call gives a new value. A
     * real reader's KSN comes from its DUKPT key state.
     */
    private String ksn() {
        return String.format("FFFF%08d%08X", Long.parseLong(System.getProperty("qpos.reader.posid", "21000451")) % 100000000, ++atc);
    }

    private static String tlv(String tag, String value) {
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    private static String readerAddress() {
        return System.getProperty("qpos.reader.address", "00:15:83:0A:51:7E");
    }
}
