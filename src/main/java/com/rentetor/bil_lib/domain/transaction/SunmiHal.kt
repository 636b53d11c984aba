/*
 * Drives the embedded card reader of the SunmiPayKernel service for one sale at a time. It binds
 * to the service, loads the terminal and contactless TLV settings and the DUKPT key, waits for a
 * swipe, chip or tap, and runs the EMV kernel flow. It then sends the card payload through
 * ReaderManagerBT.doTransaction and passes the gateway answer back to the kernel. All state lives
 * in this singleton: transactionParameters, trxDataHolder, authorizationResult and wentOnline are
 * shared by the card callbacks, the EMV listener and the coroutine that goes online. The calls
 * must come in this order: initSumniHAL, then the connect callback, then
 * setListenerTransactionRentetor, then tryRead for each sale.
 */
package com.rentetor.bil_lib.domain.transaction

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log

import com.rentetor.bil_lib.R
import com.rentetor.bil_lib.core.ByteUtils
import com.rentetor.bil_lib.core.InitSDKResult
import com.rentetor.bil_lib.core.interfaces.EventListenerInitSDK
import com.rentetor.bil_lib.core.interfaces.EventListenerTransaction
import com.rentetor.bil_lib.core.interfaces.IBPReaderActionListener
import com.rentetor.bil_lib.domain.EMVExperimentUtils
import com.rentetor.bil_lib.domain.HexUtil
import com.rentetor.bil_lib.domain.ReaderManagerBT
import com.rentetor.bil_lib.domain.SunmiHelper
import com.rentetor.bil_lib.domain.UtilsEncryptData
import com.rentetor.bil_lib.emv.SunmiEmvUtils
import com.rentetor.bil_lib.models.RentetorDao
import com.rentetor.bil_lib.models.entities.infoReader
import com.rentetor.bil_lib.models.entities.sunmi.TrxDataHolder
import com.rentetor.bil_lib.models.transaction.EMVConstants
import com.rentetor.bil_lib.tlv.BerTlv
import com.rentetor.bil_lib.tlv.TLV
import com.rentetor.bil_lib.tlv.TLVUtil
import com.rentetor.bil_lib.tlv.Tag
import com.rentetor.bil_lib.tlv.ThreadPoolUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sunmi.pay.hardware.aidl.AidlConstants
import com.sunmi.pay.hardware.aidlv2.bean.EMVCandidateV2
import com.sunmi.pay.hardware.aidlv2.bean.EMVTransDataV2
import com.sunmi.pay.hardware.aidlv2.bean.PinPadConfigV2
import com.sunmi.pay.hardware.aidlv2.bean.PinPadTextConfigV2
import com.sunmi.pay.hardware.aidlv2.emv.EMVListenerV2
import com.sunmi.pay.hardware.aidlv2.emv.EMVOptV2
import com.sunmi.pay.hardware.aidlv2.pinpad.PinPadOptV2
import com.sunmi.pay.hardware.aidlv2.readcard.CheckCardCallbackV2
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2
import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2
import com.sunmi.pay.hardware.aidlv2.tax.TaxOptV2

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.nio.charset.Charset
import java.util.Arrays
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.json.JSONObject

import sunmi.paylib.SunmiPayKernel

object SunmiHal : SunmiPayKernel.ConnectCallback {

    /**
     * Main-looper handler. Listener calls made from binder threads and coroutines are posted
     * through it, so ReaderManagerBT receives them on the main thread.
     */
    var handler: Handler = Handler(Looper.getMainLooper())
    private const val TAG = "SunmiHAL"

    /**
     * The tag constants are hex EMV tag names, passed as strings to setTlvList and getTlvList. The
     * value constants are fixed-width hex strings, such as the 12-digit amount limits.
     */
    const val AMEX_NFC_READER_CAPABILITIES = "9F6D"
    const val AMEX_ENHANCED_NFC_READER_CAPABILITIES = "9F6E"

    //Terminal EMV configuration
    const val CARD_DATA_INPUT_CAP = "DF8117"
    const val CVM_CAP_CVM_REQUIRED = "DF8118"
    const val CVM_CAP_NO_CVM_REQUIRED = "DF8119"
    const val KERNEL_CONFIG = "DF811B"
    const val SECURITY_CAP = "DF811F"
    const val MAG_STRIPE_CVM_CAP_CVM_REQUIRED = "DF811E"

    //MasterCard PayPass - contactless configuration
    const val CONTACTLESS_FLOOR_LIMIT = "DF8123"
    const val TAC_DEFAULT = "DF8120"
    const val TAC_ONLINE = "DF8122"
    const val TAC_DENIAL = "DF8121"
    /**
     * This is a value, not a tag: initEmvTlvData writes it under PAYWAVE_TTQ for op codes 1 and 2.
     */
    const val TTQ = "3380C000"
    const val KERNEL_ID = "DF810C"

    //MasterCard PayPass - related data configuration
    const val CONTACTLESS_TRX_LIMIT_ON_DEVICE_CVM = "DF8125"
    const val CONTACTLESS_TRX_LIMIT_NO_ON_DEVICE_CVM = "DF8124"
    const val MAG_STRIPE_CVM_CAP_NO_CVM_REQUIRED = "DF812C"
    const val CVM_REQUIRED_LIMIT = "DF8126"
    /**
     * Transaction-limit value used by initEmvTlvData. Op code 7 uses CONTACTLESS_LIMIT_AMEX
     * instead for the no-on-device-CVM limit and the CVM-required limit.
     */
    const val CONTACTLESS_LIMIT_ON_DEVICE_CVM = "999999999999"
    const val CONTACTLESS_LIMIT_AMEX = "000000150000"
    const val CAPABILITY = "capability"
    const val COUNTRY_CODE = "countryCode"
    const val CURRENCY_EXPONENT = "currencyExponent"
    const val PAYWAVE_TTQ = "9F66"

    //PayPass configuration
    const val MESSAGE_HOLD_TIME = "DF812D"
    const val HOLD_TIME_VALUE = "DF8130"

    /** The CVM-required limit initEmvTlvData sets for PayPass and payWave. */
    const val CONTACTLESS_LIMIT = "000000040001"

    //Data constants
    const val ZERO_FLOOR_LIMIT = "000000000000"
    const val ZERO_VAL = "000000000000"

    //Online senarios
    const val ONLINE_RESULT_APPROVAL = 0
    const val ONLINE_RESULT_DENIAL = 1
    const val ONLINE_RESULT_FAILED = 2

    const val MAX_TRANSACTION_TORN_RECORDS = "DF811D"
    const val MAX_TORN_TRX_LOG_RECORDS = "DF811D"

    /**
     * onTransResult compares against this code, but a match only changes what gets logged.
     */
    const val SUNMI_SUCCESS = 0

    //DUKPT key slot
    const val KEY_INDEX = 9

    //Callback values
    const val CAPTURE_TYPE = "captureType"

    /**
     * Service handles copied from mSMPayKernel in onConnectPaySDK. The lateinit ones throw if they
     * are touched before the pay service connects.
     */
    var mBasicOptV2: BasicOptV2? = null

