/*
 * Connects a Bluetooth card reader's service callbacks (QPOSService) to the app's
 * IBPReaderActionListener, covering connection, card reading, online authorisation and the final
 * result. Connecting follows a fixed chain: onRequestQposConnected asks for the reader id,
 * onQposIdResult records the serials and asks for reader info, and onQposInfoResult fills
 * readerInfo and reports the reader as connected. A sale starts in onRequestSetAmount.
 * onDoTradeResult then routes chip, swipe or contactless reads, and chip cards continue through
 * onRequestOnlineProcess, which authorises on a background coroutine and returns an EMV TLV reply
 * to the reader. One shared instance keeps txParams, wentOnline, readerState and requestedReset
 * across these callbacks, so getInstance must run before the reader starts calling back. The
 * listener is held weakly, so most paths handle it being gone by logging, cancelling or dropping
 * the event.
 */
package com.rentetor.bil_lib.domain

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import com.rentetor.bil_lib.R
import com.rentetor.bil_lib.controllers.RentetorSDK
import com.rentetor.bil_lib.core.interfaces.IBPReaderActionListener
import com.rentetor.bil_lib.core.interfaces.IreaderManager
import com.rentetor.bil_lib.core.interfaces.QPOSServiceListenerAdapter
import com.rentetor.bil_lib.domain.ReaderManagerBT.readerBt
import com.rentetor.bil_lib.models.entities.RequestSaleResult
import com.rentetor.bil_lib.models.entities.infoReader
import com.rentetor.bil_lib.models.transaction.EMVConstants
import com.rentetor.bil_lib.tlv.BerTlv
import com.gardazo.xpos.QPOSService
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Hashtable
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BPQPOSServiceListenerImpl : QPOSServiceListenerAdapter() {

    /**
     * Only ever reset to null, in clearBuffers, at the same time as the manager's result map.
     */
    private var emvICCExceptionData: String? = null
    /**
     * Set in onQposInfoResult from the reader's isKeyboard flag. It is passed to
     * onMagneticCardFound and onTrackDataFound, so those calls report the pinpad or QPOS type that
     * was actually detected.
     */
    private var readerType: Int = 0

    fun isConnected1(): Boolean = isConnected

    /**
     * Called at the start of every onDoTradeResult so that a result map left over from an earlier
     * trade cannot be reported with the new card.
     */
    private fun clearBuffers() {
        readerIreaderManager.cleanResultMap()
        emvICCExceptionData = null
    }

    /**
     * Must be assigned before onQposIdResult runs, which copies it into readerInfo. Reading an
     * unassigned lateinit property throws UninitializedPropertyAccessException, and the same
     * applies to macAddress, which is normally set through setMacAdress.
     */
    lateinit var fName: String
    lateinit var macAddress : String
    /**
     * Set from outside this class. onRequestNoQposDetected and onError compare it with
     * readerBt.STATE_CONNECTING and STATE_READING to decide whether a failure means a failed
     * connection or a broken transaction.
     */
    var readerState: Int = 0
    /**
     * While true, onError reports a failed firmware update (code 1) and skips the transaction
     * handling. onError and onUpdatePosFirmwareResult both clear it.
     */
    var updatingFW: Boolean = false
    /**
     * True once card data has been sent for authorisation: a swipe in onDoTradeResult, or a chip
     * in onRequestOnlineProcess. Once it is set, later failures are reported through
     * onTransactionFinished and not through onTransactionAborted. onRequestSetAmount and
     * resetTransaction clear it.
     */
    protected var wentOnline: Boolean = false
    /**
     * Filled in two steps: serials, Bluetooth address and firmware name in onQposIdResult, then
     * firmware version and battery in onQposInfoResult.
     */
    protected val readerInfo: MutableMap<String, Any?> = mutableMapOf()

    /**
     * Returns the live map, not a copy, and only while isConnected is true. onQposInfoResult sets
     * that flag after the handshake completes.
     */
    fun getConnectedReaderInfo(): MutableMap<String, Any?>? {
        return if (isConnected) {
            readerInfo
        } else {
            Log.w("ServiceListener", "No reader connected ")
            null
        }
    }
    /**
     * Held weakly, so a get() can return null after the listener has been collected. Each callback
     * reads it again instead of caching it.
     */
    protected lateinit var actionListener: WeakReference<IBPReaderActionListener>
    protected lateinit var qposService: QPOSService
    /**
     * Set by disconnectReader. When true, onRequestQposDisconnected leaves isConnected unchanged,
     * so the reader still counts as connected after a deliberate disconnect.
     */
    protected var disconnectNRetain: Boolean = false
    protected lateinit var readerIreaderManager: IreaderManager
    /**
     * Bound to the main looper once, when the shared instance is first created. Delayed card-read
     * and abort notifications are posted through it.
     */
    protected lateinit var handler: Handler

    companion object {

        private var sharedInstance: BPQPOSServiceListenerImpl? = null
        /**
         * The instance and its Handler are created only on the first call. Every call replaces the
         * manager, the service and the listener, so callbacks always go to the dependencies from
         * the most recent call.
         */
        fun getInstance(
            readerIreaderManager: IreaderManager,
            qposService: QPOSService,
            actionListener: WeakReference<IBPReaderActionListener>
        ): BPQPOSServiceListenerImpl {
            if (sharedInstance == null) {
                sharedInstance = BPQPOSServiceListenerImpl()
                sharedInstance?.handler = Handler(Looper.getMainLooper())
            }
            sharedInstance?.readerIreaderManager = readerIreaderManager
            sharedInstance?.qposService = qposService
            sharedInstance?.actionListener = actionListener
            return sharedInstance!!
        }
    }

    /**
     * Supplied by the caller with "price" and optionally "tip". Callbacks add readerModel, track2,
     * captureType and messageError, and the whole map is handed to onTransactionFinished.
     */
    var txParams: MutableMap<String, Any?> = mutableMapOf()
    protected var isConnected = false

    /**
     * Set just before onDoTradeResult calls resetQPOS, so that the DEVICE_RESET error the reset
     * produces is swallowed once in onError and not reported as a failure.
     */
    protected var requestedReset = false
    /**
     * First step of the connection handshake. The id arrives later in onQposIdResult.
     */
    override fun onRequestQposConnected() {
        qposService.getQposId()
    }

    fun setMacAdress(macAdress : String){
        macAddress = macAdress
    }
    /**
     * The connected flag is dropped only when the disconnect was not made with retain set to true.
     * The listener always hears about it as the QPOS reader type.
     */
    override fun onRequestQposDisconnected() {
        Log.i("gardazo", "onRequestQposDisconnected() called")
        if (!disconnectNRetain) {
            isConnected = false
        }
        // If the listener has gone, the event is only logged.
        val listener = actionListener.get()
        if (listener != null && actionListener != null){
            listener.onLogEvenListener("onRequestQposDisconnected")
            listener.onReaderDisconnected(readerBt.READER_TYPE_GARDAZO_QPOS_BT)
        }else{
            Log.e("QposDisconnected","se llamo al QposDisconnected")
        }
    }

    /**
     * Treats a lost reader by state. While connecting it reports a failed connection with code 0.
     * Otherwise it reports a finished transaction when authorisation already started (wentOnline),
     * because the host may have processed the sale, and an abort when it has not.
     */
    override fun onRequestNoQposDetected() {
        isConnected = false
        Log.i("connection", "onRequestNoQposDetected() called")
        val listener = actionListener.get()
        ReaderManagerBT.listenerConnectionQpos?.onLogMessage("onRequestNoQposDetected")
        if (listener != null) {
            when (readerState) {
                readerBt.STATE_CONNECTING -> {listener.onReaderFailConnection(readerBt.READER_TYPE_GARDAZO_QPOS_BT,0)}
                readerBt.STATE_READING -> {
                    if (wentOnline){
                        listener.onTransactionFinished(txParams.toMap() as MutableMap<String, Any?>,null)
                    }else{
                        listener.onTransactionAborted(ReaderManagerBT.context.getString(R.string.unable_communicate_with_terminal))
                    }
                }
                else -> {
                    if (wentOnline){
                        listener.onTransactionFinished(txParams, null)
                    }else{
                        listener.onTransactionAborted(ReaderManagerBT.context.getString(R.string.unable_communicate_with_terminal))
                    }
                }
            }
        } else {
            Log.d("ServiceListenerImpl", "Listener is null in onRequestNoQposDetected")
        }
    }

    /**
     * A null PIN cancels PIN entry on the reader. Any other value is sent as the PIN.
     */
    override fun onPINSupplied(pin: String?) {
        if (pin == null ) qposService.cancelPin() else qposService.sendPin(pin)
    }

    /**
     * Last step of the handshake. It stores firmware and battery data and marks the reader
     * connected. For example, a battery value of "85%" is stored as "85%" and as the integer 85
     * after the percent sign is stripped. An empty battery value is recorded as "100%" and 100.
     */
    override fun onQposInfoResult(posInfoData: Hashtable<String, String>) {
        val posInfo = posInfoData["firmwareVersion"]
        val battery = posInfoData["batteryPercentage"]
        readerInfo["firmware-version"] = posInfo
        if (!"".equals(battery)) {
            infoReader.batteryLevel = battery!!
            readerInfo["battery-level"] = battery
            infoReader.batteryLevelInt = Integer.valueOf(battery.replace("%", ""))
            readerInfo["battery-level-integer"] = Integer.valueOf(battery.replace("%", ""))
        } else {
            readerInfo["battery-level"] = "100%"
            readerInfo["battery-level-integer"] = 100
        }
        isConnected = true
        val listener = actionListener.get()
        // A missing isKeyboard entry turns into false through toBoolean, which selects the QPOS
        // type.
        readerType =
            if (posInfoData["isKeyboard"].toBoolean()) readerBt.READER_TYPE_GARDAZO_PINPAD_BT else readerBt.READER_TYPE_GARDAZO_QPOS_BT
        if (listener != null) {
            // The listener gets a copy made by toMap, so later changes to readerInfo do not show
            // up in what it received.
            listener.onReaderConnected(readerType, readerInfo.toMap())
        } else {
            Log.w("ServiceListenerImpl", "listener is null in onQposInfoResult")

        }
    }

    /**
     * Handles errors in priority order: first a firmware update in progress, then the reset this
     * class requested itself, and only after that a real connection or transaction failure.
     */
    override fun onError(error: QPOSService.Error) {
        Log.e("Rentetor","onError() from ListenerImpl was called()")
        if (updatingFW) {
            updatingFW = false
            val listener = actionListener.get()
            if (listener != null) {
                listener.onFirmwareUpdateFinished(1)
            } else {
                Log.w("ServiceListenerImpl", "listener is null in onError")
            }
        } else if (requestedReset && error == QPOSService.Error.DEVICE_RESET) {
            // The reset was requested by this listener, so the resulting error is ignored
            requestedReset = false
        } else {
            val listener = actionListener.get()
            if (listener != null) {
                // An error during connection is reported as a failed connection. In any other
                // state it ends the current transaction.
                if (readerState != readerBt.STATE_CONNECTING) {
                    val failureText =
                        ReaderManagerBT.context.getString(R.string.communication_problem_with_the_reader) + ", " + error
                    // A TIMEOUT means no card was presented, so the user sees the no-card message
                    // and not the generic communication problem.
                    val message = if (error == QPOSService.Error.TIMEOUT) {
                        ReaderManagerBT.context.getString(R.string.no_card_detected) + ", " + error
                    } else {
                        String.format(Locale.US, failureText, error.ordinal)
                    }

                    // After going online, the finish is reported only if readerState is still
                    // READING when the coroutine runs on Main, and it carries the manager's stored
                    // result map. Before going online, the failure is an abort with the message.
                    if (wentOnline) {
                        MainScope().launch(Dispatchers.Main){
                            if (readerState == readerBt.STATE_READING) {
                                listener.onTransactionFinished(txParams, readerIreaderManager.getResultMapTransaction())
                            }
                        }
                    } else {
                        MainScope().launch(Dispatchers.Main){
                            listener.onTransactionAborted(message)
                        }
                    }
                } else {
                    listener.onReaderFailConnection(readerBt.READER_TYPE_GARDAZO_QPOS_BT, 0)
                }
            } else {
                Log.w("ServiceListenerImpl", "listener is null in onError")
            }
        }
    }

    /**
     * Rebuilds readerInfo from scratch so that values from a previously connected reader do not
     * carry over. Both serials prefix the reader's posId: an id of 123 gives "QPOS123" and
     * "BPCKT123". It then requests device info, which arrives in onQposInfoResult.
     */
    override fun onQposIdResult(posIdData: Hashtable<String, String>) {
        val serial: String = "QPOS"+posIdData["posId"]
        var firmwareSerial: String = "BPCKT"+posIdData["posId"]
        readerInfo.clear()
        readerInfo["firmware-serial-number"] = firmwareSerial
        readerInfo["serial-number"] = serial
        readerInfo["btAddress"] = macAddress
        readerInfo["firmware-Name"] = fName
        Log.i("connection","readerInfo.serial-number = "+readerInfo["serial-number"])
        qposService.getQposInfo()
    }

    /**
     * The retain flag is stored before disconnectBT so that onRequestQposDisconnected, which the
     * disconnect triggers, already sees it.
     */
    fun disconnectReader(retain: Boolean) {
        disconnectNRetain = retain
        qposService.disconnectBT()
    }

    /**
     * Asks the listener for a PIN on a Default-dispatcher coroutine. If the listener is gone, PIN
     * entry is cancelled so the reader is not left waiting. The listener answers later through
     * onPINSupplied.
     */
    override fun onRequestSetPin() {
        Log.i("transaction Gardazo", "onRequestSetPin() called")
        MainScope().launch(Dispatchers.Default + RentetorSDK.coroutineExceptionHandler) {
            val listener = actionListener.get()
            if (listener != null) {
                listener.onPINRequested(readerBt.READER_TYPE_GARDAZO_QPOS_BT)
            } else {
                qposService.cancelPin()
            }

        }.start()
    }

    /**
     * The answer to onRequestSelectEmvApp. appIndex is the position in the list the listener
     * received.
     */
    fun onEmvAppSelected(appIndex: Int) {
        qposService.selectEmvApp(appIndex)
    }

    /**
     * The reader's candidate applications go to the listener, which picks one through
     * onEmvAppSelected. Without a listener, cancelPin is called.
     */
    override fun onRequestSelectEmvApp(arrayList: ArrayList<String>) {
        Log.d("list of multiaplication","Se llamo a onRequestSelectEmvApp")
        val listener = actionListener.get()
        if (listener != null) {
            listener.onEmvAppSelectionRequested(arrayList)
        }
        else {
            qposService.cancelPin()
        }
    }

    /**
     * Joins the swipe data with pipes in the order KSN, encrypted track 1, track 2 length,
     * encrypted track 2. For example, "K|T1|40|T2". A missing key shows up as the text "null"
     * because string concatenation turns null into "null".
     */
    fun createMSRPayload(mscResult: Hashtable<String, String>): String {
        val swipeCardInfo: String
        val track2Length = mscResult["track2Length"]
        val trackEncData = mscResult["encTrack2"]
        val encTrack1 = mscResult["encTrack1"]
        swipeCardInfo =
            mscResult["trackksn"]
                .toString() + "|" + encTrack1 + "|" + track2Length + "|" + trackEncData
        return swipeCardInfo
    }

    /**
     * This callback and the ones after it down to onQposTestResult only log that they were called.
     * They change no state and do not notify the listener.
     */
    override fun onQposKsnResult(ksnData: Hashtable<String, String>) {
        Log.d("gardazo","call onQposKsnResult")
    }

    override fun onQposIsCardExist(cardExists: Boolean) {
        Log.d("gardazo","call onQposIsCardExist")
    }

    override fun onRequestDeviceScanFinished() {
        Log.d("gardazo","call onRequestDeviceScanFinished")
    }

    override fun onQposGenerateSessionKeysResult(hashtable: Hashtable<String, String>) {
        Log.d("gardazo","call onQposGenerateSessionKeysResult")
    }

    override fun onQposDoSetRsaPublicKey(result: Boolean) {
        Log.d("gardazo","call onQposDoSetRsaPublicKey")
    }

    override fun onSearchMifareCardResult(hashtable: Hashtable<String, String>) {
        Log.d("gardazo","call onSearchMifareCardResult")
    }

    override fun onBatchReadMifareCardResult(result: String?, data: Hashtable<String?, MutableList<String?>?>?) {
        Log.d("gardazo","call onBatchReadMifareCardResult")
    }

    override fun onBatchWriteMifareCardResult(result: String?, data: Hashtable<String?, MutableList<String?>?>?) {
        Log.d("gardazo","call onBatchWriteMifareCardResult")
    }

    override fun onSetCustomLogoDisplay(result: Boolean) {
        Log.d("ServiceListenerImpl","call onSetCustomLogoDisplay")
    }

    override fun onReturnPosFirmwareUpdateProgressResult(progress: Int) {
        Log.d("ServiceListenerImpl","call onReturnPosFirmwareUpdateProgressResult")
    }

    override fun onReturnPowerOnCardResult(result: Boolean, data: String?) {
        Log.d("ServiceListenerImpl","call onReturnPowerOnCardResult")

    }

    override fun onReturnPowerOffCardResult(result: Boolean, data: String?) {
        Log.d("ServiceListenerImpl","call onReturnPowerOffCardResult")

    }

    override fun onReturnSearchCardResult(result: Boolean, data: String?) {
        Log.d("ServiceListenerImpl","call onReturnSearchCardResult")
    }

    override fun onReturnReadCardResult(result: Boolean, data: String?) {
        Log.d("ServiceListenerImpl","call onReturnSearchCardResultonSetCustomLogoDisplay")
    }

    override fun onReturnCheckCardResult(result: Boolean, data: String?) {
        Log.d("ServiceListenerImpl","call onReturnCheckCardResult")
    }

    override fun onGetDeviceTestResult(result: Boolean) {
        Log.d("ServiceListenerImpl","call onGetDeviceTestResult")
    }

    override fun onReturnSyncVersionInfo(
        firmwareStatus: QPOSService.FirmwareStatus?,
        imgLength: String?,
        qposStatus: QPOSService.QposStatus?
    ) {
        Log.d("ServiceListenerImpl","call onReturnSyncVersionInfo")
    }

    override fun onReturnSpLogResult(response: String?) {
        Log.d("ServiceListenerImpl","call onReturnSpLogResult")
    }

    override fun onD20StatusResult(status: String?) {
        Log.d("ServiceListenerImpl","call onD20StatusResult")
    }

    override fun onQposTestResult(result: Hashtable<String, String>?) {
        Log.d("ServiceListenerImpl","call onQposTestResult")
    }


    override fun onReturnPowerOnFelicaResult(statusCode: QPOSService.FelicaStatusCode?) {
        TODO("Not yet implemented")
    }

    override fun onReturnPowerOffFelicaResult(statusCode: QPOSService.FelicaStatusCode?) {
        TODO("Not yet implemented")
    }

    override fun onReturnSendApduFelicaResult(
        statusCode: QPOSService.FelicaStatusCode?,
        data: String?,
        ullSN: String?
    ) {
        TODO("Not yet implemented")
    }

    override fun onReturnDoInputCustomStr(statusCode: Boolean, customType: String?, value: String?) {
        TODO("Not yet implemented")
    }

    override fun onReturnMPUCardInfo(mpu: Hashtable<String, String>?) {
        TODO("Not yet implemented")
    }

    override fun onReadGasCardResult(result: Boolean, balance: String?) {
        TODO("Not yet implemented")
    }

    override fun onWriteGasCardResult(result: Boolean) {
        TODO("Not yet implemented")
    }

    override fun onEncryptData(encryptedData: Hashtable<String, String>?) {
        TODO("Not yet implemented")
    }

    override fun onReturnPlayBuzzerByTypeResult(isSuccess: Boolean) {
        TODO("Not yet implemented")
    }

    override fun onReturnOperateLEDByTypeResult(isSuccess: Boolean) {
        TODO("Not yet implemented")
    }

    override fun onSetPosBluConfig(result: Boolean) {
        TODO("Not yet implemented")
    }

    override fun onRequestNFCBatchData(transactionResult: QPOSService.TransactionResult?, tlv: String?) {
        TODO("Not yet implemented")
    }

    override fun onReturnupdateKeyByTR_31Result(result: Boolean, key: String?) {
        TODO("Not yet implemented")
    }

    override fun onRequestGenerateTransportKey(result: Hashtable<*, *>?) {
        TODO("Not yet implemented")
    }

    override fun onReturnAnalyseDigEnvelop(result: String?) {
        TODO("Not yet implemented")
    }

    override fun onReturnDisplayQRCodeResult(isSuccess: Boolean) {
        TODO("Not yet implemented")
    }

    override fun onReturnDeviceCSRResult(data: String?) {
        TODO("Not yet implemented")
    }

    override fun onReturnStoreCertificatesResult(isSuccess: Boolean) {
        TODO("Not yet implemented")
    }

    override fun onReturnSignatureAndCertificatesResult(
        signature: String?,
        subCert: String?,
        cert: String?
    ) {
        TODO("Not yet implemented")
    }

    override fun onReturnDeviceSigningCertResult(data: String?, cert: String?) {
        TODO("Not yet implemented")
    }

    override fun onReturnServerCertResult(subCert: String?, cert: String?) {
        TODO("Not yet implemented")
    }

    override fun onQposSetLEDColorResult(isSuccess: Boolean) {
        TODO("Not yet implemented")
    }

    override fun onQposGetLEDColorResult(color: String?) {
        TODO("Not yet implemented")
    }

    fun onGet8583Message(set8583Result: Boolean, msg: String?) {
        Log.d("gardazo","call onGet8583Message")
    }

    fun onMPPESLMessageResult(result: String?) {
        Log.d("gardazo","call onMPPESLMessageResult")
    }

    /**
     * Forwarded as it arrives. It is dropped if the listener is gone.
     */
    override fun onReturnCustomConfigResult(isSuccess: Boolean, result: String) {
        val listener = actionListener.get()
        if (listener != null){
            listener.onReturnCustomConfigResult(isSuccess,result)
        }
    }

    /**
     * Maps the update result to a code for the listener: 0 for UPDATE_SUCCESS, 1 for any other
     * result. Clearing updatingFW first means later errors are treated as normal errors again.
     */
    override fun onUpdatePosFirmwareResult(updateInformationResult: QPOSService.UpdateInformationResult) {
        Log.i("connection", "onRequestNoQposDetectedUnbond() called " + updateInformationResult)
        updatingFW = false
        val listener = actionListener.get()
        if (listener != null) {
            when (updateInformationResult) {
                QPOSService.UpdateInformationResult.UPDATE_SUCCESS -> {
                    listener.onFirmwareUpdateFinished(0)
                }
                QPOSService.UpdateInformationResult.UPDATE_FAIL -> {
                    listener.onFirmwareUpdateFinished(1)
                }
                else -> {
                    listener.onFirmwareUpdateFinished(1)
                }
            }
        } else {
            Log.w("ServiceListenerImpl", "listener is null in onUpdatePosFirmwareResult")
        }
    }

    /**
     * Sends the phone's local time as 14 digits, year through second, using the pattern below.
     */
    override fun onRequestTime() {
        Log.d("transaction","onRequestTime called")
        val terminalTime: String = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(
            Calendar.getInstance().time
        )
       qposService.sendTime(terminalTime)

    }

    override fun onRequestDisplay(display: QPOSService.Display) {
        Log.i("transaction", "onRequestDisplay called with display " + display)
    }

    /**
     * Computes the amount in minor units as (price + tip) × 100, rounded to whole units with
     * ROUND_HALF_DOWN. For example, price 12.5 and tip 2 give "1450", and price 10.005 with no tip
     * gives 1000.5, which rounds down to "1000". A missing tip is detected by its toString being
     * "null".
     */
    override fun onRequestSetAmount() {
        Log.d("Rentetor", "amount: " + txParams["price"])
        Log.d("Rentetor", "tip: " + txParams["tip"])
        var transAmount: BigDecimal
        if (txParams["tip"].toString() == "null") {
            transAmount = BigDecimal(txParams["price"].toString())
        } else {
            transAmount = BigDecimal(txParams["price"].toString())
            transAmount = transAmount.add(BigDecimal(txParams["tip"].toString()))
        }
        val amount = transAmount.multiply(BigDecimal("100.00")).setScale(0, BigDecimal.ROUND_HALF_DOWN).toString()
        // Clearing wentOnline here starts each sale in the offline state, so failures are treated
        // as aborts until authorisation begins.
        wentOnline = false
        val listener = actionListener.get()
        listener?.onLogEvenListener("Se llamo a SetAmount para que el lector muestre el monto a cobrar")
        // If setAmount throws, the exception is only logged. It does not reach the listener.
        try {
            qposService.setAmount(amount,"","484",QPOSService.TransactionType.GOODS)

        }catch (e : Exception){
            Log.e("transaction","error al hacer un setAmount: "+e)
        }
        Log.d("transaction", txParams.toString())
    }

    override fun onRequestNoQposDetectedUnbond() {
        Log.i("gardazo", "onRequestNoQposDetectedUnbond() called")
    }

    override fun onReturnRSAResult(result: String?) {
        Log.i("gardazo", "onReturnRSAResult() called")
    }

    override fun onReturnUpdateEMVResult(result: Boolean) {
        Log.i("gardazo", "onReturnUpdateEMVResult() called")
    }

    override fun onReturnGetQuickEmvResult(result: Boolean) {
        Log.i("gardazo", "onReturnGetQuickEmvResult() called")
    }

    override fun onReturnGetEMVListResult(emvList: String?) {
        Log.i("gardazo", "onReturnGetEMVListResult() called")
    }

    override fun onReturnUpdateEMVRIDResult(result: Boolean) {
        Log.i("gardazo", "onReturnUpdateEMVRIDResult() called")
    }

    override fun onDeviceFound(bluetoothDevice: BluetoothDevice?) {
        Log.i("gardazo", "onDeviceFound() called")
    }

    override fun onReturnBatchSendAPDUResult(resultApduDataList: LinkedHashMap<Int, String>?) {
        Log.i("gardazo", "onReturnBatchSendAPDUResult() called")
    }

    override fun onBluetoothBonding() {
        Log.i("gardazo", "onBluetoothBonding() called")
    }

    override fun onBluetoothBonded() {
        Log.i("gardazo", "onBluetoothBonded() called")
    }

    override fun onSetBuzzerTimeResult(b: Boolean) {
        Log.i("gardazo", "onSetBuzzerTimeResult() called with: b = [%b]$b")
    }

    override fun onSetBuzzerStatusResult(b: Boolean) {
        Log.i("gardazo", "onSetBuzzerStatusResult() called with: b = [%b]$b")
    }

    override fun onGetBuzzerStatusResult(s: String?) {
        Log.i("gardazo", "onGetBuzzerStatusResult called with: b = [%b]$s")
    }

    override fun onRequestDevice() {
        Log.d("gardazo", " called")
    }

    override fun onGetKeyCheckValue(keyCheckValue: MutableList<String>?) {
        Log.d("gardazo", "onRequestDevice() called")
    }

    override fun onGetDevicePubKey(devicePubKey: String?) {
        Log.d("gardazo", "onGetDevicePubKey called")
    }

    override fun onTradeCancelled() {
        Log.d("gardazo", "onTradeCancelled called")
    }

    override fun onReturnSetAESResult(isResultSuccess: Boolean, data: String?) {
        Log.d("gardazo", "onReturnSetAESResult called")
    }

    override fun onReturnAESTransmissonKeyResult(isResultSuccess: Boolean, data: String?) {
        Log.d("gardazo", "onReturnAESTransmissonKeyResult called")
    }

    override fun onReturnSignature(isResultSuccess: Boolean, data: String?) {
        Log.d("gardazo", "onReturnSignature called")
    }

    override fun onReturnConverEncryptedBlockFormat(data: String?) {
        Log.d("gardazo", "onReturnConverEncryptedBlockFormat called")
    }

    override fun onQposIsCardExistInOnlineProcess(cardExists: Boolean) {
        Log.d("gardazo", "onQposIsCardExistInOnlineProcess called")
    }

    /**
     * Central dispatch after a card is presented. Chip cards continue in the EMV flow. Swipes are
     * held for the listener or sent to the Amex 4DBC request. Contactless reads are authorised
     * right here. Every other result becomes an error message that resets the reader.
     */
    override fun onDoTradeResult(doTradeResult: QPOSService.DoTradeResult, resultT: Hashtable<String, String>?) {
        Log.d("transaction","onDoTradeResult called")
        clearBuffers()
        var errorMessage: String? = null
        // The reader model is recorded in txParams for every trade result, including failures.
        txParams["readerModel"] = "QPOS"
        // The onCardRead notification runs 500 ms later on the main handler. captureType is
        // "EMVF", "NFC" or "MCR", and it is empty for any other result, which still triggers the
        // notification.
        handler.postDelayed(Runnable {
            if (actionListener.get() != null) {
                var captureType = ""
                when (doTradeResult) {
                    QPOSService.DoTradeResult.ICC -> captureType = "EMVF"
                    QPOSService.DoTradeResult.NFC_ONLINE -> captureType = "NFC"
                    QPOSService.DoTradeResult.MCR -> captureType = "MCR"
                    else -> {}
                }
                actionListener.get()?.onCardRead(
                        readerBt.READER_TYPE_GARDAZO_QPOS_BT,
                        captureType,
                        ""
                )
            }
        }, 500)

        // Chip reads are forced online. The reader then calls onRequestOnlineProcess with the
        // card's TLV data.
        if (doTradeResult === QPOSService.DoTradeResult.ICC) {
            qposService.doEmvApp(QPOSService.EmvOption.START_WITH_FORCE_ONLINE)
        } else if (doTradeResult === QPOSService.DoTradeResult.MCR) {
            // A swipe counts as online as soon as it is read, so later failures are reported as
            // finished and not aborted.
            wentOnline = true
            val maskedPan = resultT?.get("maskedPAN")
            val trackTxData = createMSRPayload(resultT as Hashtable<String, String>)
            // Matches masked PANs that start with 34 or 37. For example, "371234******1234"
            // matches and "411111******1111" does not.
            val maskPanPattern = "3[47].*".toRegex()

            // American Express cards need the 4DBC before the transaction goes on
            if (maskPanPattern.matches(maskedPan!!)) {
                actionListener.get()?.onAmex4DBCRequest(readerBt.READER_TYPE_GARDAZO_QPOS_BT, trackTxData)
            } else {
                // Kept so that tryProcessTransaction can send the swipe data once the listener is
                // ready to process it.
                dataHolder = MagneticTrxDataHolder(trackTxData, maskedPan)
                MainScope().launch(Dispatchers.Default) {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE)
                    actionListener.get()!!.onMagneticCardFound(readerType)
                }.start()
            }
        } else if (doTradeResult == QPOSService.DoTradeResult.NFC_ONLINE) {
            // For contactless, the "tlv" entry of the batch data becomes track2, and authorisation
            // runs through the listener's doTransaction on a background coroutine.
            if (qposService.getNFCBatchData() != null) {
                val tlvData: String? = qposService.getNFCBatchData()["tlv"] as String?
                txParams["track2"] = tlvData
                txParams["captureType"] = "nfc"
                MainScope().launch(Dispatchers.Default) {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE)
                    // The result object and its map are stored on the listener, then read back
                    // from it on the main thread. The decisions below therefore use whatever the
                    // listener returns.
                    val resultData = actionListener.get()?.doTransaction()
                    actionListener.get()?.setObjectTransaction(resultData)
                    val resultMap = resultData?.toMap()
                    actionListener.get()?.setResultMapTransaction(resultMap)
                    val listener = actionListener.get()
                    withContext(Dispatchers.Main) {
                        if (listener != null) {
                            val resultMap: MutableMap<String, Any?>? = listener.getResultMapTransaction()
                            // An empty result map is treated as a network error so that the checks
                            // below have a status to work with.
                            if (resultMap != null && resultMap.isEmpty()) resultMap["status"] = EMVConstants.RENTETOR_STATUS_NETWORK_ERROR
                            val resultObject: RequestSaleResult? = listener.getObjectTransaction()
                            if (resultMap != null) {
                                // A contactless result that carries maskedNUI ends as a finished
                                // transaction, and none of the checks below run.
                                if (resultMap["type"] == "nfc" && resultMap["maskedNUI"] != null) {
                                    listener.onTransactionFinished(txParams, resultMap)
                                    return@withContext
                                }
                                // A network-error status in the result object gets a fixed
                                // connectivity message. Any other status is shown through
                                // problem_with_transaction.
                                if (resultObject != null && resultObject.status == EMVConstants.RENTETOR_STATUS_NETWORK_ERROR.toString()) {
                                    val errorToShow = "Ocurrió un problema de conectividad durante tu transacción. Por favor, revisa tu historial"
                                    listener.onTransactionAborted(errorToShow)
                                    return@withContext
                                }
                                listener.onTransactionAborted(ReaderManagerBT.context.getString(R.string.problem_with_transaction, resultObject?.status))
                            } else {
                                // When there is no result map but there is a result object, the
                                // card brand is normalised, for example "MC DEBIT" becomes
                                // "MASTERCARD" and "AXP" becomes "AMEX". The sale data are then
                                // joined with semicolons after a TRANSMIT_DATA prefix and passed
                                // to onTrackDataFound.
                                if (resultObject != null) {
                                    val custID = "" + resultObject.customerID
                                    var type = resultObject.cardType
                                    type = type.replace("MC", "MASTERCARD")
                                    type = type.replace("VISA", "VISA")
                                    type = type.replace("AXP", "AMEX")
                                    if (type.contains("AMEX")) {
                                        type = "AMEX"
                                    } else if (type.contains("MASTERCARD")) {
                                        type = "MASTERCARD"
                                    } else if (type.contains("VISA")) {
                                        type = "VISA"
                                    }
                                    val toSendAmex = "TRANSMIT_DATA;" +
                                            custID + ";" + type   + ";" + resultObject.authorizationCode + ";" + resultObject.finalTransDate +
                                            ";" + resultObject.uuid + ";" + resultObject.zip + ";" + resultObject.primaryNum +
                                            ";" + resultObject.phoneNumber + ";" + resultObject.firstName + ";" + resultObject.lastName
                                    listener.onTrackDataFound(readerType, toSendAmex)
                                } else {
                                    // With neither a map nor an object, the purchase is reported
                                    // as declined.
                                    listener.onTransactionAborted(ReaderManagerBT.context.getString(R.string.purchase_declined))
                                }
                            }
                        }
                    }
                }.start()
            } else {
                // Contactless batch data was not available, so the NFC read is treated as failed.
                errorMessage = ReaderManagerBT.context.getString(R.string.error_nfc)
            }
        } else if (doTradeResult == QPOSService.DoTradeResult.NFC_OFFLINE) {
            errorMessage = ReaderManagerBT.context.getString(R.string.error_nfc)
        } else if (doTradeResult == QPOSService.DoTradeResult.NFC_DECLINED) {
            errorMessage = ReaderManagerBT.context.getString(R.string.declined_nfc)
        } else if (doTradeResult == QPOSService.DoTradeResult.NOT_ICC) {
            errorMessage = ReaderManagerBT.context.getString(R.string.slot_not_read_card)
        } else if (doTradeResult === QPOSService.DoTradeResult.NONE) {
            errorMessage = ReaderManagerBT.context.getString(R.string.card_reading_error)
        } else if (doTradeResult == QPOSService.DoTradeResult.NO_RESPONSE) {
            errorMessage = ReaderManagerBT.context.getString(R.string.problem_reader_comunication)
        } else if (doTradeResult == QPOSService.DoTradeResult.BAD_SWIPE) {
            errorMessage = ReaderManagerBT.context.getString(R.string.card_reading_error)
        }
        // For failed reads, the reader is reset with requestedReset set first so onError ignores
        // the DEVICE_RESET. The abort message reaches the listener 1000 ms later on the main
        // handler.
        if (errorMessage != null && doTradeResult !== QPOSService.DoTradeResult.MCR && doTradeResult !== QPOSService.DoTradeResult.ICC) {
            requestedReset = true
            Log.e("Rentetor", "Se llama al qposService.resetQPOS() desde onDoTradeResult")
            qposService.resetQPOS()
            val finalErrorMessage = errorMessage
            handler.postDelayed({
                val listener = actionListener.get()
                listener?.onTransactionAborted(finalErrorMessage)
            }, 1000)
        }
    }

    /**
     * The reader asks the app to authorise a chip card. The TLV becomes track2 with captureType
     * "EMVF". Authorisation runs off the main thread, and the reply goes back through
     * sendOnlineProcessResult, after which the reader calls onRequestTransactionResult.
     */
    override fun onRequestOnlineProcess(tlv: String) {
        Log.i("transaction", "onRequestOnlineProcess() called")
        wentOnline = true
        txParams["track2"] = tlv
        txParams["captureType"] = "EMVF"

        MainScope().launch(Dispatchers.Default) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE)
            val resultData = actionListener.get()?.doTransaction()
            actionListener.get()?.setObjectTransaction(resultData)
            val resultMap = resultData?.toMap()
            actionListener.get()?.setResultMapTransaction(resultMap)

            // The status comes from the result map's "status" entry. A network-error status also
            // gets a connectivity statusInfo for the user. A null or empty map gives
            // PROCESS_ERROR, which buildResultTLV turns into EMV_OL_FAILED.
            val status: Int? = if (resultMap != null && resultMap.isNotEmpty()) {
                resultMap["status"]
                    .toString()
                    .let {
                        if (it.toInt() == EMVConstants.RENTETOR_STATUS_NETWORK_ERROR) {
                            resultMap["statusInfo"] = "Ocurrió un problema de conectividad durante tu transacción. Por favor, revisa tu historial"
                        }
                        it.toInt()
                    }
            } else EMVConstants.RENTETOR_STATUS_PROCESS_ERROR

            val emvResultData = buildResultTLV(resultMap, status!!)
            qposService.sendOnlineProcessResult(emvResultData)
        }.start()
    }

    /**
     * Maps the internal status to an EMV online result code: REJECTED to AAC, SUCCESS to TC,
     * NETWORK_ERROR to INVALID, and anything else to FAILED. It encodes that code under tag 8A.
     * With no authorisation map, 8A is the only tag in the reply.
     */
    private fun buildResultTLV(authResult: Map<String, Any?>?, statusInt: Int): String {
        val tlv = StringBuilder()

        val olCode = when(statusInt) {
            EMVConstants.RENTETOR_STATUS_REJECTED -> EMVConstants.EMV_OL_SUCCESS_AAC
            EMVConstants.RENTETOR_STATUS_SUCCESS -> EMVConstants.EMV_OL_SUCCESS_TC
            EMVConstants.RENTETOR_STATUS_NETWORK_ERROR -> EMVConstants.EMV_OL_INVALID
            else -> EMVConstants.EMV_OL_FAILED
        }

        // EMV tags: 0x8A authorisation response code, 0x91 issuer authentication data, 0x89 authorisation code
        if(authResult == null) {
            tlv.append(HexUtil.byteArrayToHexString(BerTlv(0x8A, HexUtil.hexStringToByteArray(olCode)).toByteArray()))
            return tlv.toString()
        }

        val errorResponse = authResult["emvResponseCode"] as String?
        if (olCode != null && olCode.length == EMVConstants.EMV_RESPONSE_CODE_HEX_LENGTH) {
            tlv.append(HexUtil.byteArrayToHexString(BerTlv(0x8A, HexUtil.hexStringToByteArray(olCode)).toByteArray()))
        } else {
            tlv.append(HexUtil.byteArrayToHexString(BerTlv(0x8A, HexUtil.hexStringToByteArray(olCode)).toByteArray()))
        }

        // Issuer authentication data is added only when the ARPC has the expected hex length and
        // issuer response info is present. The value is the ARPC, the response code and the issuer
        // info, joined in that order.
        val arpc = authResult["emvArpc"] as String?
        val issuerResponse = authResult["emvResponseInfo"] as String?
        if (arpc != null && arpc.length == EMVConstants.ARPC_HEX_LENGTH && issuerResponse != null) {
            val rc = authResult["emvResponseCode"].toString()
            tlv.append(HexUtil.byteArrayToHexString(BerTlv(0x91, HexUtil.hexStringToByteArray(arpc + rc + issuerResponse)).toByteArray()))
        }

        // Issuer info that starts with a script tag (71 or 72) is appended as raw TLV. Otherwise,
        // info of exactly the issuer response length is wrapped under tag 89.
        if(issuerResponse != null && (issuerResponse.startsWith(EMVConstants.EMV_ISS_SCRIPT_72) || issuerResponse.startsWith(EMVConstants.EMV_ISS_SCRIPT_71))){
            tlv.append(issuerResponse)
        } else {
            if (issuerResponse != null && issuerResponse.length == EMVConstants.ISSUER_RESPONSE_HEX_LENGTH) {
                tlv.append(HexUtil.byteArrayToHexString(BerTlv(0x89, HexUtil.hexStringToByteArray(issuerResponse)).toByteArray()))
            }
        }

        // Issuer script data that is already TLV-encoded is appended unchanged after the other
        // tags.
        val issScriptData = authResult["emvIssScriptsData"] as String?
        if(!issScriptData.isNullOrEmpty()) {
            tlv.append(issScriptData)
        }

        return tlv.toString()
    }

    /**
     * Clears the online flag so the next failure is treated as an abort, as if the transaction had
     * never gone online.
     */
    override fun resetTransaction() {
        wentOnline = false
    }

    /**
     * Final EMV outcome. If authorisation ran, the outcome text is stored in
     * txParams["messageError"] and the transaction is finished on the main thread with the stored
     * result map. Otherwise a CANCEL cancels PIN entry and aborts with the cancelled message, and
     * any other result aborts with its ordinal and outcome text.
     */
    override fun onRequestTransactionResult(transactionResult: QPOSService.TransactionResult) {
        Log.i("transaction", "onRequestTransactionResult() called with: transactionResult " + transactionResult)
        if (wentOnline) {
            val t = Thread {
                handler.post(Runnable {
                    val listener: IBPReaderActionListener? = actionListener.get()
                    MainScope().launch(Dispatchers.Main) {
                        val messageError = getTransactionResultMessage(transactionResult)
                        txParams["messageError"] = messageError
                        if (listener != null) listener.onTransactionFinished(txParams, listener.getResultMapTransaction())
                    }
                })
            }
            t.start()
        } else {
            if (transactionResult == QPOSService.TransactionResult.CANCEL) {
                ReaderManagerBT.qposService.cancelPin()
                Log.e("transaction", "Entro al caso de cancel")
                val listener: IBPReaderActionListener? = actionListener.get()
                listener?.onTransactionAborted(ReaderManagerBT.context.getString(R.string.transaccion_cancelada))
            } else {
                Log.e("transaction", "Entro al else de onRequestTransactionResult()")
                val messageError = getTransactionResultMessage(transactionResult)
                val listener = actionListener.get()
                listener?.onTransactionAborted(ReaderManagerBT.context.getString(R.string.problem_with_transaction, transactionResult.ordinal) + " (" + messageError + ")")
            }
        }
    }

    /**
     * Turns a transaction result into user-facing text. NOT_ICC and INVALID_ICC_DATA keep the
     * default chip-data text. Any result not listed returns an empty string and logs that it is
     * not mapped.
     */
    fun getTransactionResultMessage(transactionResult: QPOSService.TransactionResult): String {
        var message = "Informacion no valida en la lectura del chip"
        when (transactionResult) {
            QPOSService.TransactionResult.APPROVED -> message = "Transacción aprobada"
            QPOSService.TransactionResult.TERMINATED -> message = "La transacción se terminó"
            QPOSService.TransactionResult.DECLINED -> message = "Declinada"
            QPOSService.TransactionResult.CANCEL -> message = "Transacción cancelada"
            QPOSService.TransactionResult.CAPK_FAIL -> message = "El CAPK falló"
            QPOSService.TransactionResult.NOT_ICC, QPOSService.TransactionResult.INVALID_ICC_DATA -> {
            }
            QPOSService.TransactionResult.SELECT_APP_FAIL -> message = "La selección de la aplicación falló"
            QPOSService.TransactionResult.DEVICE_ERROR -> message = "Error del dispositivo"
            QPOSService.TransactionResult.CARD_NOT_SUPPORTED -> message = "Tarjeta no soportada"
            QPOSService.TransactionResult.MISSING_MANDATORY_DATA -> message = "No se mando la información completa"
            QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS -> message = "La tarjeta esta bloqueada o no es una EMV app"
            QPOSService.TransactionResult.FALLBACK -> message = "Fallback"
            QPOSService.TransactionResult.NFC_TERMINATED -> message = "Termino la transacción NFC"
            QPOSService.TransactionResult.TRADE_LOG_FULL -> message = "Registro comercial completo"
            QPOSService.TransactionResult.TRANSACTION_NOT_ALLOWED_AMOUNT_EXCEED -> message = "Transacción no permitida, monto excedido"
            QPOSService.TransactionResult.TRANS_TOKEN_INVALID -> message = "Token de transacción no válido"
            QPOSService.TransactionResult.CARD_BLOCKED -> message = "Tarjeta bloqueada"
            QPOSService.TransactionResult.APP_BLOCKED -> message = "AID Bloqueado"
            QPOSService.TransactionResult.MULTIPLE_CARDS -> message = "Tarjetas múltiples"
            else -> {
                message = ""
                Log.e("MessageTransactionResult", "No esta mapeado este error")
            }
        }
        return message
    }

    /**
     * These Mifare callbacks, down to writeMifareULData, only log and change no state.
     */
    override fun onFinishMifareCardResult(finished: Boolean) {
        Log.d("ServiceListenerImpl", "onFinishMifareCardResult called")
    }

    override fun onVerifyMifareCardResult(verified: Boolean) {
        Log.d("ServiceListenerImpl", "onVerifyMifareCardResult called")
    }

    override fun onReadMifareCardResult(hashtable: Hashtable<String, String>) {
        Log.d("ServiceListenerImpl", "onReadMifareCardResult called")
    }

    override fun onWriteMifareCardResult(written: Boolean) {
        Log.d("ServiceListenerImpl", "onWriteMifareCardResult called")
    }

    override fun onOperateMifareCardResult(hashtable: Hashtable<String, String>) {
        Log.d("ServiceListenerImpl", "onOperateMifareCardResult called")
    }

    override fun getMifareCardVersion(hashtable: Hashtable<String, String>) {
        Log.d("ServiceListenerImpl", " called")
    }

    override fun getMifareReadData(hashtable: Hashtable<String, String>) {
        Log.d("ServiceListenerImpl", "getMifareCardVersion called")
    }

    override fun getMifareFastReadData(hashtable: Hashtable<String, String>) {
        Log.d("ServiceListenerImpl", "getMifareFastReadData called")
    }

    override fun writeMifareULData(data: String) {
        Log.d("ServiceListenerImpl", "writeMifareULData called")
    }

    override fun onRequestWaitingUser() {
    }

    /**
     * Assigned only on the non-Amex swipe path of onDoTradeResult. Until then,
     * tryProcessTransaction throws.
     */
    private lateinit var dataHolder: MagneticTrxDataHolder
    /**
     * track2 holds the full pipe-joined payload from createMSRPayload, not only track 2 data.
     */
    private data class MagneticTrxDataHolder(val track2: String, val maskedPan: String)
    private fun showErrorMagneticCard() {
        MainScope().launch(Dispatchers.Default) {
            val listener = actionListener.get()
            listener?.onTransactionAborted(ReaderManagerBT.context.getString(R.string.magnetic_card_last_digits_error))
        }
    }
    /**
     * Starts processing of the stored swipe. It is meant to be called after onMagneticCardFound
     * has told the listener a swipe is waiting.
     */
    fun tryProcessTransaction() {
        // Fails fast when no magnetic card data has been captured yet
        if (!::dataHolder.isInitialized) {
            throw UninitializedPropertyAccessException("lateinit property dataHolder has not been initialized")
        }


            processTransactionMagneticCard()

    }

    /**
     * Sends the stored swipe payload to the listener's handleIPCMSC on a background coroutine,
     * with null as the second argument. The listener is required to be present here, because the
     * !! throws if it has gone.
     */
    private fun processTransactionMagneticCard() {
        MainScope().launch(Dispatchers.Default){
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE)
            val listener = actionListener.get()!!
            listener.handleIPCMSC(dataHolder.track2,null)
        }.start()
    }


}
