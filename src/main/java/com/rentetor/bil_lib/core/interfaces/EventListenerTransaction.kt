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
     * Implementers may skip this one; the library's log lines then go nowhere.
     */
    fun onLogEvenListener(log: String) { }

    /**
     * The reader's steps as the library tells them. Each has a default that hands it on to the member above
     * that tells the same to the client, with the step's text, so implementers may skip them.
     */
    fun onTokenSucess() = onBeforeTransaction("Transacción autorizada, preparando el lector")
    fun onMSIWait() = onBeforeTransaction("Definiendo el plan de pagos")
    fun onInsertCard() = onReaderWaitingForCard("Inserta, desliza o acerca la tarjeta")
    fun onCardDetected() = onCardRead("Tarjeta detectada")
    fun onReadingStart() = onCardRead("Leyendo la tarjeta")
    fun onInsertEnd() = onCardRead("Tarjeta leída")
    fun onReadingEnd() = onCardRead("Procesando la transacción")
    fun onSuccessTransaction(transactionData: DataSuccessfulTransaction) =
        onTransactionSuccessful(transactionData.getStatusTransaction(), transactionData)
    fun onErrorTransaction(message: String) = onTransactionAborted(message)
    fun onErrorTransactionWithPreauth(message: String) = onTransactionAborted(message)
    fun onReaderAlert(readerType: Int, message: String) = onTransactionAborted(message)
    fun onTimeOutError() = onTransactionAborted("Se agotó el tiempo de espera de la transacción")
    //endregion

    //region toClientQueries
    fun getSignature(intent: Intent)
    fun onMsiDefined(msiClient: List<Q6Descriptor>)
    fun onGetPin(intent: Intent, requestCodeMinerva: Int)
    fun selectAplication(list: List<String>)
    //endregion
}