    val mSMPayKernel = SunmiPayKernel.getInstance()
    lateinit var mEMVOptV2: EMVOptV2
    lateinit var mSecurityOptV2: SecurityOptV2

    var mReadCardOptV2: ReadCardOptV2? = null

    var mPinPadOptV2: PinPadOptV2? = null
    var mTaxOptV2: TaxOptV2? = null
    /**
     * Terminal settings from SunmiEmvUtils.getConfig, filled by initData. initEmvTlvData reads its
     * 5F2A and 5F36 entries, so a missing key reaches setTlvList as null.
     */
    private val configMap: MutableMap<String, String> = mutableMapOf()
    /**
     * True only between onConnectPaySDK and onDisconnectPaySDK. Both tryConnect and tryRead check
     * it before doing any work.
     */
    var isHALConnected = false
        private set
    /**
     * Maps codes to messages from the asset file. It stays null if loading failed, and then
     * getErrorMessage always returns the generic text.
     */
    private var errorCodes: Map<String, String>? = null
    private var bpReaderActionListener: WeakReference<IBPReaderActionListener>? = null

    lateinit var listener: EventListenerInitSDK

    lateinit var listenerTransaction: EventListenerTransaction
    lateinit var trxDataHolder: TrxDataHolder

    /**
     * Holds the caller's map from tryRead by reference. The captureType, track2,
     * deviceSerialNumber and messageError entries written here are therefore visible to the caller
     * and handed back to onTransactionFinished.
     */
    var transactionParameters: MutableMap<String, Any?> = mutableMapOf()

    /**
     * Gateway answer of the current sale as a flat map. doOnlineProcessTask refills it,
     * buildResultTLV reads it, and every finish callback passes it to ReaderManagerBT.
     */
    private var authorizationResult: MutableMap<String, Any?> = mutableMapOf()

    /**
     * Set by doOnlineProcess and reset by tryRead. Once it is true, a card error or the kernel's
     * end finishes the sale with the gateway answer instead of aborting it.
     */
    private var wentOnline = false
    /**
     * Empties the stored gateway answer, so a later finish callback does not pass on the previous
     * sale's result.
     */
    fun cleanDataTrx() {
        authorizationResult.clear()
    }

    /** Once the pay service answers: the terminal gets the stored key, and its reader counts as connected. */
    private suspend fun onConnectPaySdkTask() {
        injectKey(ReaderManagerBT.context)
        tryConnect()
    }

    /** A swipe was read and its tracks encrypted: the client hears of it, and continues the sale. */
    private fun onMagneticCardFound() {
        ReaderManagerBT.onMagneticCardFound(infoReader.type)
    }

    /**
     * Reports the abort of a swipe whose track 2 gave no PAN, using the localized message.
     */
    private fun onTransactionAbortedMagneticCardTask() {
        ReaderManagerBT.onTransactionAborted(ReaderManagerBT.context.getString(R.string.magnetic_card_last_digits_error))
    }

    /**
     * Tells the transaction listener that tryRead found the service disconnected.
     */
    private fun onTryReadFailedTask() {
        listenerTransaction.onErrorTransaction(ReaderManagerBT.context.getString(R.string.sunmi_reader_fail_connection))
    }

    /**
     * Tells the client the reader is waiting for a card, using the reader type that tryConnect
     * stored in infoReader.
     */
    private fun onTryReadStartedTask() {
        ReaderManagerBT.onReaderWaitingForCard(infoReader.type)
    }

    /**
     * The sale goes to the gateway. Its answer goes to the EMV kernel, which ends the read (onTransResult), for a
     * chip or a contactless card; a swipe has no kernel step, so the sale finishes here.
     */
    private suspend fun doOnlineProcessTask(cardType: Int) {
        // Suspends on the gateway call. The result is stored on ReaderManagerBT and copied into
        // authorizationResult, replacing the previous sale's values; a null result leaves the map
        // empty.
        val result = ReaderManagerBT.doTransaction()
        ReaderManagerBT.setObjectTransaction(result)
        authorizationResult.clear()
        result?.let { authorizationResult.putAll(it.toMap()) }
        if (cardType == AidlConstants.CardType.MAGNETIC.value) {
            handler.post { ReaderManagerBT.onTransactionFinished(transactionParameters, authorizationResult) }
        } else {
            // The status is compared with the text of the status constants, so it matches only
            // when the gateway map holds it as a string. Any other value, a missing one included,
            // counts as ONLINE_RESULT_FAILED.
            val status = when (authorizationResult["status"]) {
                EMVConstants.RENTETOR_STATUS_SUCCESS.toString() -> ONLINE_RESULT_APPROVAL
                EMVConstants.RENTETOR_STATUS_REJECTED.toString() -> ONLINE_RESULT_DENIAL
                else -> ONLINE_RESULT_FAILED
            }
            // A null result sends only the 8A tag built from the default error code; otherwise the
            // full response TLV built from authorizationResult is sent.
            importOnlineProcessStatus(status, buildResultTLV(if (result == null) null else authorizationResult))
        }
    }

    /**
     * Runs when the pay service binds. The option handles must be assigned before initData,
     * because its pool task uses mSecurityOptV2 and mEMVOptV2. runBlocking holds this callback
     * thread until the key is saved and tryConnect has reported to listener.
     */
    override fun onConnectPaySDK() {
        Log.d("sunmi", "called onConnectPaySDK")
        if (mSMPayKernel != null) {
            isHALConnected = true
            mEMVOptV2 = mSMPayKernel.mEMVOptV2
            mBasicOptV2 = mSMPayKernel.mBasicOptV2
            mPinPadOptV2 = mSMPayKernel.mPinPadOptV2
            mReadCardOptV2 = mSMPayKernel.mReadCardOptV2
            mSecurityOptV2 = mSMPayKernel.mSecurityOptV2
            mTaxOptV2 = mSMPayKernel.mTaxOptV2
            // initData fills configMap synchronously but leaves the key, AID and terminal setup to
            // a pool thread, which may still be running when the key is injected below.
            initData()
            hushBuzzer()
            runBlocking {
                onConnectPaySdkTask()
            }
        } else {
            Log.d("sunmi", "mSMPayKernel is null")
        }

    }

