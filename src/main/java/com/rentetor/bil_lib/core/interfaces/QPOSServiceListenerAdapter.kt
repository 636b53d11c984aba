/*
 * Sits between QPOSService and the library's reader code: an instance of a subclass can be handed
 * to the SDK as its listener, and it overrides only the reader events it needs while every other
 * event falls into the bodies here. The class keeps no fields, and no body calls another member,
 * so there is no shared state and no call order to respect. An override need not call super, since
 * the inherited body at most writes a log line. Besides the SDK callbacks it adds two open hooks,
 * resetTransaction and onPINSupplied, which belong to no interface.
 */
package com.rentetor.bil_lib.core.interfaces

import android.bluetooth.BluetoothDevice
import android.util.Log
import com.gardazo.xpos.QPOSService
import java.util.Hashtable

/**
 * Gives every QPOSServiceListener callback a no-op or single-log-line body, so a subclass
 * overrides only the events it handles. Being abstract, it is never instantiated directly. All log
 * lines share the "gardazo" tag.
 */
abstract class QPOSServiceListenerAdapter: QPOSService.QPOSServiceListener {
    /**
     * Empty bodies like this one ignore their arguments, so an event that a subclass does not
     * override is lost without any log line.
     */
    override fun onRequestWaitingUser() {}

    override fun onQposDoGetTradeLog(s: String, s1: String) {}

    override fun onQposKsnResult(hashtable: Hashtable<String, String>) {}

    override fun onRequestTime() {}

    override fun onQposIdResult(hashtable: Hashtable<String, String>) {}

    override fun onQposDoSetRsaPublicKey(b: Boolean) {}

    override fun onReadBusinessCardResult(b: Boolean, s: String) {}

    override fun onWriteBusinessCardResult(b: Boolean) {}

    /**
     * Logs only that the call happened, never the EMV list. Every logging body in this class does
     * the same, except the three buzzer callbacks, which append their argument.
     */
    override fun onReturnGetEMVListResult(emvList: String?) {
        Log.i("gardazo", "onReturnGetEMVListResult() called")
    }

    override fun onReturnReversalData(s: String) {}

    override fun onReturnGetQuickEmvResult(result: Boolean) {
        Log.i("gardazo", "onReturnGetQuickEmvResult() called")
    }

    /**
     * Reader errors stop here unless overridden: the error is neither logged nor stored, and no
     * other member sees it.
     */
    override fun onError(error: QPOSService.Error) {}

    override fun onRequestQposConnected() {}

    override fun onRequestNoQposDetected() {}

    override fun onQposInfoResult(hashtable: Hashtable<String, String>) {}

    /**
     * Cancellation is logged at debug level only, and resetTransaction is not called, so a
     * subclass that tracks a trade must clear it in its own override.
     */
    override fun onTradeCancelled() {
        Log.d("gardazo", "onTradeCancelled called")
    }

    /**
     * resultT is nullable, so an override must check it before reading trade fields; here both
     * arguments are ignored.
     */
    override fun onDoTradeResult(doTradeResult: QPOSService.DoTradeResult, resultT: Hashtable<String, String>?) {}

    override fun onWaitingforData(s: String) {}

    override fun onQposTestCommandResult(isSuccess: Boolean, result: String?) {}

    override fun onRequestQposDisconnected() {}

    override fun onQposDoTradeLog(b: Boolean) {}

    override fun onRequestSignatureResult(bytes: ByteArray) {}

    override fun onReturnPowerOnNFCResult(b: Boolean, s: String, s1: String, i: Int) {}

    override fun onRequestSelectEmvApp(arrayList: ArrayList<String>) {}

    override fun onRequestCalculateMac(calMac: String) {}

    override fun onCbcMacResult(s: String) {}

    override fun onRequestFinalConfirm() {}

    /**
     * Declared here rather than in QPOSServiceListener, so the SDK never invokes it and no body in
     * this class calls it. Callers need this adapter type, and a subclass supplies the work.
     */
    open fun resetTransaction() {}

