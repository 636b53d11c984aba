/*
 * Shows a card transaction's summary next to a signature pad and returns the captured signature to
 * the calling screen through setResult. onCreate reads intent extras and picks one of three modes:
 * re-signature from a JSON ticket, a vales mode that returns the signature as Base64, or the
 * normal post-payment signature. Events from the pad (a stroke, a stroke out of bounds) show and
 * hide the clean and send buttons. The send button either encodes the bitmap for vales or, when
 * the device is online, compresses it to PNG and sends it from a background coroutine. Dialog
 * callbacks arrive in onPositiveClick and are told apart only by integer tags.
 */
package com.rentetor.bil_lib

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.rentetor.bil_lib.controllers.RentetorSDK
import com.rentetor.bil_lib.databinding.ActivitySignatureRefreshBinding
import com.rentetor.bil_lib.domain.ConnectivityNetworkManager
import com.rentetor.bil_lib.domain.ImageUtils
import com.rentetor.bil_lib.models.RentetorDao
import com.rentetor.bil_lib.models.CardUtils
import com.rentetor.bil_lib.models.PagosUtils
import com.rentetor.bil_lib.models.UtilsSdk
import com.rentetor.bil_lib.models.entities.BPTransaction
import com.rentetor.bil_lib.models.entities.DataSuccessfulTransaction
import com.rentetor.bil_lib.models.entities.TicketDeliveryInfo
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The activity is the single listener for its buttons, the signature pad and its own dialogs, so
 * every interaction ends up in onClick, the pad callbacks or onPositiveClick.
 */
