package com.rentetor.bil_lib.core.interfaces

import android.content.Intent
import com.rentetor.bil_lib.models.entities.DataSuccessfulTransaction
import com.rentetor.bil_lib.models.transaction.Q6Descriptor

/**
 * Events sent to the client app, in two groups: transaction status updates, then queries that the
 * client must answer.
 */
interface EventListenerTransaction {

    //region Transaction's feedback status
    fun resultStartTransaction(resultTransaction: ReaderTransactionResult<String>)
    fun onReaderWaitingForCard(message: String)
    fun onCardRead(message: String)
    fun onMagneticCardFound(readerType: Int)
    fun onTransactionFinished(message: String)
    fun onTransactionSuccessful(msj: String, transactionData: DataSuccessfulTransaction)
    fun onTransactionAborted(message: String)
    fun onBeforeTransaction(message: String)
    /**
     * This is the only member with a default body, so implementers may skip it.
     */
    fun onLogEvenListener(log: String) { }
    //endregion

    //region toClientQueries
    fun getSignature(intent: Intent)
    fun onMsiDefined(msiClient: List<Q6Descriptor>)
    fun onGetPin(intent: Intent, requestCodeMinerva: Int)
    fun selectAplication(list: List<String>)
    //endregion
}