    override fun onVerifyMifareCardResult(b: Boolean) {}

    /**
     * An adapter-only hook like resetTransaction; pinNibble may be null, which an override has to
     * allow for.
     */
    open fun onPINSupplied(pinNibble: String?) {}

    override fun onReadMifareCardResult(hashtable: Hashtable<String, String>) {}

    override fun onWriteMifareCardResult(b: Boolean) {}

    override fun onOperateMifareCardResult(hashtable: Hashtable<String, String>) {}

    override fun onSearchMifareCardResult(hashtable: Hashtable<String, String>) {}

    /**
     * Both batch Mifare callbacks take nullable maps with nullable keys and lists; the contents
     * are never read, and only the call is logged at debug level.
     */
    override fun onBatchReadMifareCardResult(result: String?, data: Hashtable<String?, MutableList<String?>?>?) {
        Log.d("gardazo", "call onBatchReadMifareCardResult")
    }

    override fun onBatchWriteMifareCardResult(result: String?, data: Hashtable<String?, MutableList<String?>?>?) {
        Log.d("gardazo", "call onBatchWriteMifareCardResult")
    }

    override fun onSetBuzzerResult(b: Boolean) {}

    /**
     * The value is appended at the end of the message, so for b = true the line ends in true.
     */
    override fun onSetBuzzerTimeResult(b: Boolean) {
        Log.i("gardazo", "onSetBuzzerTimeResult() called with: b = [%b]$b")
    }

    override fun onSetBuzzerStatusResult(b: Boolean) {
        Log.i("gardazo", "onSetBuzzerStatusResult() called with: b = [%b]$b")
    }

    /**
     * Here the appended value is the status string itself, or "null" when s is null, because
     * Kotlin string templates render null that way.
     */
    override fun onGetBuzzerStatusResult(s: String?) {
        Log.i("gardazo", "onGetBuzzerStatusResult called with: b = [%b]$s")
    }

    /**
     * The buzzer-by-type and LED results use Log.d rather than Log.i, so a logcat filter at info
     * level hides them.
     */
    override fun onReturnPlayBuzzerByTypeResult(result: Boolean) {
        Log.d("gardazo", "onReturnPlayBuzzerByTypeResult called")
    }

    override fun onReturnOperateLEDByTypeResult(result: Boolean) {
        Log.d("gardazo", "onReturnOperateLEDByTypeResult called")
    }

    /**
     * The Mifare UL group from here to transferMifareData has only empty bodies, so its tables and
     * strings are dropped.
     */
    override fun getMifareCardVersion(hashtable: Hashtable<String, String>) {}

    override fun getMifareFastReadData(hashtable: Hashtable<String, String>) {}

    override fun getMifareReadData(hashtable: Hashtable<String, String>) {}

    override fun writeMifareULData(s: String) {}

    override fun verifyMifareULData(hashtable: Hashtable<String, String>) {}

    override fun transferMifareData(s: String) {}

    override fun onGetPosComm(i: Int, s: String, s1: String) {}

    /**
     * Key results from here to onReturnSetMasterKeyResult are ignored, including their success
     * flags.
     */
    override fun onPinKey_TDES_Result(s: String) {}

    override fun onUpdateMasterKeyResult(b: Boolean, hashtable: Hashtable<String, String>) {}

    override fun onEmvICCExceptionData(s: String) {}

    override fun onSetManagementKey(b: Boolean) {}

    override fun onQposIsCardExist(b: Boolean) {}

    override fun onUpdatePosFirmwareResult(updateInformationResult: QPOSService.UpdateInformationResult) {}

    override fun onRequestUpdateWorkKeyResult(updateInformationResult: QPOSService.UpdateInformationResult) {}

    override fun onReturnCustomConfigResult(b: Boolean, s: String) {}

    override fun onRequestTransactionResult(transactionResult: QPOSService.TransactionResult) {}

    override fun onRequestTransactionLog(s: String?) {}

    override fun onRequestBatchData(s: String) {}

    override fun onQposInitModeResult(result: Boolean) {}