class SignatureActivity : AppCompatActivity(), View.OnClickListener,
    SquareSignatureView.OnSignatureEventListener, IDialogListener {
    /**
     * Inflated on first access; the setContentView call in onCreate is that first access, so every
     * later binding reference points into the displayed view tree.
     */
    private val binding by lazy { ActivitySignatureRefreshBinding.inflate(layoutInflater) }

    val SIGNATURE_TIMEOUT_MILLIS = 30_000

    /**
     * Assigned in onCreate before any listener is registered, which is why the handlers
     * dereference it with !!.
     */
    private var signatureView: SquareSignatureView? = null
    /**
     * Holds the one dialog that dismissDialog can close: the progress dialogs from sendSignature
     * and from the exit-warning branch of onPositiveClick.
     */
    private var dialog: DialogFragment? = null
    var mMonto: String? = null
    private var mIDTransaction: String? = null
    private var mAutorization: String? = null
    /**
     * Set by prepareForSignature (only when TransactionData is present) or by prepareForRefirma;
     * reading it before either has run throws, because it is lateinit.
     */
    lateinit var idTransaction: String
    private var mName: String? = null
    private var mtotalTip: String? = null
    /**
     * A null or non-positive value makes sendSignature show a saving progress dialog.
     */
    private var mInnerTxID:Long? = null
    /**
     * After a clear, decides whether the clean button turns into a cancel button (true) or is
     * hidden (false).
     */
    private var isResignature = false

    /**
     * Filled from the "pendingSignature" int array in re-signature mode; the exit-warning branch
     * of onPositiveClick moves the first entry into rejectedTransactions.
     */
    private var pendingTransactions: MutableList<Int> = mutableListOf()
    private var rejectedTransactions: MutableList<Int> = mutableListOf()

    private var snackbar: Snackbar? = null

    lateinit var signatureBytes: ByteArray

    var pan:String? = null
    /**
     * Comes from TransactionData.msi, or from UtilsSdk.getMsiDefault when that is null; a negative
     * value hides the MSI label.
     */
    var msiSelected = 0
    private var transactionId:Long? = null
    /**
     * Chooses which branch of onClick the send button takes.
     */
    private var isVales = false
    var dataSuccesfulTransaction: DataSuccessfulTransaction? = null
    private var ticketDelivery:TicketDeliveryInfo? = null
    private var integrationDeviceID: String? = null

    private val REQUEST_CODE_SEND_SIGNA = 999
    private val MAIL_ACTIVITY_REQUEST_CODE = 991
    /**
     * Of these request codes, only MAIL_ACTIVITY_REQUEST_CODE is checked in onActivityResult.
     */
    private val REQUEST_CODE_PIN = 666
    private val REQUEST_TRANSACTION_DETAIL = 42
    private lateinit var handler:Handler

    /**
     * Extra keys. Callers must use the same strings when they build the intent that opens this
     * screen.
     */
    val TX_INNER_ID_EXTRA = "tx_inner_id"
    val NAME = "name"
    val SHOW_REMOVE_CARD_DIALOG = "showRemoveCard"
    val RESIGNATURE_TICKET_JSON = "ticketJson"
    val RESIGNATURE_IS_FROM_HISTORY = "fromHistory"
    val SIGNATURE_IF_FROM_VALES_REQUEST = "SIGNATURE_IF_FROM_VALES_REQUEST"
    val SIGNATURE_VALES_B64SIGNATURE = "SIGNATURE_VALES_B64SIGNATURE"
    val MONEY_FORMAT = "#,##0.00"
    val VALES_TITLE = "VALES_TITLE"
    val SKIP_SIGNATURE_AFTER_TRIES = "skipSignatureAfterTries"

    /**
     * Tags compared in onPositiveClick to tell apart which dialog's positive button was pressed.
     */
    private val PENDING_SIGNATURE_TAG = 92001
    private val WARN_EXIT_NO_RESIGNATURE_TAG = 92002
    private val SIGNATURE_OUTSIDE_BOUNDS_TAG = 92003

    /**
     * No branch in onPositiveClick matches this tag, so accepting the remove-card dialog only
     * closes it.
     */
    private val REMOVE_CARD_WARNING_TAG = 92004
    /**
     * Read back from savedInstanceState in onCreate. When a value was saved, it keeps the
     * remove-card dialog from appearing again after the activity is recreated.
     */
    private var shownSignatureWarning = false
    /**
     * Read with getInt, so it is 0 when the caller does not pass SKIP_SIGNATURE_AFTER_TRIES.
     */
    private var maxSignatureValidationAttempts = 0
    private var signatureValidationAttempts = 0

    val DIALOG_TAG_SKIP_SIGNATURE = 92005
    /**
     * False only when a re-signature was opened with RESIGNATURE_IS_FROM_HISTORY. It decides what
     * dismissAndGo returns and what the exit-warning dialog does.
     */
    private var goesToMain = true

    val USER_SKIPPED_SIGNATURE = "userSkippedSignature"

    /**
     * Checks connectivity again every time the screen returns to the foreground, so the offline
     * snackbar matches the current state.
     */
    override fun onResume() {
        super.onResume()
        updateConnectionStatus()
    }

    /**
     * The order matters: the content view comes first, because the mode setup below writes into
     * binding views and the signature view is added to binding.frameSignature. The mode check
     * tests RESIGNATURE_TICKET_JSON before the vales key, so a re-signature ticket wins when both
     * are present.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // A true rotation setting locks the screen in portrait; otherwise it is locked in
        // landscape.
        requestedOrientation = if (UtilsSdk.getSignatureRotation()) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        handler = Handler(Looper.getMainLooper())
        if (savedInstanceState != null) {
            shownSignatureWarning = savedInstanceState.getBoolean("shownSignatureWarning")
        }

        // create the signature view and add it to the layout
        signatureView = SquareSignatureView(this, null)
        signatureView!!.setBackgroundResource(R.drawable.bg_signature_regular)

        // Registers this activity for onDrawingSignature, showSignatureError and
        // notifySignatureReset.
        signatureView!!.addOnSignatureEventListener(this)
        signatureView!!.setDrawOutside(false)

        val widgetLayout = binding.frameSignature
        val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        widgetLayout.addView(signatureView, layoutParams)
        widgetLayout.setDrawingCacheEnabled(true)

        binding.btnCompleteSendSignature.setOnClickListener(this)

        binding.btnCleanSignature.setOnClickListener(this)

        pendingTransactions = mutableListOf()
        rejectedTransactions = mutableListOf()

        integrationDeviceID = intent.getStringExtra("tokenTempID")

        // intent.extras!! throws when the intent has no extras at all. The catch only logs, which
        // leaves the pad on screen but no mode prepared.
        try {
            if (intent.extras!!.containsKey(RESIGNATURE_TICKET_JSON)) {
                // Opening from history sets goesToMain to false, so leaving later returns
                // RESULT_CANCELED instead of the transaction data.
                goesToMain = !intent.extras!!.containsKey(RESIGNATURE_IS_FROM_HISTORY)
                isResignature = true
                prepareForRefirma()
            } else if (intent.extras!!.containsKey(SIGNATURE_IF_FROM_VALES_REQUEST)) {
                isResignature = false
                isVales = true
                prepareForVales()
            } else {
                isResignature = false
                prepareForSignature()
            }
        } catch (e: Exception) {
            Log.e("SignatureActivity", "Error " + e.message + " from on create")
        }
    }

    /**
     * When TransactionData is missing, this only logs, and every label keeps what the layout gave
     * it.
     */
    private fun prepareForSignature() {
        val bundle = intent.extras
        val showRemoveCard = bundle!!.getBoolean(
            SHOW_REMOVE_CARD_DIALOG,
            false
        )
        dataSuccesfulTransaction = intent.extras!!.getParcelable("TransactionData")
        if (dataSuccesfulTransaction != null) {
            // getLong returns 0 when "transactionid" is absent, so the id becomes "0" in that
            // case.
            mIDTransaction = java.lang.Long.toString(intent.extras!!.getLong("transactionid"))
            mAutorization = if (
                dataSuccesfulTransaction?.result?.autorization != null
            ) dataSuccesfulTransaction?.result?.autorization else "información desconocida"

            idTransaction = mIDTransaction ?: "could not obtain the id"

            mInnerTxID = intent.extras!!.getLong(TX_INNER_ID_EXTRA)
            mName = if (dataSuccesfulTransaction?.result?.name != null) dataSuccesfulTransaction?.result?.name else "información desconocida"

            transactionId = intent.extras!!.getLong("transactionid")
            pan = if (dataSuccesfulTransaction?.pan != null) dataSuccesfulTransaction?.pan else "información desconocida"
            mMonto = if (dataSuccesfulTransaction?.amount != null) dataSuccesfulTransaction?.amount else "información desconocida"
            mtotalTip = if (dataSuccesfulTransaction?.tip != null) dataSuccesfulTransaction?.tip else "0.0"
            msiSelected = dataSuccesfulTransaction?.msi ?: UtilsSdk.getMsiDefault()
            ticketDelivery = dataSuccesfulTransaction?.ticket_delivery_info

            // The limit is stored here for the skip-signature flow that DIALOG_TAG_SKIP_SIGNATURE
            // ends in goToSendTicket.
            maxSignatureValidationAttempts = intent.extras!!.getInt(SKIP_SIGNATURE_AFTER_TRIES)

            // Only negative values hide the label here, so 0 is displayed; prepareForRefirma also
            // hides 0.
            if (msiSelected < 0) {
                binding.txtMsi.visibility = View.GONE
            } else {
                binding.txtMsi.text = getString(R.string.msi_format, msiSelected)
            }

            // Maps the card-type code to an issuer icon; -1 and 0 share the same icon. A code
            // outside -1..8 leaves the layout's image in place.
            when (CardUtils.getCardType(pan)) {
                -1 -> binding.imgIssuer.setImageResource(R.drawable.ic_mastercard_nu)
                0 -> binding.imgIssuer.setImageResource(R.drawable.ic_mastercard_nu)
                1 -> binding.imgIssuer.setImageResource(R.drawable.ic_visa_nu)
                2 -> binding.imgIssuer.setImageResource(R.drawable.ic_carnet_nu)
                3 -> binding.imgIssuer.setImageResource(R.drawable.ic_amex_nu)
                4 -> binding.imgIssuer.setImageResource(R.drawable.ic_sodexo_nu)
                5 -> binding.imgIssuer.setImageResource(R.drawable.ic_sivale_nu)
                6 -> binding.imgIssuer.setImageResource(R.drawable.ic_ticket_nu)
                7 -> binding.imgIssuer.setImageResource(R.drawable.ic_efectivale_nu)
                8 -> binding.imgIssuer.setImageResource(R.drawable.ic_monederococacola_nu)
            }


            // mMonto must be a decimal string here: the fallback text makes the BigDecimal
            // constructor throw, and onCreate's catch then skips the rest of this setup. HALF_DOWN
            // rounds a tie toward zero, so "1234.565" becomes 1234.56 and is shown as "$1,234.56".
            val bigDecimalAmountTmp = BigDecimal(mMonto).setScale(2, RoundingMode.HALF_DOWN)
            binding.txtAmount.text = numberToMoney(bigDecimalAmountTmp.toString())
            binding.txtCardHolder.text = mName ?: "Holder name"
            Log.d("tip", "la propina antes de la conversión es $mtotalTip")
            // A null tip becomes "0.0" above, so both of these strings mean there is no tip to
            // show.
            if (mtotalTip == "null" || mtotalTip == "0.0") {
                binding.txtTip.visibility = View.INVISIBLE
            } else {
                val bigDecimalTipTmp = BigDecimal(mtotalTip).setScale(2, RoundingMode.HALF_DOWN)
                Log.d("tip", "la propina llego como $bigDecimalTipTmp y la condición es ${bigDecimalTipTmp==BigDecimal.ZERO}")
                if (bigDecimalTipTmp != BigDecimal.ZERO) {
                    binding.txtTip.text = getString(
                            R.string.desglose_format,
                            numberToMoney(bigDecimalTipTmp.toString())
                        )
                    // With a tip, the big amount shows the total and txtTip shows the breakdown.
                    // For example, 100.00 plus 15.50 shows "$115.50", and the tip goes into
                    // desglose_format as "$15.50".
                    binding.txtAmount.text =
                        numberToMoney(bigDecimalAmountTmp.add(bigDecimalTipTmp).setScale(2, RoundingMode.HALF_DOWN).toString())
                } else {
                    binding.txtTip.visibility = View.INVISIBLE
                }
            }

            binding.txtCardHolder.text = mName ?: "Holder name"
            binding.txtAuth.text = getString(R.string.autorizacion_format, mAutorization)
            binding.txtMaskedPan.text = getMaskedTrack2(pan)

            // Shown at most once per activity instance, and not again after recreation when the
            // saved flag is true.
            if (showRemoveCard && !shownSignatureWarning) {
                val dialog = YesNoDialog.newInstance(
                    R.string.please_get_signature,
                    R.string.remove_card,
                    this,
                    R.string.aceptar_caps,
                    R.string.no_recordar_caps,
                    R.style.Rentetor_Material_Dialog_Theme_Light
                ).withTag(REMOVE_CARD_WARNING_TAG)

                DialogUtils.showDialog(supportFragmentManager, dialog)
                shownSignatureWarning = true
            }

        } else
            Log.e("SignatureActivity", "dataSuccesFull null from prepareSignature")
    }

    /**
     * The dialog gets no listener, so its button only closes it and the activity stays open.
     */
    private fun showAlertDialog() {
        val dialog = SimpleDialog.newInstance(
            R.string.error_back_signature,
            0,
            R.string.aceptar,
            R.style.Rentetor_Material_Dialog_Theme_Light
        )

        DialogUtils.showDialog(supportFragmentManager, dialog)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        showAlertDialog()
    }

    /**
     * Returns true for every key code, so all key presses are consumed, not only back.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                showAlertDialog()
            }
        }
        return true
    }

    /**
     * Reuses the summary labels for the vales flow: the amount label shows the caller's title, and
     * the tip and holder labels show instructions. Card-specific views are hidden.
     */
    private fun prepareForVales() {
        val title = intent.getStringExtra(VALES_TITLE)
        binding.txtAmount.text = title
        binding.txtTip.setText(R.string.vales_enter_signature)
        binding.txtCardHolder.setText(R.string.onfinish_touch_continue)
        binding.txtAuth.visibility = View.GONE
        binding.txtMaskedPan.visibility = View.GONE
        binding.txtMsi.visibility = View.GONE
        binding.imgIssuer.visibility = View.GONE
    }

    @Throws(Exception::class)
    private fun prepareForRefirma() {

        // The ticket is parsed with Gson into BPTransaction; its amount, tip, PAN, plan and
        // authorization fill the same labels as the normal mode.
        val ticketJson = intent.extras!!.getString(RESIGNATURE_TICKET_JSON)
        val bpTransaction = Gson().fromJson(ticketJson, BPTransaction::class.java)

        if (intent.hasExtra("pendingSignature")) {
            val pending = intent.extras!!.getIntArray("pendingSignature")
            // The extra is removed once it has been read. Without that, a second call from the
            // PENDING_SIGNATURE_TAG branch would add the same ids to pendingTransactions again.
            intent.removeExtra("pendingSignature")
            pending?.forEach { pendingTransactions.add(it) }
        }

        idTransaction = bpTransaction.id.toString()
        mIDTransaction = idTransaction


        binding.txtMaskedPan.text = getMaskedTrack2(bpTransaction.maskedPAN)
        when (CardUtils.getCardType(bpTransaction.maskedPAN)) {
            -1 -> binding.imgIssuer.setImageResource(R.drawable.ic_mastercard_nu)
            0 -> binding.imgIssuer.setImageResource(R.drawable.ic_mastercard_nu)
            1 -> binding.imgIssuer.setImageResource(R.drawable.ic_visa_nu)
            2 -> binding.imgIssuer.setImageResource(R.drawable.ic_carnet_nu)
            3 -> binding.imgIssuer.setImageResource(R.drawable.ic_amex_nu)
            4 -> binding.imgIssuer.setImageResource(R.drawable.ic_sodexo_nu)
            5 -> binding.imgIssuer.setImageResource(R.drawable.ic_sivale_nu)
            6 -> binding.imgIssuer.setImageResource(R.drawable.ic_ticket_nu)
            7 -> binding.imgIssuer.setImageResource(R.drawable.ic_efectivale_nu)
            8 -> binding.imgIssuer.setImageResource(R.drawable.ic_monederococacola_nu)
        }

        val bigDecimalAmountTmp = bpTransaction.amount.setScale(2, RoundingMode.HALF_DOWN)
        binding.txtAmount.text = numberToMoney(bigDecimalAmountTmp.toString())
        binding.txtCardHolder.text = bpTransaction.cardholderName
        // The tip goes through toString into a BigDecimal. compareTo ignores scale, so 0, 0.0 and
        // 0.00 all count as no tip and hide the label.
        val bigDecimalTipTmp = BigDecimal(bpTransaction.tip.toString()).setScale(2, RoundingMode.HALF_DOWN)
        if (bigDecimalTipTmp.compareTo(BigDecimal.ZERO) != 0) {
            binding.txtAmount.text =
                numberToMoney(bigDecimalAmountTmp.add(bigDecimalTipTmp).setScale(2, RoundingMode.HALF_DOWN).toString())
            binding.txtTip.text = getString(
                R.string.desglose_format,
                numberToMoney(bigDecimalTipTmp.toString())
            )
        } else {
            binding.txtTip.visibility = View.INVISIBLE
        }

        // This local shadows the field, so msiSelected on the activity keeps whatever value it
        // had. Here zero or negative hides the label.
        val msiSelected = bpTransaction.q6Plan
        if (msiSelected <= 0) {
            binding.txtMsi.visibility = View.GONE
        } else {
            binding.txtMsi.text = getString(R.string.msi_format, msiSelected)
        }
        binding.txtAuth.text = getString( R.string.autorizacion_format, bpTransaction.authorization)
        // Visible before any stroke, so the user can tap it with nothing drawn; onClick then
        // routes that tap to onBackPressed.
        binding.btnCleanSignature.setText(R.string.cancelar_caps)
        binding.btnCleanSignature.visibility = View.VISIBLE
    }

    /**
     * Forces ',' as the grouping separator and '.' as the decimal separator whatever the device
     * locale, and prefixes "$". For example, 1234567.5 with "#,##0.00" becomes "$1,234,567.50". If
     * formatting fails, it returns the pattern applied to zero, "$0.00".
     */
    fun numberToMoney(number: BigDecimal, format: String): String {
        var numberMoney: String

        // set format to currency
        val decimalFormat = DecimalFormat(format)
        // DecimalFormat hands out a copy of its symbols, so the edited copy only takes effect once
        // it is assigned back below.
        val symbol = decimalFormat.decimalFormatSymbols
        symbol.groupingSeparator = ','
        symbol.decimalSeparator = '.'

        decimalFormat.decimalFormatSymbols = symbol
        decimalFormat.groupingSize = 3
        decimalFormat.isGroupingUsed = true

        numberMoney = try {
            "$" + decimalFormat.format(number)
        } catch (e: Exception) {
            Log.e("SignatureActivity", "Error! " + e.message + " from numberToMoney BigDecimal String")
            "$" + decimalFormat.format(0.00)
        }

        return numberMoney
    }

    /**
     * Both one-argument overloads apply MONEY_FORMAT.
     */
    fun numberToMoney(number:BigDecimal):String{
        return numberToMoney(number, MONEY_FORMAT)
    }

    fun numberToMoney(number:String):String{
        return numberToMoney(number, MONEY_FORMAT)
    }

    /**
     * Parses the string as a Double before formatting. Non-numeric text such as "información
     * desconocida" lands in the catch and returns "$0.00".
     */
    fun numberToMoney(number:String, format:String):String{
        var numberMoney: String
        // convert to Double and set format to currency
        val decimalFormat = DecimalFormat(format)
        val symbol = decimalFormat.decimalFormatSymbols
        symbol.groupingSeparator = ','
        symbol.decimalSeparator = '.'

        decimalFormat.decimalFormatSymbols = symbol
        decimalFormat.groupingSize = 3
        decimalFormat.isGroupingUsed = true

        try {
            val currency = number.toDouble()
            numberMoney = "$" + decimalFormat.format(currency)
        } catch (e: Exception) {
            Log.e("SignatureActivity", "numberMoney Error! " + e.message + " from numberToMoney String String")
            numberMoney = "$" + decimalFormat.format(0.00)
        }

        return numberMoney
    }

    /**
     * Accepts either a bare PAN or track-2 data, where the PAN comes before '=', and keeps only
     * the last four digits. "5200000000001234=..." becomes "**** **** **** 1234". A number
     * starting with 34 or 37 uses the other layout, "XXXX XXXXXX X1234". Null or input of at most
     * 3 characters gives "**** **** **** ****".
     */
    fun getMaskedTrack2(track2: String?):String{
        var maskedPan = "**** **** **** "
        val trackText = track2 ?: ""
        var cardNumber = trackText
        if (trackText.length > 3){
            val loc = trackText.indexOf("=")
            if (loc > -1){
                cardNumber = trackText.substring(0,loc)
            }
            // When cardNumber is shorter than 4 characters, Math.max clamps the start to 0 and the whole
            // string is kept.
            val lastDigits = cardNumber.substring(Math.max(cardNumber.length - 4, 0))
            val isAmex = Regex("""3[47].*""")
            maskedPan = if (isAmex.matches(cardNumber)) "XXXX XXXXXX X" + lastDigits else "**** **** **** $lastDigits"
        } else {
            maskedPan += "****"
        }

        return maskedPan
    }

    /**
     * The status map's "status" entry counts as online only when its text is "true", ignoring
     * case; a missing key turns into "null" and counts as offline. When offline, it shows an
     * indefinite snackbar whose empty action just lets the user close it. The return value decides
     * whether onClick sends the signature.
     */
    fun updateConnectionStatus(): Boolean {
        val connectivityNetworkManager = ConnectivityNetworkManager()
        val status = connectivityNetworkManager.connectionIsActived(this)

        if (status["status"].toString().toBoolean()) {
            snackbar?.dismiss()
        } else {
            this.snackbar =
                Snackbar.make(binding.root, R.string.ws_failure, Snackbar.LENGTH_INDEFINITE)
            snackbar?.setAction(R.string.aceptar) { }
            snackbar?.setActionTextColor(resources.getColor(R.color.azul_rentetor))
            snackbar?.show()
        }
        return status["status"].toString().toBoolean()
    }

    /**
     * Process the touch action for each button
     * SEND SIGNATURE.
     */
    override fun onClick(v: View?) {
        // For vales, a tap with nothing drawn does nothing. A drawn signature is encoded to Base64
        // on a plain background thread.
        if (v!!.id == binding.btnCompleteSendSignature.id) {
            if (isVales){
                if ( signatureView!!.hasDrawn() ){
                    val mainHandler = Handler(Looper.getMainLooper())
                    val intent = Intent()
                    val signatureBitmap = signatureView!!.bitmap ?: return run {
                        Toast.makeText(
                            this,
                            R.string.firma_ws_fail, Toast.LENGTH_LONG
                        ).show()
                    }
                    Thread {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                        val base64 = ImageUtils.encodeBitmapToBase64(signatureBitmap)
                        intent.putExtra(SIGNATURE_VALES_B64SIGNATURE, base64)
                        // The result is posted to the front of the main queue, so setResult and
                        // finish run on the UI thread before any other pending messages.
                        mainHandler.postAtFrontOfQueue {
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    }.start()
                }

            } else {
                // if the phone is connected to the internet, send signature to WS
                if (updateConnectionStatus())  sendSignature()
            }
        } else if (v.id == binding.btnCleanSignature.id) {
            // With a stroke present, this clears the pad and returns the buttons to their
            // before-signing state. Showing txtSignAdvice again re-arms the check in
            // onDrawingSignature. With nothing drawn, the tap acts like back.
            if (signatureView != null) {
                signatureView!!.isValidSize()
                if (signatureView!!.hasDrawn()) {
                    binding.txtSignAdvice.visibility = View.VISIBLE
                    signatureView!!.clear()
                    if (isResignature) {
                        binding.btnCleanSignature.setText(R.string.cancelar)
                    } else {
                        binding.btnCleanSignature.visibility = View.INVISIBLE
                    }
                    binding.btnCompleteSendSignature.visibility = View.INVISIBLE
                } else {
                    onBackPressed()
                }
            }
        }
    }

    /**
     * Dismisses only a dialog that is still attached to a fragment manager; otherwise the
     * reference is kept. dismissAllowingStateLoss also works after the activity state has been
     * saved.
     */
    fun dismissDialog() {
        if (dialog != null) {
            val fragmentManager = dialog!!.fragmentManager
            if (fragmentManager != null) {
                dialog!!.dismissAllowingStateLoss()
                dialog = null
            }
        }
    }

    /**
     * The txtSignAdvice check makes this switch run once per clear: the first stroke shows the
     * send and clean buttons, hides the advice and replaces an error background.
     */
    override fun onDrawingSignature() {
        if (signatureView?.hasDrawn()!! && binding.txtSignAdvice.visibility != View.GONE) {
            binding.btnCleanSignature.visibility = View.VISIBLE
            binding.btnCleanSignature.setText(R.string.limpiar_caps)
            binding.btnCompleteSendSignature.visibility = View.VISIBLE
            binding.txtSignAdvice.visibility = View.GONE
            signatureView!!.setBackgroundResource(R.drawable.bg_signature_regular)
        }
    }

    /**
     * The dialog reports back to this activity with SIGNATURE_OUTSIDE_BOUNDS_TAG, so accepting it
     * clears the pad through onPositiveClick. The error background stays until the next stroke.
     */
    override fun showSignatureError() {
        val dialog = SimpleDialog.newInstance(
            R.string.txt_title_signature_wrong,
            R.string.sdk_name,
            R.string.aceptar_caps,
            this,
            R.style.Rentetor_Material_Dialog_Theme_Light
        )
        dialog.setDialogTag(SIGNATURE_OUTSIDE_BOUNDS_TAG)
        DialogUtils.showDialog(supportFragmentManager, dialog)
        signatureView!!.setBackgroundResource(R.drawable.bg_signature_error)
    }

    override fun notifySignatureReset(didReset: Boolean) {
        Log.e("SignatureActivity", "Called notifySignatureReset with didReset: $didReset")
    }

    /**
     * A null tag, or a tag without a branch, does nothing.
     */
    override fun onPositiveClick(callingDialog: BPBaseDialog?, data: Any?) {
        val tag = callingDialog?.dialogTag
        if (tag != null && tag == PENDING_SIGNATURE_TAG) {
            // From dialog when we need to request a new signature
            dismissDialog()
            try {
                signatureView?.clear()
                prepareForRefirma()
            } catch (e: Exception) {
                Log.e("SignatureActivity", "Error! " + e.message + " from " + "onPositiveClick")
            }
        } else if (tag != null && tag == WARN_EXIT_NO_RESIGNATURE_TAG) {
                // When goesToMain is true, this moves the first pending id to the rejected list
                // and leaves a progress dialog showing; this branch does not navigate. Otherwise
                // it finishes with RESULT_CANCELED.
                if (goesToMain) {
                    if (pendingTransactions.size > 0) {
                        rejectedTransactions.add(pendingTransactions.removeAt(0))
                    }

                    dialog = BPProgressDialog.newInstance(R.string.sincronizando_info)
                    DialogUtils.showDialog(supportFragmentManager, dialog)
                    Log.e("SignatureActivity", "getNextTransaction is called,for now we do not have tickets")
                } else {
                    dismissAndGo()
                }

        } else if (tag != null && tag == SIGNATURE_OUTSIDE_BOUNDS_TAG) {
            try {
                // Erase the old signature and try again
                if (signatureView != null) {
                    signatureView!!.setIsInvalidSignature(false)
                    // performClick goes through onClick's clean branch, which clears a drawn
                    // signature. If nothing is drawn, that branch shows the back dialog instead.
                    binding.btnCleanSignature.performClick()
                }
            } catch (e: Exception) {
                Log.e("SignatureActivity", "Error! " + e.message + " from " + "onPositiveClick SIGNATURE_OUTSIDE_BOUNDS_TAG")
            }
        } else if (tag != null && tag == DIALOG_TAG_SKIP_SIGNATURE){
            // The flag is written into the activity's own intent because goToSendTicket copies
            // USER_SKIPPED_SIGNATURE only when that intent has it.
            intent.putExtra(USER_SKIPPED_SIGNATURE, true)
            goToSendTicket()
        }
    }

    override fun onNegativeClick(callingDialog: BPBaseDialog?, data: Any?) {
        Log.w("SignatureActivity", "called onNegativeClick")
    }

    private fun dismissAndGo() {
        dismissAndGo(false)
    }

    /**
     * When goesToMain is true, it returns RESULT_OK with TransactionData. Otherwise it returns
     * RESULT_OK only when didRefund is true, and RESULT_CANCELED when it is false. Calling
     * overridePendingTransition right after finish sets the exit animation.
     */
    fun dismissAndGo(didRefund: Boolean) {
        dismissDialog()
        if (goesToMain) {
            setResult(Activity.RESULT_OK, Intent().putExtra("TransactionData", dataSuccesfulTransaction))
            overridePendingTransition(
                androidx.appcompat.R.anim.abc_slide_in_bottom,
                androidx.appcompat.R.anim.abc_slide_out_top
            )
            finish()
            overridePendingTransition(
                androidx.appcompat.R.anim.abc_slide_in_bottom,
                androidx.appcompat.R.anim.abc_slide_out_top
            )
        } else {
            // goes back
            val result = if (didRefund) Activity.RESULT_OK else Activity.RESULT_CANCELED
            setResult(result)
            finish()
            overridePendingTransition(
                androidx.appcompat.R.anim.abc_shrink_fade_out_from_bottom,
                androidx.appcompat.R.anim.abc_slide_out_top
            )
        }
    }


    /**
     * The Intent built here is never started; it only carries the result extras. Optional extras
     * are copied only when the current intent has them, and "devolucion" is always 0.
     */
    fun goToSendTicket() {
        val mIntent = intent
        Intent(this, SignatureActivity::class.java).apply {
            putExtra("tokenTempID",integrationDeviceID)
            putExtra("authorization",mAutorization)
            putExtra("msi",msiSelected)
            putExtra("devolucion",0)
            putExtra("url",mIntent.getStringExtra("url"))

            putExtra(TX_INNER_ID_EXTRA,mInnerTxID)
            putExtra("TransactionData", dataSuccesfulTransaction)

            if(mIntent.hasExtra("identifier")) putExtra("identifier",mIntent.getStringExtra("identifier"))
            if(mIntent.hasExtra(USER_SKIPPED_SIGNATURE)) putExtra(USER_SKIPPED_SIGNATURE,mIntent.getBooleanExtra(USER_SKIPPED_SIGNATURE, false))
            if(mIntent.hasExtra("email")) putExtra("email",mIntent.getStringExtra("email"))
            if(mIntent.hasExtra("phone")) putExtra("phone",mIntent.getStringExtra("phone"))
            putExtra("hidePrinter",mIntent.getBooleanExtra("hidePrinter", false))
            putExtra("skipMailPrint",mIntent.getBooleanExtra("skipMailPrint", false))
            // sendSignature sets signatureBytes from the drawn signature.
            putExtra("BP_BT_SIGNATURE_BYTES", signatureBytes)
            // Intent has no setResult, so inside apply this resolves to the activity's own
            // setResult: the client that opened this screen gets the transaction.
            setResult(Activity.RESULT_OK, this)
            // Like setResult, this resolves to the activity, because Intent has no finish; the
            // screen closes right after the result is set.
            finish()
        }
    }

    /**
     * Only the mail request is handled. Email and phone from the returning intent are merged into
     * this activity's intent, and the entries that are now null are removed. The amount and card
     * extras are stripped, and the child's resultCode is passed on to this activity's caller.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, returningIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, returningIntent)
        val intent = this.intent
        if (requestCode == MAIL_ACTIVITY_REQUEST_CODE) {
            if (returningIntent != null) {
                // Extracting Extras
                if (returningIntent.hasExtra("email")) {
                    intent.putExtra("email", returningIntent.getStringExtra("email"))
                }
                if (returningIntent.hasExtra("phone")) {
                    intent.putExtra("phone", returningIntent.getStringExtra("phone"))
                }
            }
            // Checking important extras
            if (intent.getStringExtra("email") == null) {
                intent.removeExtra("email")
            }
            if (intent.getStringExtra("phone") == null) {
                intent.removeExtra("phone")
            }
            // cleaning useless extras
            intent.removeExtra("pan")
            intent.removeExtra("monto")
            intent.removeExtra("mtotalTip")
            intent.removeExtra(NAME)
            intent.removeExtra("devolucion")

            setResult(resultCode, intent)
            finish()
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)
        }
    }

    /**
     * Sends the client's signature to validate the transaction
     */
    private fun sendSignature() {
        if (signatureView!!.hasDrawn()) {
            // A null bitmap ends the send with a toast, and nothing is sent.
            val bitmap = signatureView?.bitmap ?: return run {
                Toast.makeText(
                    this,
                    R.string.firma_ws_fail, Toast.LENGTH_LONG
                ).show()
            }
            // PNG is lossless, so the quality value of 100 has no effect on these bytes.
            signatureBytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

            if (mInnerTxID == null || mInnerTxID!! <= 0) {
                dialog = BPProgressDialog.newInstance(R.string.guardando_firma)
                DialogUtils.showDialog(supportFragmentManager, dialog)
            }

            // Disabled so that repeated taps cannot send the signature twice; nothing shown here
            // turns it back on.
            binding.btnCompleteSendSignature.isEnabled = false

            // The device id is read on the main thread before the coroutine starts.
            // sendSignatureRequest then runs on Dispatchers.Default, and
            // RentetorSDK.coroutineExceptionHandler handles its failures.
            val idDevice = RentetorDao().getIdDevice(this).toString()
            MainScope().launch(Dispatchers.Default + RentetorSDK.coroutineExceptionHandler) {
                sendSignatureRequest(bitmap, this@SignatureActivity, idDevice)
            }.start()
        } else {
            // Sending with an empty pad only asks the user to sign on the screen.
            Toast.makeText(this, R.string.firme_en_pantalla, Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Marks the transaction as approved without a signature and returns it with the MSI, PAN and
     * amount under the keys callers read. It locks the screen in portrait before finishing.
     */
    internal fun aproveWithoutSignature(i: Int) {
        dismissDialog()
        val mIntent = Intent()
        if (dataSuccesfulTransaction != null) dataSuccesfulTransaction?.setStatusTransaction("Aprobada sin Firma (2)")
        mIntent.putExtra("TransactionData", dataSuccesfulTransaction)
        mIntent.putExtra(PagosUtils.MESES_SIN_INTERESES, msiSelected)
        mIntent.putExtra("pan", pan)
        mIntent.putExtra("amount",mMonto)

        setResult(Activity.RESULT_OK, mIntent)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        finish()
    }

}
