/*
 * Suspending calls connect, disconnect and run a sale. connectSpecificReader,
 * disconnectSpecificReader and startTransaction return a wrapped result, while the try- calls take
 * the reader type and loose maps and return nothing. A sale's results collect in a mutable map
 * that callers read, replace or clear. Listeners are attached with setListener and dropped with
 * removeListener.
 */
package com.rentetor.bil_lib.core.interfaces

import android.content.Context
import com.rentetor.bil_lib.core.ReaderConnectionResult
import com.rentetor.bil_lib.core.ReaderDisconnectionResult
import com.rentetor.bil_lib.models.entities.ContextData
import com.rentetor.bil_lib.models.entities.DataReader
import com.rentetor.bil_lib.models.entities.TransactionData

/** The reader manager: connection of a reader, the transaction it reads, and the maps of its results. */
interface IreaderManager {
    suspend fun connectSpecificReader(readerType: Int, readerName: String, readerAdress: String, listenerConnectionQpos: EventListenerConnection): ReaderConnectionResult<DataReader>
    suspend fun disconnectSpecificReader(): ReaderDisconnectionResult<String>
    suspend fun tryConnect(readerType: Int, additionalData: Map<String, Any>?)
    suspend fun tryDisconnect()
    fun getConnectedReaderInfo(readerType: Int)

    suspend fun startTransaction(transactionData: TransactionData, idDevice: String, listenerTransactionp: EventListenerTransaction): ReaderTransactionResult<String>
    /**
     * ReaderTransactionManager calls this with price, tip, id and mesesSinIntereses in tranMap,
     * the sale's ContextData, and null additionalData.
     */
    suspend fun tryTransaction(readerType: Int, tranMap: Map<String, Any>?, contextData: ContextData?, additionalData: Map<String, Any>?)
    fun onPINSupplied(pin: String?, readerType: Int, listener: EventListenerTransaction)
    fun continueWithEmvAppIndex(readerType: Int, indexEmvApp: Int)
    fun onAmex4DBCGet(track2: String?, _4dbc: String?)

    fun cleanResultMap()
    /**
     * May return null, so callers must check before reading results.
     */
    fun getResultMapTransaction(): MutableMap<String, Any?>?
    fun setResultMapTransactionRentetor(mapData: MutableMap<String, Any?>)
    fun setTransactionMap(transactionMap: Map<String, Any>?)
    fun removeListener()
    /**
     * Both arguments may be null.
     */
    fun setListener(readerActionListener: IBPReaderActionListener?, context: Context?)
}
