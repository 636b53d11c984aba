/*
 * Runs card-present sales from one shared singleton over two kinds of reader: a Bluetooth QPOS
 * reader, through QPOSService and qposListener, or the embedded Sunmi reader, through SunmiHal. A
 * caller first connects with connectSpecificReader, then calls startTransaction, which sets up
 * listenerTransaction and transactionManager, and then tryTransaction. Reader callbacks then come
 * back through the IBPReaderActionListener methods, such as onMSIDefined, onCardRead, handleIPCMSC
 * and onTransactionFinished. Sale data collects in trnsactionMap and server answers in resultMap,
 * both held in this single object. Outcomes reach the client through listenerTransaction, mostly
 * posted to the main thread, and sales whose outcome is unknown are settled by polling the echo
 * endpoint.
 */
package com.rentetor.bil_lib.domain

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.rentetor.bil_lib.R
import com.rentetor.bil_lib.controllers.RentetorSDK
import com.rentetor.bil_lib.core.CryptoUtils
import com.rentetor.bil_lib.core.ReaderConnectionResult
import com.rentetor.bil_lib.core.ReaderDisconnectionResult
import com.rentetor.bil_lib.core.interfaces.EventListenerConnection
import com.rentetor.bil_lib.core.interfaces.EventListenerTransaction
import com.rentetor.bil_lib.core.interfaces.IBPReaderActionListener
import com.rentetor.bil_lib.core.interfaces.IreaderManager
import com.rentetor.bil_lib.core.interfaces.ReaderTransactionResult
import com.rentetor.bil_lib.core.joinList
import com.rentetor.bil_lib.domain.transaction.BaseTransactionManager
import com.rentetor.bil_lib.domain.transaction.SunmiHal
import com.rentetor.bil_lib.domain.transaction.TransactionManager
import com.rentetor.bil_lib.emv.EMVUtils
import com.rentetor.bil_lib.minerva.PINUtils
import com.rentetor.bil_lib.models.RentetorDao
import com.rentetor.bil_lib.models.Constants
import com.rentetor.bil_lib.models.PagosUtils
import com.rentetor.bil_lib.models.UtilsSdk
import com.rentetor.bil_lib.models.entities.ContextData
import com.rentetor.bil_lib.models.entities.DataReader
import com.rentetor.bil_lib.models.entities.DataSuccessfulTransaction
import com.rentetor.bil_lib.models.entities.RequestSaleParams
import com.rentetor.bil_lib.models.entities.RequestSaleParamsWithMSI
import com.rentetor.bil_lib.models.entities.RequestSaleResult
import com.rentetor.bil_lib.models.entities.TransactionData
import com.rentetor.bil_lib.models.entities.infoReader
import com.rentetor.bil_lib.models.entities.transaction.RentetorTrxListener
import com.rentetor.bil_lib.models.services.RentetorEndpoints
import com.rentetor.bil_lib.models.transaction.PagosEnv
import com.rentetor.bil_lib.models.transaction.Q6Descriptor
import com.gardazo.xpos.QPOSService
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Acts as both the reader manager and its own reader action listener, so the callbacks below are
 * the ones this object passes on to qposListener.
 */
object ReaderManagerBT : IreaderManager, IBPReaderActionListener {

    /**
     * Timeout in seconds that readGardazoBT passes to doCheckCard.
     */
    val TIMEOUT_QPOS_SECONDS = 18
    /**
     * Delay in milliseconds that readGardazoBT waits on the main handler before asking the QPOS to
     * check for a card.
     */
    val QPOS_WAITCARD_DELAY_MILLIS = 1000
    /**
     * Bounds the loop in getTransactionEcho; because that loop tests with a post-increment, it
     * sends up to six echo requests.
     */
    private const val TX_ECHO_MAX_REQUEST_TRIES = 5
    /**
     * Key of the status string in result maps; onTransactionFinished branches on the values "0",
     * "1" and "4" and sets "3" itself for unprocessed sales.
     */
    val STATUS_KEY = "status"
    /**
     * Key of the text that goes with STATUS_KEY and is shown to the client when a sale fails.
     */
    val STATUS_INFO_KEY = "statusInfo"
    /**
     * Bond time that tryConnect passes to connectBluetoothDevice.
     */
    private const val QPOS_BONDTIME_SECONDS = 25
    /**
     * Starts non-blank, so connectSpecificReader reports a failure unless onReaderConnected clears
     * it; onReaderFailConnection and onTransactionAborted overwrite it with their own text.
     */
    private var errorConection = "Upps! algo salio mal por favor contacta con soporte"
    /**
     * Message that disconnectSpecificReader returns; onReaderDisconnected replaces it with the
     * success text for Gardazo reader types.
     */
    private var disconectionMessage = "Desconexión fallida"
    /**
     * Reader info merged in by onReaderConnected and not cleared anywhere in this object, so keys
     * from an earlier reader stay unless the next reader reports them again.
     */
    var dataReaderMap = mutableMapOf<String, Any?>()
    /**
     * Parameters of the sale in progress: location, identifier, price, track2, txnAuth, txStan,
     * txChecksum, transactionTime and installments. resetTransaction clears it, and readGardazoBT
     * hands this same instance to qposListener.
     */
    var trnsactionMap = mutableMapOf<String, Any?>()
    /**
     * While false, onCardRead skips its MCR notifications; startTransaction sets it true and a
     * status 0 result in onTransactionFinished sets it false.
     */
    var sendMessageUserInfoProcess = true
    /**
     * Server-side result fields of the current sale, filled by handleIPCMSC and the echo recovery
     * and passed on to onTransactionFinished.
     */
    var resultMap = mutableMapOf<String, Any?>()
    /**
     * Last sale response, read by the signature path of onTransactionFinished through
     * getDataForApproved; handleIPCMSC and setObjectTransaction overwrite it.
     */
    var resultDoTransaction: RequestSaleResult? = RequestSaleResult()