    override fun onGetInputAmountResult(b: Boolean, s: String) {}

    override fun onReturnSetMasterKeyResult(b: Boolean) {}

    /**
     * Only the call is logged; result and data are not written out, so a failed AES step leaves no
     * outcome in the log.
     */
    override fun onReturnSetAESResult(result: Boolean, data: String?) {
        Log.d("gardazo", "onReturnSetAESResult called")
    }

    override fun onReturnAESTransmissonKeyResult(result: Boolean, data: String?) {
        Log.d("gardazo", "onReturnAESTransmissonKeyResult called")
    }

    override fun onLcdShowCustomDisplay(b: Boolean) {}

    override fun onRequestUpdateKey(s: String) {}

    override fun onReturniccCashBack(hashtable: Hashtable<String, String>) {}

    override fun onBluetoothBoardStateResult(data: Boolean) {}

    override fun onReturnApduResult(b: Boolean, s: String?, i: Int) {}

    override fun onReturnPowerOffIccResult(b: Boolean) {}

    override fun onReturnPowerOnIccResult(b: Boolean, s: String, s1: String, i: Int) {}

    override fun onRequestIsServerConnected() {}

    /**
     * These four reader requests (online process, display, amount, PIN) get empty bodies, so
     * without an override nothing is sent back to the reader from this class.
     */
    override fun onRequestOnlineProcess(tlv: String) {
    }

    override fun onRequestDisplay(display: QPOSService.Display) {
    }

    override fun onRequestSetAmount() {
    }

    override fun onRequestSetPin() {
    }

    /**
     * onReturnRSAResult and onReturnRsaResult are distinct interface members, because Kotlin names
     * are case-sensitive; only this one logs, and the one below is silent.
     */
    override fun onReturnRSAResult(result: String?) {
        Log.i("gardazo", "onReturnRSAResult() called")
    }

    override fun onQposCertificateInfoResult(info: MutableList<String?>?) {
    }

    override fun onReturnRsaResult(result: String?) {
    }

    override fun onConfirmAmountResult(b: Boolean) {
    }

    /**
     * The two parameter-result tables differ in nullability: onSetParamsResult's is non-null,
     * while onSetVendorIDResult's may be null and have null keys and values. Both go unread.
     */
    override fun onSetParamsResult(b: Boolean, hashtable: Hashtable<String, Any>) {
    }

    override fun onSetVendorIDResult(result: Boolean, params: Hashtable<String?, Any?>?) {
    }

    override fun onAddKey(b: Boolean) {
    }

    override fun onQposPinMapSyncResult(b: Boolean, b1: Boolean) {
    }

    /**
     * The PIN result lists are nullable and ignored, as is the int passed with
     * onQposRequestPinResult.
     */
    override fun onQposRequestPinResult(result: List<String>?, i: Int) {
    }

    override fun onQposRequestPinStartResult(result: List<String>?) {
    }

    override fun onReturnUpdateEMVResult(result: Boolean) {
        Log.i("gardazo", "onReturnUpdateEMVResult() called")
    }

    override fun onReturnUpdateEMVRIDResult(result: Boolean) {
        Log.i("gardazo", "onReturnUpdateEMVRIDResult() called")
    }

    override fun onFinishMifareCardResult(b: Boolean) {
    }


    /**
     * Bonding and bonded are logged at info level, while bond failure and timeout below have empty
     * bodies, so a failed bond leaves no line from this class.
     */
    override fun onBluetoothBonding() {
        Log.i("gardazo", "onBluetoothBonding() called")
    }

    override fun onBluetoothBonded() {
        Log.i("gardazo", "onBluetoothBonded() called")
    }

    override fun onBluetoothBondFailed() {
    }

    override fun onBluetoothBondTimeout() {
    }

    override fun onQposGenerateSessionKeysResult(hashtable: Hashtable<String, String>) {
    }

    override fun onQposTestSelfCommandResult(isSuccess: Boolean, result: String?) {
    }

