package com.rentetor.bil_lib.domain.transaction

import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.rentetor.bil_lib.SignatureActivity
import com.rentetor.bil_lib.core.interfaces.EventListenerTransaction
import com.rentetor.bil_lib.core.interfaces.IBPReaderActionListener
import com.rentetor.bil_lib.core.interfaces.IreaderManager
import com.rentetor.bil_lib.domain.ReaderManagerBT
import com.rentetor.bil_lib.models.PagosUtils
import com.rentetor.bil_lib.models.UtilsSdk
import com.rentetor.bil_lib.models.entities.ContextData
import com.rentetor.bil_lib.models.entities.DataSuccessfulTransaction
import com.rentetor.bil_lib.models.entities.RequestSaleResult
import com.rentetor.bil_lib.models.entities.ResultTransaction
import com.rentetor.bil_lib.models.entities.TransactionData
import com.rentetor.bil_lib.models.entities.infoReader
import com.rentetor.bil_lib.models.transaction.PagosEnv
import java.math.BigDecimal

/**
 * A card payment through the reader: the interest-free plans the total allows, the pre-authorised read of the
 * card with the sale's amounts and the device's id, and the approved sale handed to the client, through the
 * signature screen when the cardholder was not verified by PIN.
 */
class ReaderTransactionManager(private val transactionData: TransactionData) : BaseTransactionManager() {
    private var tries = 0

    /** Tells the reader manager how many of the account's plans the total reaches (0: a single payment). */
    override suspend fun onTipDefined(context: Context, amount: BigDecimal, tip: BigDecimal, listener: IBPReaderActionListener) {
        val total = amount.add(tip)
        val plans = if (PagosEnv.msiEnable) PagosEnv.msiList.orEmpty().count { total >= it.minAmount } else 0
        listener.onMSIDefined(plans)
    }

    /** With the plan chosen (msi months, 0 for none), reads the card for the sale. */
    override suspend fun onMSIDefined(context: Context, msi: Int, readerManager: IreaderManager) {
        val tranMap = mapOf<String, Any>(
            "price" to transactionData.amount.toString(),
            "tip" to transactionData.tip.toString(),
            "id" to UtilsSdk.idDevice,
            "mesesSinIntereses" to msi,
        )
        val contextData = ContextData(transactionData.description, transactionData.identifier)
        readerManager.tryTransaction(infoReader.type, tranMap, contextData, null)
    }

    override fun incrementTransactionTries() {
        tries++
    }

    /** The sale was approved without a PIN: the cardholder signs on the signature screen, which the client opens. */
    override suspend fun continueWithApprovedTransaction(
        context: Context,
        tranParams: MutableMap<String, Any?>,
        approvedMap: MutableMap<String, Any?>,
        transaction: TransactionData?,
        listener: IBPReaderActionListener?,
        listenerTransaction: EventListenerTransaction,
    ) {
        val result = Gson().fromJson(Gson().toJson(approvedMap), RequestSaleResult::class.java)
        val data = getDataForApproved(context, tranParams, approvedMap, result)
        val signature = Intent(context, SignatureActivity::class.java)
            .putExtra(PagosUtils.SUCCESS_TRANSACTION_DATA, data)
            .putExtra(PagosUtils.TRANSACTION_ID, result.id ?: 0L)
            .putExtra("showRemoveCard", "EMVF".equals(tranParams["captureType"]?.toString(), ignoreCase = true))
            .putExtra(PagosUtils.TOKEN_TEMP_ID, UtilsSdk.idDevice)
            .putExtra(PagosUtils.IDENTIFIER, data.identifier)
        ReaderManagerBT.resetTransaction()
        listenerTransaction.getSignature(signature)
    }

    /** The approved sale as the client receives it. */
    override fun getDataForApproved(
        context: Context,
        tranParams: MutableMap<String, Any?>,
        tranResults: MutableMap<String, Any?>?,
        resultDoTransaction: RequestSaleResult,
    ): DataSuccessfulTransaction {
        val transactionId = resultDoTransaction.id?.toString()
        return DataSuccessfulTransaction(
            amount = transactionData.amount.toPlainString(),
            tip = transactionData.tip.toDouble().toString(),
            transactionId = transactionId,
            pan = resultDoTransaction.maskedPAN,
            appLabel = resultDoTransaction.appLabel,
            appID = resultDoTransaction.appID,
            arqc = resultDoTransaction.arqc,
            bank = resultDoTransaction.bank,
            accaountType = resultDoTransaction.accountType,
            captureType = tranParams["captureType"]?.toString(),
            cvm = tranResults?.get("cvm")?.toString(),
            msi = tranParams["mesesSinIntereses"]?.toString()?.toIntOrNull(),
            deviceId = UtilsSdk.idDevice,
            skipSignature = tranResults?.get("cvm") == PagosUtils.CVM_CHIP_N_PIN,
            identifier = tranParams["identifier"]?.toString(),
            email = UtilsSdk.getEmail(),
            result = ResultTransaction(
                transaccionId = transactionId,
                autorization = resultDoTransaction.authorizationCode,
                name = resultDoTransaction.name,
                pan = resultDoTransaction.maskedPAN,
                tip = transactionData.tip.toDouble().toString(),
                accountType = resultDoTransaction.accountType,
                bank = resultDoTransaction.bank,
            ),
            statusTransaction = resultDoTransaction.statusInfo ?: "",
        )
    }
}