    /**
     * Set only by initReaderManager. Resource strings and the QPOS setup read it, so that call
     * must come first or an access throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    /**
     * Built in preTransaction. onMSIDefined, continueWithMSI and onTransactionFinished use it, so
     * they need startTransaction to have run first.
     */
    private lateinit var transactionManager: BaseTransactionManager
    /**
     * Sale stored by preTransaction; resetTransaction calls reset on it.
     */
    private var transaction: TransactionData? = null
    /**
     * Stored by tryTransaction; while it is null, addContextToMap adds only the timestamp.
     */
    private var contextData: ContextData? = null
    /**
     * Target of connection callbacks, replaced on each connectSpecificReader; it also receives
     * logs while listenerTransaction is still unset.
     */
    var listenerConnectionQpos: EventListenerConnection? = null
    /**
     * Points at this object itself and is handed to qposListener and to
     * continueWithApprovedTransaction.
     */
    var listener: WeakReference<IBPReaderActionListener> = WeakReference(this)
    /**
     * Main-looper handler, so the posted card check and handleIPCMSC's finish step run on the main
     * thread; onTransactionAborted removes everything queued on it.
     */
    var handler: Handler = Handler(Looper.getMainLooper())
    var qposService: QPOSService = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH)
    /**
     * Declared after qposService and listener because object properties initialize from top to
     * bottom; moved above them, it would receive them before they are set.
     */
    var qposListener = BPQPOSServiceListenerImpl.getInstance(this, qposService, listener)
    /**
     * Reset at the start of each tryTransaction.
     */
    var rentetorTrxListener = RentetorTrxListener()
    /**
     * Formats transactionTime with milliseconds and a numeric zone offset from the Z letter, such
     * as -0600.
     */
    private var simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
    /**
     * Set true only by onReaderConnected, onReaderFailConnection and onTransactionAborted, and
     * cleared by startTransaction and connectSpecificReader; connectSpecificReader polls it every
     * second.
     */
    private var dataConnectionIsRecibed: Boolean = false
    /**
     * Set by onReaderDisconnected for Gardazo types; disconnectSpecificReader polls it.
     */
    private var dataDisconnectionIsRecibed: Boolean = false
    /**
     * Client callbacks for the sale, set by preTransaction, by the Sunmi path of startTransaction
     * and by onPINSupplied. Most callbacks use it without an initialization check and throw if it
     * is unset.
     */
    lateinit var listenerTransaction: EventListenerTransaction
    /**
     * Written as STATE_CONNECTING, STATE_READING, 0, or -1 for a reader type that matched no path.
     */
    private var currentState: Int = 0


    /**
     * Holds payment type keys; preTransaction asks TransactionManager for the manager that matches
     * BT_READER_PAYMENT.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class PaymentType {
        companion object {
            var BT_READER_PAYMENT = "bt_reader_payment"
            var CONTACTLESS_PAYMENT = "contactless_payment"
        }
    }

    /**
     * Reader constants: type bits, state codes, QPOS timing values and the step codes passed to
     * onReaderAlert.
     */
    object readerBt {
        const val ERROR = 1

        // Reader types
        const val READER_TYPE_EMBEDDED_SUNMI = 0b00010000
        const val READER_TYPE_IDT = 0b0000001
        const val READER_TYPE_GARDAZO_QPOS_BT = 0b00000100
        const val READER_TYPE_GARDAZO_PINPAD_BT = 0b00001000
        /**
         * Bits 4 and 8 together, value 12. isGardazoBluetooth tests a type against it, so 4, 8 and
         * 12 count as Gardazo Bluetooth, while 16 (Sunmi) and 1 do not.
         */
        const val READER_TYPE_GARDAZO_BT_MASK = 0b00001100


        // Reader status
        const val STATE_CONNECTING = 1
        const val STATE_READING = 2
        const val SUCCESS = 0
        /**
         * Seconds given to setSleepModeTime, applied only for the PINPAD type.
         */
        const val QPOS_SLEEP_MODE_TIME_SECONDS = 254
        const val QPOS_SHUTDOWN_TIME_SECONDS = 505

        /**
         * Step codes passed as the first argument of onReaderAlert; this object sends
         * STEP_CAUSES_FALLBACK for reversals and for echoes it cannot settle.
         */
        const val STEP_JUST_AN_ERROR = 10
        const val STEP_CAUSES_FALLBACK = 20

    }

    /**
     * Accepts 3 and the mask value 12 as reader types too, in line with isGardazoBluetooth.
     */
    private val myReadersType = setOf(
        3,
        readerBt.READER_TYPE_IDT,
        readerBt.READER_TYPE_GARDAZO_QPOS_BT,
        readerBt.READER_TYPE_GARDAZO_PINPAD_BT,
        readerBt.READER_TYPE_EMBEDDED_SUNMI,
        readerBt.READER_TYPE_GARDAZO_BT_MASK
    )

    /**
     * Names kept as strings in infoReader.readerTypeName; startTransaction and tryTransaction
     * compare them with toString() of these entries to choose the reader path.
     */
    enum class nameReaderType{
        GARDAZO,
        SUNMI,
    }

    /**
     * Marks Int parameters that carry a reader type bit value from readerBt.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class BPReaderType

    fun initReaderManager(cntx: Context){
        this.context = cntx
    }

    /**
     * Prepares a sale for the reader named in infoReader.readerTypeName but reads no card;
     * tryTransaction starts the read afterwards. On the Gardazo path, a battery below 10 fails
     * before any setup, and a battery below 35 still succeeds with a warning: 30 returns
     * low_battery and 9 returns an error. For any other reader name, only the two flags and
     * currentState change before the error is returned.
     */
    override suspend fun startTransaction(
        transactionData: TransactionData,
        idDevice: String,
        listenerTransactionp: EventListenerTransaction
    ): ReaderTransactionResult<String> {
        dataConnectionIsRecibed = false
        sendMessageUserInfoProcess = true

        // getConnectedReaderInfo only sends a request to the QPOS; the battery checks below read
        // whatever infoReader holds at this moment, which onReaderConnected fills.
        if (infoReader.readerTypeName == nameReaderType.GARDAZO.toString()){
            Log.d("preTransaction", "started transaction with a Gardazo reader")
            getConnectedReaderInfo(infoReader.type)
            // resultMap is cleared only on the Gardazo path. Elsewhere handleIPCMSC merges into
            // whatever it still holds.
            cleanResultMap()

            if (infoReader.batteryLevelInt < 10){
                val msg = context.getString(R.string.very_low_battery)
                return ReaderTransactionResult.Error(Exception(msg))
            }

            // Sets listenerTransaction and transactionManager before returning; tryTransaction and
            // the later callbacks depend on both.
            preTransaction(listenerTransactionp, transactionData)
            trnsactionMap["latitude"] = transactionData.location.latitude
            trnsactionMap["longitude"] = transactionData.location.longitude
            trnsactionMap["identifier"] = transactionData.identifier

            val msgSuccess = if (infoReader.batteryLevelInt < 35 ) context.getString(R.string.low_battery) else context.getString(R.string.transaction_started)

            return ReaderTransactionResult.Success(msgSuccess)

        }else if (infoReader.readerTypeName == nameReaderType.SUNMI.toString()){
            Log.d("Reader manager", "started transaction with a Sunmi reader")
            // Clears Sunmi's previous sale data before handing it the new listener.
            SunmiHal.cleanDataTrx()
            SunmiHal.setListenerTransactionRentetor(listenerTransactionp)
            listenerTransaction = listenerTransactionp
            trnsactionMap["latitude"] = transactionData.location.latitude
            trnsactionMap["longitude"] = transactionData.location.longitude
            trnsactionMap["identifier"] = transactionData.identifier
            preTransaction(listenerTransactionp, transactionData)

            val msg = context.getString(R.string.transaction_started)
            return ReaderTransactionResult.Success(msg)
        }
        // currentState -1 marks a reader type that matched neither Gardazo nor Sunmi.
        currentState = -1
        val msg = context.getString(R.string.invalid_reader)
        return ReaderTransactionResult.Error(Exception(msg))
    }

    /**
     * Stores the listener and the sale, builds the BT payment manager, and lets the manager handle
     * amount and tip with this object as its callback target.
     */
    suspend fun preTransaction(
        listenerTransactionp: EventListenerTransaction,
        transactionData: TransactionData
    ) {

        listenerTransaction = listenerTransactionp
        transaction = transactionData
        transactionManager = TransactionManager().getTransactionManager(PaymentType.BT_READER_PAYMENT, transactionData)
        transactionManager.onTipDefined(context, transactionData.amount, transactionData.tip, this)
        trnsactionMap["latitude"] = transactionData.location.latitude
        trnsactionMap["longitude"] = transactionData.location.longitude

    }


    /**
     * Sends logs to the transaction listener once one exists, otherwise to the connection
     * listener; if that is null too, the log is dropped.
     */
    override fun onLogEvenListener(log: String){
        if (this::listenerTransaction.isInitialized){
            listenerTransaction.onLogEvenListener(log)
        }else{
            listenerConnectionQpos?.onLogMessage(log)
        }
    }

    /**
     * Suspends until a connection callback answers: tryConnect starts pairing, and the loop below
     * checks the flag every second. Success means errorConection is blank, which only
     * onReaderConnected achieves. The returned DataReader is always labeled as QPOS Bluetooth,
     * whatever readerType was passed, and values missing from dataReaderMap come out as the text
     * "null".
     */
    override suspend fun connectSpecificReader(
        @BPReaderType readerType:Int,
        readerName: String,
        readerAdress: String,
        listenerConnectionQpos: EventListenerConnection
    ): ReaderConnectionResult<DataReader> {

        this.listenerConnectionQpos =  listenerConnectionQpos
        dataConnectionIsRecibed = false
        // Rejects types outside myReadersType before anything besides the listener and the flag
        // has changed; for example, 2 fails and 12 passes.
        if (!validateReaderType(readerType)){
            listenerConnectionQpos.onLogMessage("No se reconoce el tipo de lector")
            val msg = context.getString(R.string.unrecognized_reader, readerType)

            return ReaderConnectionResult.Error(Exception(msg))
        }



        val readerData = mutableMapOf<String, Any>()
        infoReader.type = readerType
        infoReader.name = readerName
        infoReader.macAdress = readerAdress
        readerData["btAddress"] = readerAdress
        readerData["fName"] = readerName
        qposListener.macAddress = readerAdress
        qposListener.fName = readerName
        // Always connects as the QPOS Bluetooth type, so the Sunmi branch of tryConnect is never
        // reached from here.
        tryConnect(readerBt.READER_TYPE_GARDAZO_QPOS_BT, readerData.toMap())


        // The loop ends only when onReaderConnected, onReaderFailConnection or
        // onTransactionAborted sets the flag.
        do {
            delay(1000)
        } while (!dataConnectionIsRecibed)



        if (errorConection.isNotBlank()){
            listenerConnectionQpos.onLogMessage("Error de conexion")

            return ReaderConnectionResult.Error(Exception(errorConection))
        }

        listenerConnectionQpos.onLogMessage("Reader: Connection successful")

        val dataReader = DataReader(
            statusReaderConnexion = true,
            mfSerialNumber = dataReaderMap["firmware-serial-number"].toString(),
            serialNumber = dataReaderMap["serial-number"].toString(),
            macAdress = dataReaderMap["btAddress"].toString(),
            name = dataReaderMap["firmware-Name"].toString(),
            readerType = readerBt.READER_TYPE_GARDAZO_QPOS_BT,
            firmwareSerialNumber = dataReaderMap["firmware-version"].toString(),
            batteryLevel = dataReaderMap["battery-level"].toString()
        )
        // Later calls to startTransaction and tryTransaction choose the Gardazo path by this name.
        infoReader.readerTypeName = nameReaderType.GARDAZO.toString()
        infoReader.readerModel = "QPOS"

        return ReaderConnectionResult.Success(dataReader)
    }

    /**
     * Returns an Error only when disconectionMessage equals the wrong_disconnection resource;
     * otherwise it succeeds with the message as it stands.
     */
    override suspend fun disconnectSpecificReader(): ReaderDisconnectionResult<String>{
        // The poll ends when onReaderDisconnected raises the flag for a Gardazo reader type.
        tryDisconnect()
        do {
            delay(1000)
        } while (!dataDisconnectionIsRecibed)
        if (disconectionMessage == context.getString(R.string.wrong_disconnection)){
            return ReaderDisconnectionResult.Error(Exception(disconectionMessage))
        }
        return ReaderDisconnectionResult.Success(disconectionMessage)
    }

    override fun cleanResultMap() {
        resultMap.clear()
    }


    /**
     * Only Gardazo Bluetooth types and the Sunmi type act; any other type returns with no effect.
     * For Gardazo, the context and listener are installed before connecting so the connection
     * callbacks have a target. additionalData must hold btAddress as a String, or the !! or the
     * cast throws. currentState records whether connectBluetoothDevice accepted the request.
     */
    override suspend fun tryConnect(
        readerType: Int,
        additionalData: Map<String, Any>?
    ) {
        if (isGardazoBluetooth(readerType)) {
            qposService.setConext(context.applicationContext)
            qposService.initListener(handler, qposListener)

            if (qposService.connectBluetoothDevice(true,
                    QPOS_BONDTIME_SECONDS,
                    additionalData!!["btAddress"] as String)
            ) {
                currentState = readerBt.STATE_CONNECTING
            }
            else{
                currentState = 0
            }
        }
        else if (readerType == readerBt.READER_TYPE_EMBEDDED_SUNMI){
            Log.d("connection", "connecting reader Sunmi")
            SunmiHal.tryConnect()
        }
    }

    /**
     * Passes only for members of myReadersType: 1, 3, 4, 8, 12 and 16.
     */
    fun validateReaderType(readerType:Int): Boolean{
        if (readerType in myReadersType){
            return true
        }
        return false
    }

    fun doSetShutDownTime(){
        qposService.setShutDownTime(readerBt.QPOS_SHUTDOWN_TIME_SECONDS)
    }

    /**
     * Only the PINPAD type (8) gets the sleep time; onReaderConnected calls this with the type it
     * receives.
     */
    fun doSetSleepModeTime(@BPReaderType readerType: Int){
        if(readerType == readerBt.READER_TYPE_GARDAZO_PINPAD_BT){
            Log.e ("qposSleep", "ingreso a realizar setSleepTime del qpos - $readerType")
            qposService.setSleepModeTime(readerBt.QPOS_SLEEP_MODE_TIME_SECONDS)
        }
    }




    /**
     * Ignores readerType and only sends an info request to the QPOS, logging and swallowing any
     * exception; the log shows the connection flag as it is before any reply.
     */
    override fun getConnectedReaderInfo(readerType: Int) {
        try {
            qposService.getQposInfo()

        } catch (e:Exception) {
            Log.d("ReaderManagerBT", "error al obtener la info del lector $e")
        }
        Log.d("ReaderManagerBT", "la info del lector es ${infoReader.statusReaderConection}, ")

    }

    /**
     * Records the reader's data and releases connectSpecificReader's wait. readerParams must be
     * non-null and its battery-level-integer must parse as an Int; otherwise this throws before
     * the flag is set. Clearing errorConection here is what lets connectSpecificReader see
     * success.
     */
    override fun onReaderConnected(readerType: Int, readerParams: Map<String, Any?>?) {
        PagosEnv.basicDataReader = readerParams
        errorConection = ""

        dataReaderMap.putAll(readerParams!!.toMutableMap())
        infoReader.serialNumber = readerParams["serial-number"].toString()
        infoReader.firmwareSerialNumber = readerParams["firmware-serial-number"].toString()
        infoReader.batteryLevel = readerParams["battery-level"].toString()
        infoReader.batteryLevelInt = readerParams["battery-level-integer"].toString().toInt()

        // Set only after infoReader is filled, so the waiting connect builds its result from this
        // reader's values.
        dataConnectionIsRecibed = true
        infoReader.statusReaderConection = true
        doSetSleepModeTime(readerType)
        RentetorDao()

    }

    /**
     * With msi above zero, the client receives PagosEnv.msiList with a descriptor of zero values
     * added at the end and must answer through continueWithMSI; that path needs msiList to be
     * non-null. Otherwise the manager continues at once with msi.
     */
    override suspend fun onMSIDefined(msi: Int) {
        listenerConnectionQpos?.onLogMessage("onMSIDefined")

        // onMSIWait comes first on both branches, so the client shows a waiting state before the
        // plans or the next step.
        withContext(Dispatchers.Main) {
            listenerTransaction.onMSIWait()
        }

        if (msi > 0) {
            val credits = PagosEnv.msiList!!.toMutableList()
            val cash = Q6Descriptor(BigDecimal(0.0), 0, BigDecimal(0.0))
            credits.add(cash)

            withContext(Dispatchers.Main) {
                listenerTransaction.onMsiDefined(
                    credits
                )
            }
        } else {
            transactionManager.onMSIDefined(context, msi,this)
        }
    }

    /**
     * Resumes after the client picks a plan. On a background dispatcher it writes the time,
     * context data and installments into trnsactionMap, then hands the count to the manager.
     * doTransaction later sends RequestSaleParamsWithMSI only if this count is above zero.
     */
    fun continueWithMSI(msi: Q6Descriptor) {
        val installments: Int = msi.installments

        MainScope().launch(Dispatchers.Default + RentetorSDK.coroutineExceptionHandler) {
            listenerTransaction.onTokenSucess()
            addDateToMap()
            addContextToMap()
            trnsactionMap["mesesSinIntereses"] = installments

            transactionManager.onMSIDefined(context, installments, this@ReaderManagerBT)
        }
    }

    /**
     * Ends the sale when the reader aborts. Setting errorConection and the flag also releases a
     * pending connectSpecificReader with this error. Removing all handler callbacks drops a queued
     * doCheckCard or handleIPCMSC finish step. The client alert carries the reader type rather
     * than a step code, and it is sent only while infoReader shows a connected reader.
     */
    override fun onTransactionAborted(error: String?) {
        Log.e("PaymentSdk", "onTransactionAborted() called")
        listenerConnectionQpos?.onLogMessage("onTransactionAborted: $error")
        errorConection = error as String
        dataConnectionIsRecibed = true
        resetTransaction()
        qposService.resetPosStatus(true)
        handler.removeCallbacksAndMessages(null)
        if (infoReader.statusReaderConection) {
            MainScope().launch(Dispatchers.Main) {
                listenerTransaction.onReaderAlert(infoReader.type, error)
            }
        }
    }



    /**
     * The message is unidentified_reader whatever reasonResource holds; setting the flag ends
     * connectSpecificReader's wait with that error.
     */
    override fun onReaderFailConnection(readerType: Int, reasonResource: Int) {
        errorConection = context.getString(R.string.unidentified_reader)
        listenerConnectionQpos?.onLogMessage("onReaderFailConnection: $errorConection")
        dataConnectionIsRecibed = true
        infoReader.statusReaderConection = false

    }

    /**
     * Gives qposListener the same trnsactionMap instance, not a copy, so later writes and
     * resetTransaction's clear show up there too. The card check runs on the main looper after
     * QPOS_WAITCARD_DELAY_MILLIS with a TIMEOUT_QPOS_SECONDS timeout, and the client is told to
     * insert the card right after.
     */
    fun readGardazoBT(readerType: Int) {

        listenerTransaction.onLogEvenListener("init readGardazoBT")
        qposListener.txParams = trnsactionMap
        qposListener.readerState = readerBt.STATE_READING
        contextData?.putIntoTxMap(qposListener.txParams)

        listenerTransaction.onLogEvenListener("check qpos card doCheckCard")
        handler.postDelayed({
            qposService.doCheckCard(TIMEOUT_QPOS_SECONDS)
            listener.get()?.onLogEvenListener("----Esperando la tarjeta, readGardazoBT---")
            onReaderWaitingForCard(infoReader.type)
        }, QPOS_WAITCARD_DELAY_MILLIS.toLong())

    }

    //--------------------------------------------------------------------
    override suspend fun tryDisconnect() {
        qposListener.disconnectReader(false)
    }

    /**
     * Starts reading a card once the server grants a pre-authorization. tranMap must be non-null,
     * and its entries overwrite keys of the same name in trnsactionMap. On HTTP 200 the body's id
     * becomes txnAuth, which doTransaction sends and onTransactionFinished needs for recovery; the
     * reader path is then chosen by name. A -200 code reports an error with an empty detail, and
     * any other code reports resp.message(); neither reads a card.
     */
    override suspend fun tryTransaction(readerType: Int, tranMap: Map<String, Any>?, contextData: ContextData?, additionalData: Map<String, Any>?) {
        listenerTransaction.onLogEvenListener(" ---- tryTransaction ----")

        currentState = readerBt.STATE_READING
        // copy tx map entries (price, ...)
        for (key in tranMap!!.keys) {
            trnsactionMap[key] = tranMap[key]
        }

        this.contextData = contextData

        // reset cards rentetorTrxListener
        rentetorTrxListener.reset()

        // Preauthorize the transaction
        val resp = RentetorEndpoints.doIdPreAuthOrDieApi(UtilsSdk.idDevice)
        Log.d("ReaderManager", "Preauthorization ${resp.body()}")

        listenerTransaction.onLogEvenListener(" Preauthorization ${resp.body()}")
        when (resp.code()) {
            -200 -> {
                withContext(Dispatchers.Main) {
                    listenerTransaction.onErrorTransaction(
                        context.getString(
                            R.string.rentetor_could_not_be_contacted,
                            ""
                        )
                    )
                }
            }

            200 -> {
                // Save the pre-auth ID into the transaction params
                trnsactionMap["txnAuth"] = resp.body()?.id
                when (infoReader.readerTypeName) {
                    nameReaderType.GARDAZO.toString() -> {
                        // for QPOS let's do start checking for card
                        readGardazoBT(readerType)
                    }
                    nameReaderType.SUNMI.toString() -> {
                        //for sunmi start the transaction
                        readSunmi()
                    }
                    else -> {
                        currentState = -1
                        // An unknown reader name throws here, after the pre-authorization has
                        // already been granted.
                        throw IllegalArgumentException(context.getString(R.string.invalid_reader))
                    }
                }
            }
            else -> {
                withContext(Dispatchers.Main) {
                    listenerTransaction.onErrorTransaction(
                        context.getString(
                            R.string.rentetor_could_not_be_contacted,
                            resp.message()
                        )
                    )
                }
            }
        }
    }

    /**
     * Gives SunmiHal the shared trnsactionMap to start the read.
     */
    private fun readSunmi(){
        Log.d("SunmiSdk", "Empezando una transaccion con sunmi ...")
        SunmiHal.tryRead(
            trnsactionMap
        )
    }

    /**
     * Replaces listenerTransaction with the given listener; only the QPOS Bluetooth type forwards
     * the PIN, and other types just log.
     */
    override fun onPINSupplied(pin: String?, readerType: Int, listener: EventListenerTransaction) {
        listenerTransaction = listener
        if (readerType == readerBt.READER_TYPE_GARDAZO_QPOS_BT) {
            qposListener.onPINSupplied(pin)
        } else {
            Log.i("ReaderManagerBT", "onPinSupplied unknown reader")
        }
    }

    /**
     * Posts finish and then success to the main thread, in that order.
     */
    fun finishTRXWithSignature(msg: String, data: DataSuccessfulTransaction) {
        MainScope().launch(Dispatchers.Main) {
            listenerTransaction.onTransactionFinished(msg)
            listenerTransaction.onSuccessTransaction(data)
        }
    }

    /**
     * Joins the EMV app names and splits them again into the list given to the client;
     * continueWithEmvAppIndex(Int) forwards a chosen index to the active reader.
     */
    override fun onEmvAppSelectionRequested(arrayEmvApp: List<String>) {
        Log.i("readerManagerBT", "called onEmvAppSelectionRequested")

        val emvString = joinList(arrayEmvApp, ",")

        listenerTransaction.selectAplication(emvString.split(","))
    }

    /**
     * Chooses the reader with SunmiHelper.isSunmi() rather than infoReader; the override below
     * that takes a readerType only logs.
     */
    fun continueWithEmvAppIndex(indexEmvApp: Int){
        if(SunmiHelper.isSunmi()){
            SunmiHal.onAplicationSelected(indexEmvApp)
        }else{
            qposListener.onEmvAppSelected(indexEmvApp)
        }
    }

    override fun continueWithEmvAppIndex(readerType: Int, indexEmvApp: Int) {
        Log.w("ReaderManagerBT", "called continueWithEmvAppIndex")
    }

    override fun onRequestRemoveCard(readerType: Int) {
        Log.i("readerManagerBT", "called onRequestRemoveCard")
    }

    override fun onCardRemoved(readerType: Int) {
        Log.i("readerManagerBT", "called onCardRemoved")
    }

    override fun onFirmwareUpdateFinished(outcome: Int) {
        Log.i("readerManagerBT", "called onFirmwareUpdateFinished")
    }

    /**
     * Clears the sale in all three holders. Because readGardazoBT gave qposListener.txParams this
     * same map, qposListener's parameters empty too. resultMap and resultDoTransaction are left as
     * they are.
     */
    internal fun resetTransaction() {
        Log.e("PaymentSdk", "resetTransaction()  called")
        transaction?.reset()
        qposListener.resetTransaction()
        trnsactionMap.clear()
    }

    override fun onAmex4DBCGet(track2: String?, _4dbc: String?) {
        Log.w("ReaderManagerBT", "called onAmex4DBCGet")
    }

    override fun onAmex4DBCRequest(readerType: Int, track2: String?) {
        Log.w("ReaderManagerBT", "called onAmex4DBCRequest")
    }

    override fun onTrackDataFound(readerType: Int, trackData: String) {
        Log.w("ReaderManagerBT", "called onTrackDataFound")
    }

    /**
     * Settles a sale whose outcome is unknown by asking the echo endpoint, on a background
     * coroutine so the caller returns at once. With no echo at all, the client gets a fallback
     * alert naming the identifier. An echo without a status leads to nothing further. Otherwise
     * resultMap is set to the echo before the client is told the outcome.
     */
    fun recoverTimedOutTransactionOrDie(tranParams: Map<String, Any?>, txnAuth: Long, deviceID: String) {
        val scope = MainScope()
        scope.launch(Dispatchers.Default) {
            Log.i("ReaderManager", "recoverTimedOutTransactionOrDie started")
            // Recover (or kill) a timed out transaction
            val transactionRecovery: MutableMap<String, Any?>? =
                getTransactionEcho(txnAuth, deviceID)?.let { LinkedHashMap<String, Any?>(it) }

            if (transactionRecovery != null) {
                transactionRecovery[STATUS_KEY]?.toString()?.let {
                    // Replacing and then merging the same echo leaves resultMap equal to it.
                    setResultMapTransaction(transactionRecovery as Map<String, Any>)
                    setResultMapTransactionRentetor(transactionRecovery)

                    // Declined or canceled echoes reset local state and end the sale with the
                    // echo's status text. Any other status, approved included, is reported as
                    // finished by reversal plus a fallback alert.
                    if (PagosUtils.TRANSACTION_DECLINED == transactionRecovery[STATUS_KEY] ||
                        PagosUtils.TRANSACTION_CANCELED == transactionRecovery[STATUS_KEY]) {
                        transactionRecovery["captureType"] = tranParams["captureType"]
                        transactionRecovery["txStan"] = tranParams["txStan"]
                        Log.w("ReaderManager", "calling to onTransactionFinished")


                        resetTransaction()
                        scope.launch(Dispatchers.Main) {
                            listenerTransaction.onTransactionFinished(transactionRecovery[STATUS_INFO_KEY].toString())
                            listenerTransaction.onErrorTransaction(transactionRecovery[STATUS_INFO_KEY].toString())
                        }
                    } else {
                        scope.launch(Dispatchers.Main) {
                            listenerTransaction.onTransactionFinished(
                                context.getString(R.string.transaction_finished_by_reversal))
                            listenerTransaction.onReaderAlert(
                                readerBt.STEP_CAUSES_FALLBACK, context.getString(
                                    R.string.rentetor_could_not_be_contacted,
                                    transactionRecovery[STATUS_INFO_KEY].toString()
                                ) + tranParams["identifier"]
                            )
                        }
                    }
                }
            } else {
                scope.launch(Dispatchers.Main) {

                    listenerTransaction.onReaderAlert(
                        readerBt.STEP_CAUSES_FALLBACK,
                        context.getString(R.string.transaction_status) + tranParams["identifier"]
                    )
                }
            }
        }.start()
    }

    /**
     * Polls the echo endpoint. The post-increment test passes for old values 0 to 5, so it sends
     * up to six requests, each followed by a 1.5 s Thread.sleep that blocks the thread instead of
     * suspending. Codes 400 and 500 both yield a built status "3" with the code in the text. A 200
     * yields the body as a map, or null if the body is empty. Any other code or a null response
     * tries again, and when the tries run out the result is null.
     */
    suspend fun getTransactionEcho(txPreAuthCode: Long, deviceID: String): Map<String,Any>? {
        val txEchoParams = mutableMapOf(
            "device_id" to deviceID,
            "auth_id" to txPreAuthCode.toString())

        var tryCount = 0
        var response: Response<RequestSaleResult>?

        // Try TX_ECHO_MAX_REQUEST_TRIES times
        while (tryCount++ <= TX_ECHO_MAX_REQUEST_TRIES) {
            response = RentetorEndpoints.doTransactionEcho(txPreAuthCode.toString(), deviceID)
            try {
                // The pause comes after the request, so even a 200 answer on the first try waits
                // 1.5 s before it is returned.
                Thread.sleep(1500)

            } catch (e: InterruptedException) {
                Log.i("ReaderManager", "getTransaction Hecho Transaction recovery was interrupted")
                // Restores the interrupt flag and goes on with the response already fetched.
                Thread.currentThread().interrupt()
            }

            if (response != null) {
                Log.d("ReaderManager", response.body().toString())
                when (response.code()) {
                    400 ->
                        return mutableMapOf(
                            STATUS_KEY to "3",
                            STATUS_INFO_KEY to context.getString(
                                R.string.not_excecuted_transaction,
                                response.code()))
                    500 ->
                        return mutableMapOf(
                            STATUS_KEY to "3",
                            STATUS_INFO_KEY to context.getString(
                                R.string.not_excecuted_transaction,
                                response.code()))
                    200 -> {
                        val echoResponse = response.body()
                            ?: return null
                        return echoResponse.toMap()
                    }
                    // Not known yet: ask again
                    else -> {}
                }
            }
        }
        return null
    }

    /**
     * Forwards straight to listenerTransaction on the calling thread.
     */
    override fun onMagneticCardFound(readerType: Int) {
        listenerTransaction.onMagneticCardFound(readerType)
    }

    /**
     * Non-Gardazo types are ignored here, so only Gardazo readers end disconnectSpecificReader's
     * wait.
     */
    override fun onReaderDisconnected(readerType: Int) {
        if (isGardazoBluetooth(readerType)) {
            disconectionMessage = context.getString(R.string.successfull_disconnection)
            dataDisconnectionIsRecibed = true
            infoReader.statusReaderConection = false
            listenerConnectionQpos?.onQposDisconnected(disconectionMessage)
        }
    }

    /**
     * Ignores readerType and only tells the client, on the main thread, to insert the card.
     */
    override fun onReaderWaitingForCard(readerType: Int) {
        MainScope().launch(Dispatchers.Main) {
            listenerTransaction.onInsertCard()
        }
    }


    /**
     * Only logs, to whichever listener is available, choosing the same way as onLogEvenListener.
     */
    override fun onReaderConfiguration(readerType: Int) {
        Log.i("connection", "onReaderFailConnection from ReaderManagerBT")
        if (this::listenerTransaction.isInitialized){
            listenerTransaction.onLogEvenListener("onReaderConfiguration onReaderFailConnection from ReaderManagerBT")
        }else{
            listenerConnectionQpos?.onLogMessage("onReaderConfiguration onReaderFailConnection from ReaderManagerBT")
        }
    }

    override fun onReaderWaitingForCardAfterConfig(readerType: Int) {
        Log.w("ReaderManagerBT", "called onReaderWaitingForCardAfterConfig")
        listenerTransaction.onLogEvenListener("called onReaderWaitingForCardAfterConfig")
    }

    /**
     * Turns the capture type into client UI events. EMVF sends insert end and reading end without
     * onCardDetected. NFC and any unlisted type send detected, insert end and reading end. MCR
     * sends detected and reading start, but only while sendMessageUserInfoProcess is true. The
     * first log goes out synchronously, so listenerTransaction must already be set.
     */
    override fun onCardRead(readerType: Int, captureType: String?, track2: String?) {
        val scope = MainScope()
        listenerTransaction.onLogEvenListener("onCardRead type: $captureType")

        when (captureType) {
            "EMVF" -> {
                scope.launch(Dispatchers.Main) {
                    listenerTransaction.onInsertEnd()
                    listenerTransaction.onReadingEnd()
                }
            }

            "NFC" -> {
                scope.launch(Dispatchers.Main) {
                    listenerTransaction.onCardDetected()
                    listenerTransaction.onInsertEnd()
                    listenerTransaction.onReadingEnd()
                }
            }

            "MCR" -> {
                if (sendMessageUserInfoProcess) {
                    scope.launch(Dispatchers.Main) {
                        listenerTransaction.onCardDetected()
                        listenerTransaction.onReadingStart()
                    }
                }
            }

            else -> {
                scope.launch(Dispatchers.Main) {
                    listenerTransaction.onCardDetected()
                    listenerTransaction.onInsertEnd()
                    listenerTransaction.onReadingEnd()
                }
            }
        }
    }



    /**
     * Decides the sale's outcome from the reader's params and the server's results. It either ends
     * the sale here by status (0 unapproved, 1 approved, anything else failed) or hands it to the
     * echo recovery. The transaction tries counter goes up on every local path, including the
     * early reversal return.
     */
    override fun onTransactionFinished(tranParams: MutableMap<String, Any?>, tranResults: MutableMap<String, Any?>?) {
        val fullMap = mutableMapOf<String, Any?>()
        val messageError = tranParams["messageError"].toString()

        fullMap.putAll(tranParams)
        if (tranResults != null) {
            fullMap.putAll(tranResults)
        }
        listenerTransaction.onLogEvenListener("onTransactionFinished start")

        // && binds tighter than ||, so this reads as (results present and status not "4") or
        // txnAuth missing or id missing. Null results with both txnAuth and id therefore go to
        // recovery just like status "4", while status "4" without txnAuth is handled locally.
        if (tranResults != null && "4" != tranResults[STATUS_KEY] ||
            !tranParams.containsKey("txnAuth") ||
            !tranParams.containsKey("id")) {


            // Increment the transaction counter before any online operation
            transactionManager.incrementTransactionTries()



            // captureType from the reader params chooses the CVM step below and the finishing
            // message for status 0.
            val captureType = tranParams["captureType"] as String?
            var statusInfo: String

            // Nothing came back from the reader: mark the transaction as not processed
            val tranResults = tranResults ?: mutableMapOf()
            // The shadowing copy turns a null tranResults into an empty map, which then gets
            // status "3", so the else branch of the status switch reports unprocessed_transaction.
            if (tranResults.isEmpty()) {
                listenerTransaction.onLogEvenListener("onTransactionFinished No se va ONLINE")
                tranResults?.put(STATUS_KEY, "3")
                tranResults?.put(STATUS_INFO_KEY, context.getString(R.string.unprocessed_transaction).toString())
            }

            // set the CVM field
            if ("EMVF".equals(captureType, ignoreCase = true)) {
                var reversalAmount: Int

                // The reader reported a reversal: alert and finish
                if (tranParams.containsKey("reversal") && tranParams.containsKey("reversalResult")) {
                    // Only a reversal value of 1 ends the sale here, and reversalResult must parse
                    // as an Int to fill please_try_again; any other value goes on to the CVM and
                    // status steps.
                    val reversalOp = tranParams["reversal"].toString().toInt()
                    reversalAmount = tranParams["reversalResult"].toString().toInt()
                    if (reversalOp == 1) {
                        MainScope().launch(Dispatchers.Main) {
                            listenerTransaction.onTransactionFinished("")
                            listenerTransaction.onReaderAlert(readerBt.STEP_CAUSES_FALLBACK,
                                context.getString(R.string.please_try_again, reversalAmount))
                        }
                        resetTransaction()
                        return
                    }
                }

                // Get the CVM out of track 2
                val track2 = tranParams["track2"] as String?

                track2?.let {
                    // cvm becomes 1 only when getCVM returns a result whose bpCVMResult counts as
                    // chip and PIN; otherwise no cvm key is set.
                    val cvmResult = EMVUtils.getCVM(it)

                    cvmResult?.let { result -> if (EMVUtils.isChipNPIN(result.bpCVMResult)) {
                        tranResults!!["cvm"] = 1
                    } }
                }
            }

            // Check if MSI list has been defined
            var msi = UtilsSdk.msiDefault

            // mesesSinIntereses, written by continueWithMSI, overrides UtilsSdk.msiDefault.
            if (tranParams.containsKey("mesesSinIntereses")) {
                msi = Integer.parseInt(tranParams["mesesSinIntereses"].toString())
            }


            // Lets see if we actually got something from the reader
            val tranStatus = tranResults?.get(STATUS_KEY).toString().toInt()

            // tranStatus above needs a numeric status string; a missing key becomes the text
            // "null", and toInt throws NumberFormatException.
            listenerTransaction.onLogEvenListener("onTransactionFinished $tranStatus")
            when (tranStatus) {
                // Status 0 means the sale was not approved. With installments and a statusInfo
                // containing none of the three phrases checked below, the client gets
                // onTimeOutError and the sale is not reset. Otherwise the sale is reset and ended
                // with statusInfo as the error.
                0 -> {
                    sendMessageUserInfoProcess = false
                    val scope = MainScope()
                    statusInfo = tranResults!![STATUS_INFO_KEY].toString()

                    // With MSI, any other error makes the transaction time out
                    if (msi > 0 &&
                        !statusInfo.uppercase(Locale.US).contains("HA OCURRIDO UN ERROR DURANTE") &&
                        !statusInfo.uppercase(Locale.US).startsWith("INSERTA LA TARJETA EN EL LECTOR DE CHIP") &&
                        !statusInfo.uppercase(Locale.US).startsWith("ESTA TARJETA NO PARTICIPA")
                    ) {
                        scope.launch(Dispatchers.Main) {
                            listenerTransaction.onLogEvenListener("onTransactionFinished OnTimeOutError")
                            listenerTransaction.onTimeOutError()
                        }
                    } else {
                        resetTransaction()

                        // Only the exact upper-case or lower-case forms match, so a mixed-case
                        // value such as "Emvf" falls to the not-yet-available message, which is
                        // sent on the calling thread rather than posted.
                        if (captureType == "EMVF" || captureType == "emvf" || captureType == "NFC" || captureType == "nfc" || captureType == "msc" || captureType == "MSC"
                        ) {
                            scope.launch(Dispatchers.Main) {
                                listenerTransaction.onTransactionFinished(statusInfo)
                                // The sale ended without approval: the client's outcome is the error
                                listenerTransaction.onErrorTransaction(statusInfo)
                            }
                        } else {
                            val msgAlert = context.getString(R.string.payment_method_not_yet_available)
                            listenerTransaction.onTransactionFinished(msgAlert)
                        }
                    }
                }

                // Status 1 means approved. Without the chip-and-PIN cvm value,
                // continueWithApprovedTransaction finishes the sale on the main thread with params
                // and results merged, results winning on shared keys. With that value,
                // getDataForApproved builds the success data here, and a null result only logs,
                // with no client callback.
                1 -> {
                    val signature = tranResults != null &&
                        tranResults["cvm"] == PagosUtils.CVM_CHIP_N_PIN
                    Log.d("signatureB", "Signature es: $signature")

                    if (!signature) {
                        MainScope().launch(Dispatchers.Main) {
                            val approvedMap = mutableMapOf<String, Any?>()
                            approvedMap.putAll(tranParams)
                            approvedMap.putAll(tranResults!!)
                            listenerTransaction.onLogEvenListener(
                                "onTransactionFinished continueWithApprovedTransaction"
                            )
                            transactionManager.continueWithApprovedTransaction(
                                context,
                                tranParams,
                                approvedMap,
                                transaction,
                                listener.get(),
                                listenerTransaction
                            )
                        }
                    } else {
                        // resultDoTransaction must be non-null here; it holds the last value from
                        // doTransaction or setObjectTransaction.
                        val dataTransaction = transactionManager.getDataForApproved(context, tranParams, tranResults, resultDoTransaction!!)
                        if (dataTransaction != null) {
                            resetTransaction()
                            MainScope().launch(Dispatchers.Main) {
                                listenerTransaction.onTransactionFinished("")
                                listenerTransaction.onSuccessTransaction(dataTransaction)
                            }
                        } else {
                            Log.w("ReaderManagerBT", "OnTransactionFinished withSignature return dataTransaction"
                            )
                        }
                    }
                }

                else -> {
                    // Any other status, such as "3", cancels the QPOS trade whatever the reader,
                    // resets the sale, and reports statusInfo, or unprocessed_transaction when
                    // none came back.
                    qposService.cancelTrade()
                    resetTransaction()

                    statusInfo = if (tranResults!![STATUS_INFO_KEY] != null) {
                        tranResults[STATUS_INFO_KEY].toString()
                    } else {
                        context.getString(R.string.unprocessed_transaction)
                    }
                    MainScope().launch(Dispatchers.Main) {
                        listenerTransaction.onLogEvenListener("onTransactionFinished $messageError")
                        listenerTransaction.onTransactionFinished(statusInfo)
                        listenerTransaction.onErrorTransaction(statusInfo)
                    }
                }
            }
        } else {
            // Status 4 with a pre-auth id: ask the API what happened with the transaction
            val txAuthCode = tranParams["txnAuth"].toString().toLong()
            val id = tranParams["id"].toString()

            listenerTransaction.onLogEvenListener("recoverTimedOutTransactionOrDie start")
            recoverTimedOutTransactionOrDie(tranParams, txAuthCode, id)
        }

    }

    override fun removeListener() {
        Log.w("ReaderManagerBT", "called removeListener")
    }

    override fun setListener(readerActionListener: IBPReaderActionListener?, context: Context?) {
        Log.w("ReaderManagerBT", "called setListener")
    }

    /**
     * Sends a magnetic-stripe sale to the server. The map gets the time, context data, track2,
     * captureType "MSC" and the optional 4DBC, then doTransaction runs. A non-null result is
     * merged into resultMap, and onTransactionFinished is posted to the front of the main queue,
     * ahead of pending messages. doTransaction returns null when the checksum step fails or a 200
     * answer has no body; then only doTransaction's own error, if any, reaches the client.
     */
    override suspend fun handleIPCMSC(track2: String?, _4dbc: String?) {
        Log.i("ReaderManagerBT", "el track es: ${if (track2.isNullOrEmpty()) "vacío" else "recibido"}")
        addContextToMap()
        trnsactionMap["track2"] = track2
        trnsactionMap["captureType"] = "MSC"
        if(_4dbc != null){
            trnsactionMap["_4dbc"] = _4dbc
        }
        resultDoTransaction = doTransaction()
        if (resultDoTransaction != null){
            resultMap.putAll(resultDoTransaction!!.toMap())
            handler.postAtFrontOfQueue{
                onTransactionFinished(trnsactionMap, resultMap)
            }
        } else {
            Log.w("ReaderManagerBT", "resultDoTransaction is null, handleIPCMSC")
        }

    }

    override fun setTransactionMap(transactionMap: Map<String, Any>?) {
        Log.w("ReaderManagerBT", "called setTransactionMap")
    }

    override fun setResultMapTransactionRentetor(mapData: MutableMap<String, Any?>) {
            resultMap.putAll(mapData)
    }

    /**
     * Returns the live map, not a copy, so changes made by callers carry into the next
     * onTransactionFinished input.
     */
    override fun getResultMapTransaction(): MutableMap<String, Any?> {
        return resultMap
    }

    override fun setResultMapTransaction(map: Map<String, Any>?) {
        // Replaces the whole map, unlike setResultMapTransactionRentetor, which merges.
        resultMap.clear()
        resultMap.putAll(map as Map<String, Any?>)
    }

    override fun setObjectTransaction(objectTransaction: RequestSaleResult?) {
        resultDoTransaction = objectTransaction
    }

    override fun getObjectTransaction(): RequestSaleResult? = resultDoTransaction

    /**
     * Only prepares an explicit intent for the PIN app; the client launches it through onGetPin.
     */
    override suspend fun onPINRequested(readerType: Int) {
        val pinIntent = Intent("com.rentetor.minerva.PIN_INPUT")
        pinIntent.setPackage("com.rentetor.minerva")

        // Both paths carry the key and device id extras and use request code 9025.
        pinIntent.putExtra("PIN_RSA_KEY", PINUtils.getB64PublicKey(context))
        pinIntent.putExtra("DEVICE_ID", RentetorDao().getIdDevice(context))
        if (pinIntent.resolveActivity(context.packageManager) != null) {
            listenerTransaction.onGetPin(pinIntent, 9025)
        } else {
            listenerTransaction.onGetPin(pinIntent, 9025)
        }
        Log.d("ReaderManagerBT", " se llamo a onPINRequested $readerType")
    }

    override fun onReturnCustomConfigResult(isSuccess: Boolean, result: String?) {
        Log.i("readerManagerBT", "called onReturnCustomConfigResult")
    }

    /**
     * Writes the current local time into trnsactionMap in simpleDateFormat's pattern and returns
     * the same instant.
     */
    fun addDateToMap(): Date {
        val todayDate = Calendar.getInstance().time
        val output = simpleDateFormat.format(todayDate)
        trnsactionMap["transactionTime"] = output
        return todayDate
    }

    /**
     * Always refreshes the timestamp, then copies context data in if tryTransaction stored any.
     */
    fun addContextToMap() {
        addDateToMap()
        contextData?.putIntoTxMap(trnsactionMap)
    }

    /**
     * Sends the sale in trnsactionMap to the server. The checksum must come first because it
     * writes txStan and txChecksum, which both parameter sets read; without track2 it fails and
     * the client gets an error. Installments above zero choose RequestSaleParamsWithMSI, which
     * carries no transactionTime; otherwise RequestSaleParams is used. A non-200 or missing
     * response becomes a result with status "4", which onTransactionFinished sends to echo
     * recovery when txnAuth and id are present.
     */
    override suspend fun doTransaction(): RequestSaleResult? {
        var response: retrofit2.Response<RequestSaleResult>? = null
        // This local hides the object's resultDoTransaction; the caller stores the return value.
        var resultDoTransaction: RequestSaleResult?

        // Calculate the checksum parameters
        if (!calculateHashForTx(trnsactionMap)) {
            withContext(Dispatchers.Main) {
                listenerTransaction.onErrorTransactionWithPreauth(
                    context.getString(R.string.failed_checksum_transaction_not_processed))
            }
            return null
        }
        if (UtilsSdk.isModeTest()) {
            Log.d("ReaderManagerBT", "transactionMap: $trnsactionMap")
        }
        // price must be a decimal string, and BigDecimal keeps its scale, so "10.50" is sent as
        // "10.50".
        val amountBigDecimal = BigDecimal(trnsactionMap["price"].toString())
        // A missing tip reads as the text "null" and becomes null; "15" stays "15".
        val tip = if(trnsactionMap["tip"].toString() !="null") {
            trnsactionMap["tip"].toString()
        } else { null }
        val amount = amountBigDecimal.toString()

        val msi = if(trnsactionMap.containsKey("mesesSinIntereses")) {
        Integer.parseInt(trnsactionMap["mesesSinIntereses"].toString()) } else { UtilsSdk.msiDefault }

        // Set the identifier of the request params
        val identifier =
            if (trnsactionMap.containsKey("identifier")) trnsactionMap["identifier"].toString() else null
        // contextData receives the identifier, or null when the map has none, before it travels
        // inside the params.
        contextData?.setIdentifier(identifier)

        if (msi <= 0) {
            // Arguments are positional: txStan and txnAuth must parse as Int, and location values
            // missing from the map go out as "null".
            val params = RequestSaleParams(
                trnsactionMap["track2"].toString(),
                UtilsSdk.appVersion,
                infoReader.readerModel,
                trnsactionMap["txStan"].toString().toInt(),
                trnsactionMap["latitude"].toString(),
                "Android:" + UtilsSdk.osVersionDevice + ",Model:" + UtilsSdk.modelDevice + " - " + UtilsSdk.brandDevice,
                infoReader.serialNumber,
                false,
                amount,
                trnsactionMap["captureType"].toString(),
                trnsactionMap["txChecksum"].toString(),
                "1",
                trnsactionMap["txnAuth"].toString().toInt(),
                tip,
                UtilsSdk.idDevice,
                trnsactionMap["longitude"].toString(),
                trnsactionMap["transactionTime"].toString(),
                contextData
            )

            response = RentetorEndpoints.doRequestSale(params)
        } else {
            val params = RequestSaleParamsWithMSI(
                msi,
                trnsactionMap["track2"].toString(),
                UtilsSdk.appVersion,
                infoReader.readerModel,
                trnsactionMap["txStan"].toString().toInt(),
                trnsactionMap["latitude"].toString(),
                "Android:" + UtilsSdk.osVersionDevice + ",Model:" + UtilsSdk.modelDevice + " - " + UtilsSdk.brandDevice,
                infoReader.serialNumber,
                false,
                amount,
                trnsactionMap["captureType"].toString(),
                trnsactionMap["txChecksum"].toString(),
                "1",
                trnsactionMap["txnAuth"].toString().toInt(),
                tip,
                UtilsSdk.idDevice,
                trnsactionMap["longitude"].toString(),
                contextData
            )

            response = RentetorEndpoints.doRequestSaleMSI(params)
        }
        Log.d("ReaderManagerBT", "result of requestSale: ${response?.body()}")

        // Only HTTP 200 counts as an answer; a 200 with an empty body returns null.
        if (response?.code() == 200) {
            resultDoTransaction = response.body()
        } else {
            resultDoTransaction = RequestSaleResult().apply {
                status = "4"
            }
        }
        return resultDoTransaction
    }

    /**
     * Makes a per-sale random number and checksum. id, track2, price and the random value are
     * joined, upper-cased in the default locale, hex-encoded as UTF-8 bytes and hashed with
     * SHA-256; for example, id "7", track2 "ABC", price "10.5" and random 42 give "7ABC10.542"
     * before encoding. If hashing throws, the hex string is kept as the checksum. Results go into
     * trnsactionMap, the same map doTransaction passes in, and false comes back only when track2
     * is absent.
     */
    fun calculateHashForTx(transactionMap: MutableMap<String, Any?>): Boolean {
        //check
        if (!transactionMap.containsKey("track2")) return false
        //get
        val track2Extraido = transactionMap["track2"].toString()
        val id = transactionMap["id"].toString()
        //genero
        val price = transactionMap["price"].toString()
        // The bound is exclusive, so txStan falls between 0 and 1234567 inclusive.
        val rand = SecureRandom().nextInt(1234568)
        var hash = String.format(Locale.getDefault(), "%s%s%s%d", id, track2Extraido, price, rand)
        hash = hash.uppercase(Locale.getDefault())
        hash = HexUtil.byteArrayToHexString(hash.toByteArray(Constants.ENCODING_UTF_8))

        try {
            hash = CryptoUtils.SHA256Hash(null, hash)
        } catch (ex: Exception) {
            Log.e("Error! %s", ex.message!!)
        }

        //afecte los datos
        trnsactionMap["txStan"] = rand
        trnsactionMap["txChecksum"] = hash

        return true
    }

    //region Helpers
    fun processTransactionWithMagneticCard() {
        if(SunmiHelper.isSunmi()){
            SunmiHal.tryProcessTransaction()
        }else {
            this.qposListener.tryProcessTransaction()
        }
    }

    /**
     * Type 3 has neither mask bit (3 and 12 gives 0), so it is accepted only through the explicit
     * equality.
     */
    fun isGardazoBluetooth(readerType: Int): Boolean {
        return (readerType and readerBt.READER_TYPE_GARDAZO_BT_MASK) != 0 || readerType == 3
    }
    //endregion
}
