/*
 * Runs the reader manager's connect, disconnect and transaction calls in the caller's coroutine,
 * then switches to Dispatchers.Main only for the listener callback. Each suspend function calls
 * initReaderManager with its context before it uses ReaderManagerBT. notifyInitResult is the one
 * plain pass-through, with no thread switch.
 */
package com.rentetor.bil_lib.controllers

import android.content.Context
import com.rentetor.bil_lib.core.InitSDKResult
import com.rentetor.bil_lib.core.interfaces.EventListenerConnection
import com.rentetor.bil_lib.core.interfaces.EventListenerDisconnection
import com.rentetor.bil_lib.core.interfaces.EventListenerInitSDK
import com.rentetor.bil_lib.core.interfaces.EventListenerTransaction
import com.rentetor.bil_lib.domain.ReaderManagerBT
import com.rentetor.bil_lib.models.UtilsSdk
import com.rentetor.bil_lib.models.entities.TransactionData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The work the controllers start off the caller's thread: each waits for the reader manager, then hands its
 * outcome to the client's listener on the main thread.
 */
internal suspend fun connectReaderAsync(
    context: Context,
    listener: EventListenerConnection,
    readerType: Int,
    name: String,
    readerMacAdress: String,
) {
    ReaderManagerBT.initReaderManager(context)
    // The same listener is given to the manager and then receives the returned result.
    val result = ReaderManagerBT.connectSpecificReader(readerType, name, readerMacAdress, listener)
    withContext(Dispatchers.Main) { listener.resultReaderConnect(result) }
}

internal suspend fun disconnectReaderAsync(context: Context, listener: EventListenerDisconnection) {
    ReaderManagerBT.initReaderManager(context)
    val result = ReaderManagerBT.disconnectSpecificReader()
    withContext(Dispatchers.Main) { listener.resultReaderDisconnection(result) }
}

internal suspend fun doTransactionAsync(context: Context, data: TransactionData, listener: EventListenerTransaction) {
    ReaderManagerBT.initReaderManager(context)
    // UtilsSdk.idDevice is read when the transaction starts.
    val result = ReaderManagerBT.startTransaction(data, UtilsSdk.idDevice, listener)
    withContext(Dispatchers.Main) { listener.resultStartTransaction(result) }
}

/**
 * Calls the listener on whatever thread the caller is on.
 */
internal fun notifyInitResult(listener: EventListenerInitSDK, result: InitSDKResult<String>?) {
    listener.resultInitSdk(result)
}