    /**
     * device may be null and is not logged, so the line does not say which device was found.
     */
    override fun onDeviceFound(device: BluetoothDevice?) {
        Log.i("gardazo", "onDeviceFound() called")
    }

    override fun onReturnBatchSendAPDUResult(result: LinkedHashMap<Int, String>?) {
        Log.i("gardazo", "onReturnBatchSendAPDUResult() called")
    }

    override fun onReturnNFCApduResult(b: Boolean, s: String, i: Int) {

    }

    override fun onReturnPowerOffNFCResult(b: Boolean) {

    }

    /**
     * Only this unbond variant logs; onRequestNoQposDetected above has an empty body.
     */
    override fun onRequestNoQposDetectedUnbond() {
        Log.i("gardazo", "onRequestNoQposDetectedUnbond() called")
    }

    /**
     * The results from here to onQposDoGetTradeLogNum, including the IPEK update and the PIN
     * table, are all dropped.
     */
    override fun onReturnUpdateIPEKResult(b: Boolean) {
    }

    override fun onReturnGetPinResult(hashtable: Hashtable<String, String>) {
    }

    override fun onReturnSetSleepTimeResult(b: Boolean) {
    }

    override fun onReturnD20SleepTimeResult(result: Boolean) {
    }

    override fun onGetShutDownTime(s: String) {
    }

    override fun onGetSleepModeTime(s: String) {
    }

    override fun onRequestDeviceScanFinished() {
    }

    override fun onQposDoGetTradeLogNum(s: String) {
    }

    /**
     * The card-present flag is not logged; a debug line marks only that the call happened.
     */
    override fun onQposIsCardExistInOnlineProcess(cardExists: Boolean) {
        Log.d("gardazo", "onQposIsCardExistInOnlineProcess called")
    }

    override fun onReturnConverEncryptedBlockFormat(result: String?) {
        Log.d("gardazo", "onReturnConverEncryptedBlockFormat called")
    }

    override fun onReturnSignature(result: Boolean, signature: String?) {
        Log.d("gardazo", "onReturnSignature called")
    }

    override fun onSetSleepModeTime(b: Boolean) {}

    override fun onGetCardNoResult(s: String) {}

    /**
     * The Felica callbacks log at info level and ignore the status code, which may be null, as
     * well as any APDU strings.
     */
    override fun onReturnPowerOnFelicaResult(statusCode: QPOSService.FelicaStatusCode?) {
        Log.i("gardazo", "onReturnPowerOnFelicaResult called")
    }

    override fun onReturnPowerOffFelicaResult(statusCode: QPOSService.FelicaStatusCode?) {
        Log.i("gardazo", "onReturnPowerOffFelicaResult called")
    }

    override fun onReturnSendApduFelicaResult(
        statusCode: QPOSService.FelicaStatusCode?,
        s: String?,
        s1: String?
    ) {
        Log.i("gardazo", "onReturnSendApduFelicaResult called")
    }

    override fun onReturnDoInputCustomStr(result: Boolean, value: String?, data: String?) {
        Log.i("gardazo", "onReturnDoInputCustomStr called")
    }

    override fun onReturnGetKeyBoardInputResult(input: String?) {}

    override fun onReturnGetCustomEMVListResult(emvList: Map<String, String>?) {}

    override fun onReturnSpLogResult(response: String?) {
        Log.i("gardazo", "onReturnSpLogResult called")
    }

    override fun onReturnGetPinInputResult(getInputType: Int) {}

    override fun onReturnSetConnectedShutDownTimeResult(getInputType: Boolean) {}

    override fun onReturnGetConnectedShutDownTimeResult(shutDownTime: String?) {}

    override fun onSetPosBluConfig(result: Boolean) {
        Log.d("gardazo", "onSetPosBluConfig called")
    }

    /**
     * Unlike its neighbours this has no override modifier, so it implements no interface member;
     * being non-open, it is final and a subclass cannot replace it.
     */
    fun onSetPosBlePinCode(result: Boolean) {
        Log.d("gardazo", "onSetPosBlePinCode called")
    }

