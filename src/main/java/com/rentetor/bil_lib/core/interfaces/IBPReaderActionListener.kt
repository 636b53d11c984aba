/*
 * Declares the events a card reader's handler receives from the library and the state it keeps:
 * most reader events carry a readerType int, and getter/setter pairs hold the result map and
 * RequestSaleResult of the transaction in progress. The suspend members doTransaction,
 * onMSIDefined, handleIPCMSC and onPINRequested can be called only from a coroutine.
 * onLogEvenListener alone has a default body, which drops the line.
 */
package com.rentetor.bil_lib.core.interfaces

import com.rentetor.bil_lib.models.entities.RequestSaleResult

interface IBPReaderActionListener {

    fun onReturnCustomConfigResult(isSuccess: Boolean, result: String?)

    fun onRequestRemoveCard(readerType: Int)

    fun onTransactionAborted(error: String?)

    fun onReaderConnected(readerType: Int, readerParams: Map<String, Any?>?)

    fun onReaderConfiguration(readerType: Int)
    fun onReaderWaitingForCardAfterConfig(readerType: Int)

    fun onCardRead(
        readerType: Int, captureType: String?, track2: String?)
    fun onAmex4DBCRequest(readerType: Int, track2: String?)
    fun onTrackDataFound(readerType: Int, trackData: String)

    fun onTransactionFinished(
        tranParams: MutableMap<String, Any?>,
        tranResults: MutableMap<String, Any?>?
    )

    fun onReaderWaitingForCard(readerType: Int)
    fun onEmvAppSelectionRequested(arrayEmvApp: List<String>)

    suspend fun onMSIDefined(msi: Int)
    fun onMagneticCardFound(readerType: Int)
    fun onCardRemoved(readerType: Int)
    fun onFirmwareUpdateFinished(outcome: Int)

    fun onReaderDisconnected(readerType: Int)

    fun onReaderFailConnection(readerType: Int, reasonResource: Int)



    /**
     * setResultMapTransaction takes a map with non-null values, while getResultMapTransaction
     * returns a mutable map whose values may be null; either pair may hold null in place of a map.
     */
    fun getResultMapTransaction(): MutableMap<String, Any?>?
    fun setResultMapTransaction(map:  Map<String, Any>?)
    fun setObjectTransaction(objectTransaction: RequestSaleResult?)
    fun getObjectTransaction(): RequestSaleResult?
    suspend fun doTransaction(): RequestSaleResult?


    fun onLogEvenListener(log: String) { }

    suspend fun handleIPCMSC(track2: String?, _4dbc: String?)

    suspend fun onPINRequested(readerType: Int)
}
