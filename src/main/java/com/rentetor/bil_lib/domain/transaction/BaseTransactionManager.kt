/*
 * TransactionManager returns the subclass for a payment type and throws for any type but
 * BT_READER_PAYMENT. In ReaderTransactionManager the calls run in order: onTipDefined reports how
 * many interest-free plans amount plus tip reaches, onMSIDefined starts the card read with the
 * chosen plan through the reader manager, and continueWithApprovedTransaction builds the client's
 * data with getDataForApproved before handing over the signature Intent.
 */
package com.rentetor.bil_lib.domain.transaction

import android.content.Context
import com.rentetor.bil_lib.core.interfaces.EventListenerTransaction
import com.rentetor.bil_lib.core.interfaces.IBPReaderActionListener
import com.rentetor.bil_lib.core.interfaces.IreaderManager
import com.rentetor.bil_lib.models.entities.DataSuccessfulTransaction
import com.rentetor.bil_lib.models.entities.RequestSaleResult
import com.rentetor.bil_lib.models.entities.TransactionData
import java.math.BigDecimal

/** The steps of a payment that depend on how it is paid, between the reader manager and the gateway. */
abstract class BaseTransactionManager {
    abstract suspend fun onTipDefined(context: Context, amount: BigDecimal, tip: BigDecimal, listener: IBPReaderActionListener)

    abstract suspend fun onMSIDefined(context: Context, msi: Int, readerManager: IreaderManager)

    abstract fun incrementTransactionTries()

    abstract suspend fun continueWithApprovedTransaction(
        context: Context,
        tranParams: MutableMap<String, Any?>,
        approvedMap: MutableMap<String, Any?>,
        transaction: TransactionData?,
        listener: IBPReaderActionListener?,
        listenerTransaction: EventListenerTransaction,
    )

    /**
     * May return null here; ReaderTransactionManager's override narrows the type to non-null.
     */
    abstract fun getDataForApproved(
        context: Context,
        tranParams: MutableMap<String, Any?>,
        tranResults: MutableMap<String, Any?>?,
        resultDoTransaction: RequestSaleResult,
    ): DataSuccessfulTransaction?
}