    override fun onD20StatusResult(s: String?) {
        Log.i("gardazo", "onD20StatusResult called")
    }

    override fun onQposTestResult(s: Hashtable<String, String>?) {
        Log.i("gardazo", "onQposTestResult called")
    }

    override fun onReturnSyncVersionInfo(
        firmwareStatus: QPOSService.FirmwareStatus?,
        imgLength: String?,
        qposStatus: QPOSService.QposStatus?
    ) {
        Log.i("gardazo", "onReturnSyncVersionInfo called")
    }

    override fun onGetDeviceTestResult(result: Boolean) {
        Log.i("gardazo", "onGetDeviceTestResult called")
    }

    /**
     * The certificate and signing callbacks from here to onReturnServerCertResult log only their
     * names; random values, signatures, certificates and CSRs never reach the log.
     */
    override fun onReturnSignatureAndCertificatesResult(
        random: String?,
        signature: String?,
        certificate: String?
    ) {
        Log.i("gardazo", "onReturnSignatureAndCertificatesResult called")
    }

    override fun onReturnStoreCertificatesResult(result: Boolean) {
        Log.i("gardazo", "onReturnStoreCertificatesResult called")
    }

    override fun onReturnDeviceSigningCertResult(signingCert: String?, random: String?) {
        Log.i("gardazo", "onReturnDeviceSigningCertResult called")
    }

    override fun onReturnDeviceCSRResult(csr: String?) {
        Log.i("gardazo", "onReturnDeviceCSRResult called")
    }

    override fun onReturnServerCertResult(serverCert: String?, random: String?) {
        Log.i("gardazo", "onReturnServerCertResult called")
    }

    override fun onReturnDisplayQRCodeResult(result: Boolean) {
        Log.i("gardazo", "onReturnDisplayQRCodeResult called")
    }

    override fun onReturnAnalyseDigEnvelop(envelopeInfo: String?) {
        Log.i("gardazo", "onReturnAnalyseDigEnvelop called")
    }

    override fun onRequestGenerateTransportKey(info: Hashtable<*, *>?) {
        Log.i("gardazo", "onRequestGenerateTransportKey called")
    }

    /**
     * The TR31 results, the token and the downloaded RSA key map are dropped without a log line.
     */
    override fun onRequestSendTR31KeyResult(result: Boolean) {}

    override fun onRetuenGetTR31Token(result: String?) {}

    override fun onReturnDownloadRsaPublicKey(map: HashMap<String, String>) {}

    /**
     * The public key string is not written out; only a debug line marks the call.
     */
    override fun onGetDevicePubKey(key: String?) {
        Log.d("gardazo", "onGetDevicePubKey called")
    }

    override fun onReturnupdateKeyByTR_31Result(result: Boolean, errorMsg: String?) {
        Log.i("gardazo", "onReturnupdateKeyByTR_31Result called")
    }

    /**
     * Neither the transaction result nor msg is logged, and both may be null.
     */
    override fun onRequestNFCBatchData(transactionResult: QPOSService.TransactionResult?, msg: String?) {
        Log.i("gardazo", "onRequestNFCBatchData called")
    }

    override fun onRequestDevice() {
        Log.d("gardazo", "onRequestDevice called")
    }

    /**
     * The check-value list is nullable and is not read.
     */
    override fun onGetKeyCheckValue(check_values: MutableList<String>?) {
        Log.d("gardazo", "onRequestDevice() called")
    }

    /**
     * The MPU and gas card callbacks write info-level lines only; card info and errorMsg are not
     * logged.
     */
    override fun onReturnMPUCardInfo(info: Hashtable<String, String>?) {
        Log.i("gardazo", "onReturnMPUCardInfo called")
    }

    override fun onReadGasCardResult(result: Boolean, errorMsg: String?) {
        Log.i("gardazo", "onReadGasCardResult called")
    }

    override fun onWriteGasCardResult(result: Boolean) {
        Log.i("gardazo", "onWriteGasCardResult called")
    }
}