    /**
     * Writes {"buzzer":0} to the Reserved system parameter. Any failure, a null mBasicOptV2
     * included, is only logged.
     */
    private fun hushBuzzer() {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("buzzer", 0)
            mBasicOptV2!!.setSysParam("Reserved", jsonObject.toString())
        } catch (e: Throwable) {
            Log.d("sunmiHal", e.toString())
        }
    }

    /**
     * Marks the reader as unusable. Later tryRead calls report a connection failure until the
     * service connects again.
     */
    override fun onDisconnectPaySDK() {
        Log.d("sunmiHal", "called onDisconnectPaySDK")
        isHALConnected = false
    }

    /**
     * Starts binding; the outcome arrives later in onConnectPaySDK or onDisconnectPaySDK. listener
     * is assigned after initPaySDK returns, and tryConnect reads it from the connect callback.
     */
    fun initSumniHAL(context: Context, listener: EventListenerInitSDK) {
        mSMPayKernel.initPaySDK(context, this)
        this.listener = listener
        loadErrorCodes(context)
    }

    /**
     * A missing or unreadable asset leaves errorCodes null. Only IOException is caught here.
     */
    private fun loadErrorCodes(context: Context) {
        try {
            // Cargar desde archivo JSON en assets/sunmi/sunmi_errors.json
            errorCodes = loadErrorsFromAssets(context, "sunmi/sunmi_errors.json")
        } catch (e: IOException) {
            Log.d("SunmiHAL", e.toString())
        }
    }

    @Throws(IOException::class)
    private fun loadErrorsFromAssets(context: Context, filePath: String): Map<String, String> {
        val inputStream = context.resources.assets.open(filePath)
        val reader = BufferedReader(InputStreamReader(inputStream))

        val gson = Gson()
        val type = object : TypeToken<Map<String, String>>() {}.type

        return gson.fromJson(reader, type)
    }

    /**
     * Reports the connection state to listener. On success it also fills the shared infoReader
     * record, which the other callbacks read for the reader type.
     */
    fun tryConnect() {
        if (isHALConnected) {
            val infoDevice = mutableMapOf("serial-number" to "QPOS02700309116123000197")
            Log.d("sunmi", "reader connected")
            infoReader.statusReaderConection = true
            infoReader.type = ReaderManagerBT.readerBt.READER_TYPE_EMBEDDED_SUNMI
            infoReader.readerTypeName = "SUNMI"
            infoReader.serialNumber = "SUNMI-GENERIC-ULTRA-READER"
            listener.resultInitSdk(InitSDKResult.Success("sunmi reader connected"))
        } else {
            Log.d("sunmi", "reader fail connection")
            listener.resultInitSdk(
                InitSDKResult.Error(
                    Exception(
                        ReaderManagerBT.context.getString(
                            R.string.sunmi_reader_fail_connection
                        )
                    )
                )
            )
        }
    }

    /**
     * Copies the COUNTRY_MEXICO configuration into configMap, then loads the keys, the AID and RID
     * lists and the terminal parameters on a cached pool thread. Nothing waits for that thread;
     * initEmvTlvData only needs configMap, which is ready when this returns.
     */
    fun initData() {
        val sunmiParams = SunmiEmvUtils()
        configMap.putAll(sunmiParams.getConfig(sunmiParams.COUNTRY_MEXICO))
        Log.d("sunmiMap", configMap.toString())
        ThreadPoolUtil().executeInCachePool {
            sunmiParams.initKey(mSecurityOptV2)
            mEMVOptV2?.let { sunmiParams.initAidAndRid(it) }
            sunmiParams.setTerminalParam(configMap)
        }
    }

    /**
     * Reads the stored key and KSN as hex from RentetorDao and saves them into DUKPT slot
     * KEY_INDEX, the slot that getCurrentKSN advances. A RemoteException is logged and the reader
     * still counts as connected.
     */
    fun injectKey(context: Context) {
        var dao = RentetorDao()
        val ik = HexUtil.hexStringToByteArray(RentetorDao().getPEK(context))
        val idata = HexUtil.hexStringToByteArray(RentetorDao().getKSN(context))
        try {
            mSecurityOptV2.saveKeyDukpt(
                8,
                ik,
                null,
                idata,
                1,
                KEY_INDEX
            )
        } catch (e: RemoteException) {
            Log.e(TAG, "$e injectKey")
        }
    }

    /**
     * Must be called before tryRead, because failures and card errors are reported through this
     * lateinit field.
     */
    fun setListenerTransactionRentetor(listenerT: EventListenerTransaction) {
        listenerTransaction = listenerT
    }

    /**
     * Replaces the plain swipe payload with the encrypted one from UtilsEncryptData. When that
     * returns null, magneticPAN becomes an empty string instead of keeping the plain track data.
     */
    private fun cipherMagneticPAN(hodler: TrxDataHolder) {
        val magneticPanCipher = UtilsEncryptData.buildPlainMSCPayloadSunmi(
            hodler.magneticPAN,
            RentetorDao().getPEK(ReaderManagerBT.context)
        )
        var str: String = ""
        if (magneticPanCipher != null) {
            str = magneticPanCipher
        }
        hodler.magneticPAN = str
    }

    /**
     * Receives the result of checkCard. A swipe is handled entirely here, while a chip or
     * contactless card is handed to process(), which starts the EMV kernel. Each path first
     * records the capture type in transactionParameters and the card type in trxDataHolder, and
     * later steps branch on these.
     */
    var checkCardCallbackV2: CheckCardCallbackV2 =
        object : CheckCardCallbackV2.Stub() {
            override fun findMagCard(bundle: Bundle) {
                transactionParameters[CAPTURE_TYPE] = "msc"
                trxDataHolder.cardType = AidlConstants.CardType.MAGNETIC.value
                //SE RECIBE EL RESULTADO TIPO MCR
                val track1: String? = bundle.getString("TRACK1")
                val track2: String? = bundle.getString("TRACK2")
                val track3: String? = bundle.getString("TRACK3")
                // The PAN is the track 2 text before '='; for example "1234567890=99" gives
                // "1234567890". Without '=' the PAN stays null, and tryProcessTransaction later
                // aborts the swipe.
                if (track2 != null) {
                    val index = track2.indexOf("=")
                    if (index != -1) {
                        // Utiliza substring para obtener la subcadena antes del índice
                        trxDataHolder.pan = track2.substring(0, index)
                    }
                }
                // One KSN serves both the payload and trxDataHolder. getCurrentKSN advances the
                // counter on every call, so a second call would return a different value.
                val ksn = getCurrentKSN()
                val magneticPAN = "%s|%s|%s|%s".format(
                    Locale.US,
                    HexUtil.byteArrayToHexString(ksn),
                    track1,
                    "0",
                    track2
                )
                trxDataHolder.magneticPAN = magneticPAN
                trxDataHolder.ksn = ksn
                cipherMagneticPAN(trxDataHolder)
                // The client is told on the main thread; continuing the sale is left to
                // tryProcessTransaction.
                MainScope().launch(Dispatchers.Main) {
                    onMagneticCardFound()
                }
            }

            // Card-search errors go through die, which aborts or finishes the sale depending on
            // wentOnline.
            override fun onError(code: Int, message: String) {
                die(code, message)
            }

            override fun findICCard(atr: String) {
                transactionParameters[CAPTURE_TYPE] = "emvf"
                // Chip card detected
                trxDataHolder.cardType = AidlConstants.CardType.IC.value
                process()
            }

            override fun findRFCard(uuid: String) {
                // RF card detected
                transactionParameters[CAPTURE_TYPE] = "nfc"
                trxDataHolder.cardType = AidlConstants.CardType.NFC.value
                process()
            }

            override fun findICCardEx(info: Bundle) {
            }

            override fun findRFCardEx(info: Bundle) {
            }

            override fun onErrorEx(info: Bundle) {
            }
        }

    /**
     * Before going online, the sale is aborted with the message for code. After going online, the
     * gateway answer is already in authorizationResult, so the sale is finished with it.
     */
    private fun die(code: Int, message: String) {
        if (wentOnline) {
            ReaderManagerBT.onTransactionFinished(transactionParameters, authorizationResult)
        } else {
            ReaderManagerBT.onTransactionAborted(getErrorMessage(code))
        }
    }

    fun getErrorMessage(code: Int): String {
        val locale = Locale.getDefault()
        return getErrorMessage(code, locale)
    }

    /**
     * The code is looked up as its decimal text, for example -1 as "-1". A missing table or key
     * gives the generic_error string.
     */
    fun getErrorMessage(code: Int, locale: Locale): String {
        errorCodes?.let {
            val localizedMessage = it[code.toString()]
            if (localizedMessage != null) {
                return localizedMessage
            }
        }
        return ReaderManagerBT.context.getString(R.string.generic_error)
    }

    /**
     * Continues a swipe. A PAN from track 2 sends the encrypted payload online; a null PAN aborts
     * with the last-digits error message.
     */
    fun tryProcessTransaction() {
        if (trxDataHolder.pan != null) {
            doOnlineProcess()
        } else {
            onTransactionAbortedMagneticCard()
        }
    }

    /**
     * Tells the kernel the online step failed, then reports the abort on the main thread.
     */
    private fun onTransactionAbortedMagneticCard() {
        importOnlineProcessStatus(ONLINE_RESULT_FAILED, null)
        MainScope().launch(Dispatchers.Main) {
            onTransactionAbortedMagneticCardTask()
        }
    }

    /**
     * Reports the read to the client, works out the amount and starts the EMV flow. Every later
     * step arrives through the listener passed to transactProcess.
     */
    private fun process() {
        // Builds the label for onCardRead. A card type that matches none of the three branches
        // gives an empty label.
        val cardType = if (trxDataHolder.cardType == AidlConstants.CardType.IC.value) {
            "EMVF"
        } else if (trxDataHolder.cardType == AidlConstants.CardType.NFC.value) {
            "NFC"
        } else if (trxDataHolder.cardType == AidlConstants.CardType.MAGNETIC.value) {
            "MCR"
        } else {
            ""
        }
        //Acabas de leer una tarjeta
        ReaderManagerBT.onCardRead(
            ReaderManagerBT.readerBt.READER_TYPE_EMBEDDED_SUNMI,
            cardType,
            ""
        )
        val emvTransData = EMVTransDataV2()

            // Adds price and the optional tip, each rounded to two decimals with ROUND_HALF_DOWN;
            // for example price 12.345 and tip 1.5 give 12.34 + 1.50 = 13.84. price must be
            // present and numeric, because its toString() is parsed.
            var amountStr = BigDecimal(transactionParameters["price"].toString()) // sin tip
                .setScale(2, BigDecimal.ROUND_HALF_DOWN)
            //Check tipAmount is null or not
            if (transactionParameters["tip"] != null) {
                amountStr = amountStr.add(
                    BigDecimal(transactionParameters["tip"].toString())
                        .setScale(2, BigDecimal.ROUND_HALF_DOWN)
                ).setScale(2, BigDecimal.ROUND_HALF_DOWN)
            }

        // Amount in minor units as text: 13.84 × 100 = 1384.0000, scaled to 0 decimals, is sent as
        // "1384".
        emvTransData.amount =
            amountStr.multiply(BigDecimal("100.00")).setScale(0, BigDecimal.ROUND_HALF_DOWN)
                .toString()
        emvTransData.flowType = 1
        // Tells the kernel which interface the card was found on, as set by the checkCard
        // callback.
        emvTransData.cardType = trxDataHolder.cardType
        try {
            mEMVOptV2.transactProcess(emvTransData, object : EMVListenerV2.Stub() {
                // With fewer than two candidates, the first one is chosen at once. Otherwise the
                // client gets the names and must answer through onAplicationSelected with the
                // chosen index.
                override fun onWaitAppSelect(candidateList: List<EMVCandidateV2>, isFirstSelect: Boolean) {
                    val appName = getCandidateNames(candidateList)
                    Log.i(TAG, appName.contentToString())
                    if (candidateList.size < 2) {
                        mEMVOptV2.importAppSelect(0)
                    } else {
                        handler.post {
                            ReaderManagerBT.onEmvAppSelectionRequested(appName.toList())
                        }
                    }
                }

                // The final application selection is always accepted with status 0.
                override fun onAppFinalSelect(tag9F06Value: String) {
                    mEMVOptV2.importAppFinalSelectStatus(0)
                }

                // The kernel's card number becomes the PAN used for the PIN block. A null or empty
                // number imports no status here.
                override fun onConfirmCardNo(cardNo: String?) {
                    Log.d("SunmiHalCardNo", "called onConfirmCardNo")
                    if (cardNo != null && cardNo.isNotEmpty()) {
                        trxDataHolder.pan = cardNo
                        mEMVOptV2.importCardNoStatus(0)
                    }
                }

                // Sets the PIN pad texts and configuration, then starts the pad with a new
                // PinPadListener.
                override fun onRequestShowPinPad(pinType: Int, remainTimes: Int) {
                    // Customizing PIN Input Interface
                    val keypadView = PinPadTextConfigV2()
                    keypadView.inputPin = ReaderManagerBT.context.getString(R.string.request_pin)
                    keypadView.inputOfflinePin =
                        ReaderManagerBT.context.getString(R.string.request_offline_pin)
                    keypadView.reinputOfflinePinFormat =
                        ReaderManagerBT.context.getString(R.string.reinput_offline_pin)
                    keypadView.confirm = ReaderManagerBT.context.getString(R.string.btn_confirm_pin)
                    mPinPadOptV2!!.setPinPadText(keypadView)
                    val pinpadConfigV2 = PinPadConfigV2()
                    pinpadConfigV2.setPinPadType(0)
                    pinpadConfigV2.setPinType(pinType)
                    pinpadConfigV2.setOrderNumKey(false)
                    var pan_block = ByteArray(0)
                    try {
                        val pan = trxDataHolder.pan
                        // The PAN block is the 12 digits before the last one; for example
                        // "1234567890123456" gives "456789012345". The PAN must be non-null and at
                        // least 13 characters long.
                        val cardNo = pan!!.substring(pan.length - 13, pan.length - 1)
                        pan_block = cardNo.toByteArray(Charset.forName("US-ASCII"))
                    } catch (e: UnsupportedEncodingException) {
                        Log.e(TAG, e.toString())
                    }
                    pinpadConfigV2.setPan(pan_block)
                    // The timeout is in milliseconds, so 60 * 1000 is one minute.
                    pinpadConfigV2.setTimeout(60 * 1000)
                    pinpadConfigV2.setPinKeyIndex(12)
                    pinpadConfigV2.setMaxInput(12)
                    pinpadConfigV2.setMinInput(0)
                    pinpadConfigV2.setKeySystem(0)
                    pinpadConfigV2.setAlgorithmType(0)
                    pinpadConfigV2.setSupportbypass(true)
                    mPinPadOptV2!!.initPinPad(pinpadConfigV2, PinPadListener())
                }

                // Signature and certificate checks are answered with status 0 at once, without
                // asking the client.
                override fun onRequestSignature() {
                    mEMVOptV2.importSignatureStatus(0)
                }

                override fun onCertVerify(certType: Int, certInfo: String?) {
                    mEMVOptV2.importCertStatus(0)
                }

                // A fresh KSN is taken for the chip or contactless payload before doOnlineProcess
                // builds it from the kernel's TLV data.
                override fun onOnlineProc() {
                    trxDataHolder.ksn = getCurrentKSN()
                    doOnlineProcess()
                }

                // Ends the EMV flow. The localized message for code goes into
                // transactionParameters, then the sale is finished on the main thread with
                // whatever authorizationResult holds, which is empty when no gateway answer came.
                // Both branches end in the same handler post.
                override fun onTransResult(code: Int, desc: String?) {
                    val errorMsg = getErrorMessage(code)
                    transactionParameters["messageError"] = errorMsg
                    if (code == SUNMI_SUCCESS) {
                        Log.i(TAG, "Transaction was successful: $code")
                    }
                    if (wentOnline) {
                        Thread {
                            handler.post {
                                ReaderManagerBT.onTransactionFinished(
                                    transactionParameters,
                                    authorizationResult
                                )
                            }
                        }.start()
                    } else {
                        handler.post {
                            ReaderManagerBT.onTransactionFinished(
                                transactionParameters,
                                authorizationResult
                            )
                        }
                    }
                }

                // Data exchange requests are accepted with status 0.
                override fun onRequestDataExchange(cardNo: String?) {
                    mEMVOptV2.importDataExchangeStatus(0)
                }

                fun onTermRiskManagement() {
                    TODO("Not yet implemented")
                }

                // Picks a display name for each candidate: appPreName, else appLabel, else
                // appName, else an empty string. A null or empty list gives an empty array.
                private fun getCandidateNames(candidateList: List<EMVCandidateV2>?): Array<String> {
                    if (candidateList != null && candidateList.isNotEmpty()) {
                        val sa = Array(candidateList.size) { "" }
                        for (i in candidateList.indices) {
                            val candidate = candidateList[i]
                            var aidName: String? = candidate.appPreName
                            if (TextUtils.isEmpty(aidName)) {
                                aidName = candidate.appLabel
                            }
                            if (TextUtils.isEmpty(aidName)) {
                                aidName = candidate.appName
                            }
                            if (TextUtils.isEmpty(aidName)) {
                                aidName = ""
                            }
                            sa[i] = aidName ?: ""
                        }
                        return sa
                    }
                    return arrayOf()
                }

                fun onPreFirstGenAC() {
                    TODO("Not yet implemented")
                }

                override fun onCardDataExchangeComplete() {
                }

                override fun onConfirmationCodeVerified() {
                }
            })
        } catch (e: IOException) {
            Log.d("SunmiHAL", e.toString())
        }
    }

    /**
     * Answers onEmvAppSelectionRequested. idx is a position in the list of names sent to the
     * client, which follows the order of candidateList.
     */
    fun onAplicationSelected(idx: Int) {
        try {
            mEMVOptV2.importAppSelect(idx)
        } catch (e: RemoteException) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Advances the DUKPT counter in slot KEY_INDEX, then reads the new KSN into a 10-byte buffer,
     * so each call yields the next KSN.
     */
    fun getCurrentKSN(): ByteArray {
        val ksn = ByteArray(10)
        if (mSecurityOptV2 != null) {
            mSecurityOptV2.dukptIncreaseKSN(KEY_INDEX)
            mSecurityOptV2.dukptCurrentKSN(KEY_INDEX, ksn)
        }
        return ksn
    }

    /**
     * Starts one sale. It resets wentOnline and takes the caller's map and a new TrxDataHolder,
     * then either reports that the reader is not connected or prepares the kernel and waits for a
     * card.
     */
    fun tryRead(transactionParameters: MutableMap<String, Any?>) {
        wentOnline = false
        this.transactionParameters = transactionParameters
        trxDataHolder = TrxDataHolder()
        // Without a connection, both the reader manager and the transaction listener hear of the
        // failure, and no card search starts.
        if (!isHALConnected) {
            ReaderManagerBT.onReaderFailConnection(ReaderManagerBT.readerBt.READER_TYPE_EMBEDDED_SUNMI, 0)
            MainScope().launch(Dispatchers.Main) {
                onTryReadFailedTask()
            }
            return
        }
        try {
            // initEmvTlvData runs after initEmvProcess and before checkCard, so the settings are
            // in place before a card can arrive.
            mEMVOptV2.initEmvProcess()
            initEmvTlvData()
            MainScope().launch(Dispatchers.Main) {
                onTryReadStartedTask()
            }
            // Combines the three card types into one bitmask, so checkCard accepts a swipe, a chip
            // or a tap.
            val cardType = AidlConstants.CardType.IC.value or
                    AidlConstants.CardType.MAGNETIC.value or
                    AidlConstants.CardType.NFC.value
            // The outcome arrives in checkCardCallbackV2; the timeout value comes from
            // ReaderManagerBT.
            mReadCardOptV2!!.checkCard(
                cardType,
                checkCardCallbackV2,
                ReaderManagerBT.TIMEOUT_QPOS_SECONDS
            )
        } catch (e: RemoteException) {
            Log.e(TAG, "tryRead $e")
        }
    }

    /**
     * Builds the card payload and starts the gateway call on a coroutine. wentOnline is set first,
     * so from here on an error or the kernel's result finishes the sale instead of aborting it.
     */
    fun doOnlineProcess() {
        wentOnline = true
        val cardType = trxDataHolder.cardType
        val trackTwoData: String
        // A swipe sends the encrypted payload from findMagCard. A chip or tap sends the kernel's
        // TLV data with the KSN taken in onOnlineProc, or an empty string when getTlvData returned
        // null.
        if (cardType == AidlConstants.CardType.MAGNETIC.value) {
            trackTwoData = trxDataHolder.magneticPAN
        } else {
            val tlvData = getTlvData()
            if (tlvData != null) {
                trackTwoData = transformTLVSunmi(
                    tlvData,
                    trxDataHolder.ksn,
                    cardType
                )
            } else {
                Log.e(TAG, "tlv is null in doOnlineProcess")
                trackTwoData = ""
            }
        }
        transactionParameters["track2"] = trackTwoData
        transactionParameters["deviceSerialNumber"] = "SUNMI-${SunmiHelper.getSerialNumber()}"
        val readerPan = transactionParameters["track2"]
        // Dispatchers.Default keeps the gateway call off the kernel callback thread.
        // doOnlineProcessTask then either finishes the swipe itself or answers the kernel.
        MainScope().launch(Dispatchers.Default) {
            doOnlineProcessTask(cardType)
        }.start()
    }

    /**
     * Hands the gateway outcome to the kernel. For each of the five tags, the first match in
     * responseTLV fills the same position in scriptResult, and a tag that is not found stays an
     * empty string. Any exception is logged, and then the kernel gets no status from this call.
     */
    fun importOnlineProcessStatus(status: Int?, responseTLV: String?) {
        try {
            val scriptTemplate1 = arrayOf("71", "72", "91", "8A", "89")
            val scriptResult = arrayOf("", "", "", "", "")
            var i = 0
            val responseTlvBytes = HexUtil.hexStringToByteArray(responseTLV)
            while (i < scriptTemplate1.size) {
                val tlvList =
                    BerTlv.find(responseTlvBytes, Tag(scriptTemplate1[i++].toInt(16)))
                if (tlvList != null) {
                    scriptResult[i - 1] = tlvList.valueAsHexString
                }
            }

            val outData = ByteArray(1024)
            val ret =
                mEMVOptV2!!.importOnlineProcStatus(status!!, scriptTemplate1, scriptResult, outData)
            // A negative return is an error code; otherwise it is the number of bytes the kernel
            // wrote into outData, which is trimmed to that length for the log.
            if (ret < 0) {
                Log.e(TAG, "importOnlineProcessStatus error,code: $ret")
            } else {
                var outData = Arrays.copyOf(outData, ret)
                Log.e(
                    TAG,
                    "importOnlineProcessStatus outData: " + ByteUtils().bytes2HexStr(outData)
                )
            }
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "importOnlineProcessStatus $e")
        }
    }

    /**
     * Builds the response TLV hex for importOnlineProcessStatus: tag 8A from getResult, then 91,
     * 89 and the issuer scripts when the gateway sent them. With no gateway answer, only the 8A
     * tag is returned.
     */
    fun buildResultTLV(trxResult: MutableMap<String, Any?>?): String {
        val responseCode = getResult(trxResult)
        val tlvToSend = StringBuilder()
        if (trxResult == null) {
            tlvToSend.append(
                HexUtil.byteArrayToHexString(
                    BerTlv(
                        0x8A,
                        HexUtil.hexStringToByteArray(responseCode)
                    ).toByteArray()
                )
            )
            return tlvToSend.toString()
        }

        //CONDICION PARA VALIDAR TAGS
        if (responseCode.length == EMVConstants.EMV_RESPONSE_CODE_HEX_LENGTH) {
            tlvToSend.append(
                HexUtil.byteArrayToHexString(
                    BerTlv(0x8A, HexUtil.hexStringToByteArray(responseCode)).toByteArray()
                )
            )
        } else {
            tlvToSend.append(
                HexUtil.byteArrayToHexString(
                    BerTlv(0x8A, HexUtil.hexStringToByteArray(responseCode)).toByteArray()
                )
            )
        }

        // Tag 91 holds the ARPC followed by the response code and the response info; for example,
        // with no emvResponseCode the text "0000" follows the ARPC. The tag is added only when the
        // ARPC has exactly ARPC_HEX_LENGTH hex digits.
        val arpc = (trxResult["emvArpc"] as String?)
        var responseCodeVal = (trxResult["emvResponseCode"]?.toString() ?: "0000")
        var arpcResult = ((trxResult["emvResponseInfo"] as String?))
        if (arpc != null && arpc.length == EMVConstants.ARPC_HEX_LENGTH) {
            if (arpcResult == null) {
                arpcResult = "";
            }
            tlvToSend.append(
                HexUtil.byteArrayToHexString(
                    BerTlv(
                        0x91,
                        HexUtil.hexStringToByteArray(arpc + responseCodeVal + arpcResult)
                    ).toByteArray()
                )
            )
        }

        // The response info also goes on its own under tag 89 when it has
        // ISSUER_RESPONSE_HEX_LENGTH hex digits.
        if (arpcResult != null && arpcResult.length == EMVConstants.ISSUER_RESPONSE_HEX_LENGTH) {
            tlvToSend.append(HexUtil.byteArrayToHexString(
                BerTlv(0x89, HexUtil.hexStringToByteArray(arpcResult)).toByteArray()
            ))
        }

        // Scripts are appended as received, so the gateway must send them already TLV-encoded in
        // hex.
        val script = trxResult["emvIssScriptsData"] as String?
        if (script != null && script.isNotEmpty()) {
            tlvToSend.append(script)
        }

        return tlvToSend.toString()
    }

    /**
     * Maps the gateway status to a kernel response code: rejected to EMV_OL_SUCCESS_AAC, success
     * to EMV_OL_SUCCESS_TC, network error to EMV_OL_INVALID, anything else to EMV_OL_FAILED. A map
     * without a status counts as a network error, and a null map starts from
     * RENTETOR_STATUS_PROCESS_ERROR. The status must be numeric text.
     */
    private fun getResult(trxResult: MutableMap<String, Any?>?): String {
        // Base
        var responseCode = EMVConstants.RENTETOR_STATUS_PROCESS_ERROR

        if (trxResult != null) {
            val status: String? = trxResult["status"] as String?
            //Default network error
            responseCode = EMVConstants.RENTETOR_STATUS_NETWORK_ERROR
            if (status != null) {
                responseCode = status.toInt()
                // A network error also writes statusInfo into the map it was given, which during a
                // sale is authorizationResult, telling the user to check the history.
                if (responseCode == EMVConstants.RENTETOR_STATUS_NETWORK_ERROR) {
                    trxResult["statusInfo"] =
                        ReaderManagerBT.context.getString(R.string.connectivity_transaction_check_your_history)
                }
            }
        }
        return if (responseCode == EMVConstants.RENTETOR_STATUS_REJECTED) {
            EMVConstants.EMV_OL_SUCCESS_AAC
        } else if (responseCode == EMVConstants.RENTETOR_STATUS_SUCCESS) {
            EMVConstants.EMV_OL_SUCCESS_TC
        } else if (responseCode == EMVConstants.RENTETOR_STATUS_NETWORK_ERROR) {
            EMVConstants.EMV_OL_INVALID
        } else EMVConstants.EMV_OL_FAILED
    }

    /**
     * capture is used only to set the contactless flag; the payload format is left to
     * EMVExperimentUtils.
     */
    private fun transformTLVSunmi(tlv: String, ksn: ByteArray, capture: Int): String {
        var isContactless: Boolean = (capture == AidlConstants.CardType.NFC.value)
        return EMVExperimentUtils().buildTLVPayloadSunmi(tlv, ksn, isContactless)
    }

    /**
     * Collects the card and terminal TLV data for the online payload. It reads the main tag list,
     * then the same op codes that initEmvTlvData writes (1, 2 and 7), merging everything by tag
     * into one ordered map. A later read replaces an earlier value for the same tag but keeps that
     * tag's first position. Any exception returns null.
     */
    private fun getTlvData(): String? {
        try {
            val dataTagList1 =
                arrayOf(
                    "DF02",
                    "5F34",
                    "9F06",
                    "FF30",
                    "FF31",
                    "95",
                    "9B",
                    "9F36",
                    "9F26",
                    "9F27",
                    "DF31",
                    "5A",
                    "57",
                    "5F24",
                    "9F1A",
                    "9F33",
                    "9F35",
                    "9F40",
                    "9F03",
                    "9F10",
                    "9F37",
                    "9C",
                    "9A",
                    "9F02",
                    "5F2A",
                    "82",
                    "9F34",
                    "9F1E",
                    "84",
                    "4F",
                    "9F66",
                    "9F6C",
                    "9F09",
                    "9F41",
                    "9F63",
                    "5F20",
                    "9F12",
                    "50",
                    "9F16",
                    "9F21",
                    "9F4E",
                    "8E",
                    "5F25",
                    "9F07",
                    "9F0D",
                    "9F0E",
                    "9F0F",
                    "9F39",
                    "9F53",
                    "5F30",
                    "5F28",
                    "9F08",
                    "9F01",
                    "9F15",
                    "9F1C"
                )
            val tempData = ByteArray(2048)
            var nfcCardAppType = trxDataHolder.appSelect
            var datalen = 0
            var hexStr: String?
            val tlvMap: MutableMap<String, TLV> = LinkedHashMap()
            val cardType = trxDataHolder.cardType
            var flowID = 0
            // Only a contactless card reads the main list from another op code: appSelect 1 reads
            // op 2, appSelect 2 reads op 1, and anything else reads op 0. Chip cards always use op
            // 0.
            if (AidlConstants.CardType.NFC.value == cardType) {
                flowID = when (nfcCardAppType) {
                    1 -> 2
                    2 -> 1
                    else -> 0
                }
            }
            // The 2048-byte buffer is shared by all reads. Only the first datalen bytes of each
            // result are parsed, and a result of 0 or less adds nothing.
            datalen = mEMVOptV2.getTlvList(flowID, dataTagList1, tempData)
            if (datalen > 0) {
                val realResp =
                    Arrays.copyOf(tempData, datalen)
                hexStr = ByteUtils().bytes2HexStr(realResp)
                if (hexStr != null) tlvMap.putAll(TLVUtil.buildTLVMap(hexStr)) else Log.e(
                    TAG,
                    "hexStr is null in getTlvData"
                )
            }

            val payPassTags = arrayOf(
                MAG_STRIPE_CVM_CAP_CVM_REQUIRED,
                MAG_STRIPE_CVM_CAP_NO_CVM_REQUIRED,
                CVM_CAP_CVM_REQUIRED,
                CVM_CAP_NO_CVM_REQUIRED,
                SECURITY_CAP,
                CARD_DATA_INPUT_CAP,
                CONTACTLESS_TRX_LIMIT_NO_ON_DEVICE_CVM,
                CONTACTLESS_TRX_LIMIT_ON_DEVICE_CVM,
                AMEX_NFC_READER_CAPABILITIES,
                KERNEL_CONFIG,
                "9F53",
                KERNEL_ID,
                "9F1D",
                HOLD_TIME_VALUE,
                MESSAGE_HOLD_TIME,
                "DF811C",
                MAX_TRANSACTION_TORN_RECORDS,
                "9F7C"
            )

            datalen = mEMVOptV2.getTlvList(1, payPassTags, tempData)

            if (datalen > 0) {
                val realResp =
                    Arrays.copyOf(tempData, datalen)
                hexStr = ByteUtils().bytes2HexStr(realResp)
                if (hexStr != null) {
                    tlvMap.putAll(TLVUtil.buildTLVMap(hexStr))
                } else {
                    Log.e(
                        TAG, "hexStr is null in getTlvData payPassTags"
                    )
                }
            }

            val payWaveTags = arrayOf(
                MAG_STRIPE_CVM_CAP_CVM_REQUIRED,
                MAG_STRIPE_CVM_CAP_NO_CVM_REQUIRED,
                CVM_CAP_CVM_REQUIRED,
                CVM_CAP_NO_CVM_REQUIRED,
                SECURITY_CAP,
                CARD_DATA_INPUT_CAP,
                CONTACTLESS_TRX_LIMIT_NO_ON_DEVICE_CVM,
                CONTACTLESS_TRX_LIMIT_ON_DEVICE_CVM,
                AMEX_NFC_READER_CAPABILITIES,
                KERNEL_CONFIG,
                "9F53",
                KERNEL_ID,
                "9F1D",
                HOLD_TIME_VALUE,
                MESSAGE_HOLD_TIME,
                "DF811C",
                MAX_TRANSACTION_TORN_RECORDS,
                "9F7C",
                "9F34",
                "9F6C"
            )

            datalen = mEMVOptV2.getTlvList(2, payWaveTags, tempData)

            if (datalen > 0) {
                val realResp =
                    Arrays.copyOf(tempData, datalen)
                hexStr = ByteUtils().bytes2HexStr(realResp)
                if (hexStr != null) tlvMap.putAll(TLVUtil.buildTLVMap(hexStr)) else Log.e(
                    TAG, "hexStr is null in getTlvData payWave"
                )

            }

            val tags = arrayOf(
                MAG_STRIPE_CVM_CAP_CVM_REQUIRED,
                MAG_STRIPE_CVM_CAP_NO_CVM_REQUIRED,
                CVM_CAP_CVM_REQUIRED,
                CVM_CAP_NO_CVM_REQUIRED,
                SECURITY_CAP,
                CARD_DATA_INPUT_CAP,
                CONTACTLESS_TRX_LIMIT_NO_ON_DEVICE_CVM,
                CONTACTLESS_TRX_LIMIT_ON_DEVICE_CVM,
                KERNEL_CONFIG,
                "9F53",
                KERNEL_ID,
                "9F1D",
                HOLD_TIME_VALUE,
                MESSAGE_HOLD_TIME,
                "DF811C",
                MAX_TRANSACTION_TORN_RECORDS,
                "9F7C",
                "9F34",
                "9F6C",
                "9F71"
            )

            datalen = mEMVOptV2.getTlvList(7, tags, tempData)

            if (datalen > 0) {
                val realResp =
                    java.util.Arrays.copyOf(tempData, datalen)
                hexStr = ByteUtils().bytes2HexStr(realResp)
                if (hexStr != null) tlvMap.putAll(TLVUtil.buildTLVMap(hexStr)) else Log.e(
                    TAG, "hexStr is null in getTlvData payWave"
                )

            }

            // Tag 9F6E is read from op 1, 2 or 7, in that order, only when none of the earlier
            // reads returned it with a value.
            tryRead9F6E(1, tlvMap)
            tryRead9F6E(2, tlvMap)
            tryRead9F6E(7, tlvMap)

            // TLVs with an empty value are dropped; the rest are re-encoded as hex and joined in
            // map order.
            val sb = StringBuilder()
            for (key in tlvMap.keys) {
                val tlvObj = tlvMap[key]
                if (tlvObj == null || "" == tlvObj.value) {
                    //skip
                } else {
                    sb.append(tlvObj.recoverToHexStr())
                    // Only the tag is logged; values may hold card data
                    Log.i(TAG, String.format("%s)", tlvObj.tag))
                }
            }
            return sb.toString()
        } catch (e: java.lang.Exception) {
            Log.e(TAG, e.toString())
            return null
        }
    }

    private fun tryRead9F6E(opCode: Int, tlvMap: MutableMap<String, TLV>) {
        //Checks if tag already exists ...
        tryReadIfNotExists(
            AMEX_ENHANCED_NFC_READER_CAPABILITIES, opCode,
            tlvMap
        )
    }

    /**
     * The first op code that returns a value for the tag wins, because later calls return early.
     */
    private fun tryReadIfNotExists(tag: String, opCode: Int, tlvMap: MutableMap<String, TLV>) {
        val exitsTlvObj: TLV? = tlvMap[tag]
        //Tag already present with a value, nothing to read
        if (exitsTlvObj != null && !TextUtils.isEmpty(exitsTlvObj.value)) return

        //Try to read the tag from the kernel ...
        val dataTagList1 =
            arrayOf(tag)
        val tempData = ByteArray(2048)
        var datalen: Int
        var hexStr: String?

        datalen = mEMVOptV2.getTlvList(opCode, dataTagList1, tempData)
        if (datalen > 0) {
            val realResp = Arrays.copyOf(tempData, datalen)
            hexStr = ByteUtils().bytes2HexStr(realResp)
            if (hexStr != null) tlvMap.putAll(TLVUtil.buildTLVMap(hexStr)) else Log.e(
                TAG,
                "hexStr is null in tryReadIfNotExists"
            )

        }
    }

    /**
     * Writes the per-sale terminal TLV settings: the currency tags from configMap under op 0, then
     * fixed defaults under ops 1, 2 and 7. Each values array is matched to its tags array by
     * position, so both must keep the same length and order; for example CONTACTLESS_FLOOR_LIMIT,
     * seventh in tags2, takes ZERO_FLOOR_LIMIT, seventh in values2. A RemoteException stops the
     * remaining writes.
     */
    private fun initEmvTlvData() {
        // EMV TAGs (required)
        try {
            var tags1 = arrayOf(
                "5F2A",
                "5F36",
            )
            var values1 = arrayOf(
                configMap["5F2A"],
                configMap["5F36"],
            )
            mEMVOptV2.setTlvList(0, tags1, values1)

            //MASTERCARD PAYPASS - default settings
            var tags2 = arrayOf(
                CARD_DATA_INPUT_CAP,
                CVM_CAP_CVM_REQUIRED,
                CVM_CAP_NO_CVM_REQUIRED,
                SECURITY_CAP,
                MAG_STRIPE_CVM_CAP_CVM_REQUIRED,
                MAG_STRIPE_CVM_CAP_NO_CVM_REQUIRED,
                CONTACTLESS_FLOOR_LIMIT,
                CONTACTLESS_TRX_LIMIT_NO_ON_DEVICE_CVM,
                CONTACTLESS_TRX_LIMIT_ON_DEVICE_CVM,
                CVM_REQUIRED_LIMIT,
                KERNEL_CONFIG,
                MAX_TRANSACTION_TORN_RECORDS,
                TAC_ONLINE,
                TAC_DEFAULT,
                TAC_DENIAL,
                PAYWAVE_TTQ
            )
            var values2 = arrayOf(
                "E0",
                "24",
                "04",
                "E8",
                "10",
                "00",
                ZERO_FLOOR_LIMIT,
                CONTACTLESS_LIMIT_ON_DEVICE_CVM,
                CONTACTLESS_LIMIT_ON_DEVICE_CVM,
                CONTACTLESS_LIMIT,
                "30",
                "02",
                "0020008000",
                "000000000000",
                "000000000000",
                TTQ
            )
            // Op codes 1 and 2 receive identical tags and values.
            mEMVOptV2.setTlvList(
                1,
                tags2,
                values2
            ) //PAYPASS

            //PAYWAVE - default settings
            var tags3 = arrayOf(
                CARD_DATA_INPUT_CAP,
                CVM_CAP_CVM_REQUIRED,
                CVM_CAP_NO_CVM_REQUIRED,
                SECURITY_CAP,
                MAG_STRIPE_CVM_CAP_CVM_REQUIRED,
                MAG_STRIPE_CVM_CAP_NO_CVM_REQUIRED,
                CONTACTLESS_FLOOR_LIMIT,
                CONTACTLESS_TRX_LIMIT_NO_ON_DEVICE_CVM,
                CONTACTLESS_TRX_LIMIT_ON_DEVICE_CVM,
                CVM_REQUIRED_LIMIT,
                KERNEL_CONFIG,
                MAX_TRANSACTION_TORN_RECORDS,
                TAC_ONLINE,
                TAC_DEFAULT,
                TAC_DENIAL,
                PAYWAVE_TTQ
            )
            var values3 = arrayOf(
                "E0",
                "24",
                "04",
                "E8",
                "10",
                "00",
                ZERO_FLOOR_LIMIT,
                CONTACTLESS_LIMIT_ON_DEVICE_CVM,
                CONTACTLESS_LIMIT_ON_DEVICE_CVM,
                CONTACTLESS_LIMIT,
                "30",
                "02",
                "0020008000",
                "000000000000",
                "000000000000",
                TTQ
            )
            mEMVOptV2.setTlvList(
                2,
                tags3,
                values3
            )

            //Amex Contactless Settings - default
            var tags7 = arrayOf(
                CARD_DATA_INPUT_CAP,
                CVM_CAP_CVM_REQUIRED,
                CVM_CAP_NO_CVM_REQUIRED,
                SECURITY_CAP,
                MAG_STRIPE_CVM_CAP_CVM_REQUIRED,
                MAG_STRIPE_CVM_CAP_NO_CVM_REQUIRED,
                CONTACTLESS_FLOOR_LIMIT,
                CONTACTLESS_TRX_LIMIT_NO_ON_DEVICE_CVM,
                CONTACTLESS_TRX_LIMIT_ON_DEVICE_CVM,
                CVM_REQUIRED_LIMIT,
                AMEX_NFC_READER_CAPABILITIES,
                AMEX_ENHANCED_NFC_READER_CAPABILITIES,
                "DF8168",
                "DF8169",
                "9F35"
            )
            // Op 7 differs from ops 1 and 2. It takes CONTACTLESS_LIMIT_AMEX for the
            // no-on-device-CVM limit and the CVM-required limit, and it adds the reader capability
            // tags. It sets no kernel configuration, TAC, torn-record or TTQ values.
            var values7 = arrayOf(
                "E0",
                "24",
                "04",
                "E8",
                "10",
                "00",
                ZERO_FLOOR_LIMIT,
                CONTACTLESS_LIMIT_AMEX,
                CONTACTLESS_LIMIT_ON_DEVICE_CVM,
                CONTACTLESS_LIMIT_AMEX,
                "C0",
                "20C00000",
                "00",
                "00",
                "21"
            )
            mEMVOptV2.setTlvList(
                7,
                tags7,
                values7
            ) //EAMEX
        } catch (e: RemoteException) {
            Log.e(TAG, "initEMVTlVData $e")
        }
    }
}
