/*
 * Checks and starts Bluetooth reader connection and disconnection requests through a companion
 * object that implements ReaderConnection, so the methods are called on the class itself. Each
 * request runs three guards in order: Sunmi device, SDK user login, then the shared
 * infoReader.statusReaderConection flag. The first guard that fails reports an Error to the
 * listener and returns. When all guards pass, the work moves to a coroutine on
 * Dispatchers.Default, and the listener gets its result later from connectReaderAsync or
 * disconnectReaderAsync. Connect needs the flag to be false and disconnect needs it to be true, so
 * a disconnect only passes its guard once a connection has set the flag.
 */
package com.rentetor.bil_lib.controllers

import android.content.Context
import com.rentetor.bil_lib.R
import com.rentetor.bil_lib.core.ReaderConnectionResult
import com.rentetor.bil_lib.core.ReaderDisconnectionResult
import com.rentetor.bil_lib.core.interfaces.EventListenerConnection
import com.rentetor.bil_lib.core.interfaces.EventListenerDisconnection
import com.rentetor.bil_lib.core.interfaces.ReaderConnection
import com.rentetor.bil_lib.models.UtilsSdk
import com.rentetor.bil_lib.models.entities.infoReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Manages Bluetooth reader connections for payment processing.
 */
class BluetoothReaderConnection {
    companion object : ReaderConnection {

        @JvmStatic
        override fun connectReader(
            context: Context,
            readerType: Int,
            readerMacAdress: String,
            name: String,
            listener: EventListenerConnection
        ) {
            val ctx = context
            if (UtilsSdk.isSunmiReader()) {
               listener.onLogMessage("Is sunmi Reader")
               listener.resultReaderConnect(ReaderConnectionResult.Error(Exception(ctx.getString(R.string.sunmi_reader_restriction))))
                return
            }
            if (!UtilsSdk.isLogedUser()) {
              listener.onLogMessage("No se ha inicializado el sdk")
              listener.resultReaderConnect(ReaderConnectionResult.Error(Exception(ctx.getString(R.string.sdk_not_initialized))))
                return
            }
            // A second connect is refused while the shared flag reports a reader as connected.
            // This method only reads the flag and never sets it.
            if (infoReader.statusReaderConection) {
              listener.onLogMessage("Un Lector ya no esta conectado")
              listener.resultReaderConnect(ReaderConnectionResult.Error(Exception(ctx.getString(R.string.existing_reader_connecting))))
                return
            }
            // The connection work runs on Dispatchers.Default, off the caller's thread. Exceptions
            // it does not catch go to RentetorSDK.coroutineExceptionHandler.
            MainScope().launch(Dispatchers.Default + RentetorSDK.coroutineExceptionHandler) {
                connectReaderAsync(ctx, listener, readerType, name, readerMacAdress)
            }.start()
        }

        override fun disconnectReader(context: Context, listener: EventListenerDisconnection) {
            val ctx = context
            if (UtilsSdk.isSunmiReader()) {
              listener.resultReaderDisconnection(ReaderDisconnectionResult.Error(Exception(ctx.getString(R.string.sunmi_reader_restriction))))
                return
            }
            if (!UtilsSdk.isLogedUser()) {
              listener.resultReaderDisconnection(ReaderDisconnectionResult.Error(Exception(ctx.getString(R.string.sdk_not_initialized))))
                return
            }
            // This mirrors the connect guard: a disconnect with no connected reader fails at once
            // and launches no coroutine.
            if (!infoReader.statusReaderConection) {
              listener.resultReaderDisconnection(ReaderDisconnectionResult.Error(Exception(ctx.getString(R.string.non_existent_reader_connection))))
                return
            }
            // The disconnect result reaches the listener asynchronously, from the
            // Dispatchers.Default coroutine.
            MainScope().launch(Dispatchers.Default) {
                disconnectReaderAsync(ctx, listener)
            }.start()
        }

        /**
         * Returns the same shared flag the guards read, as a snapshot at the moment of the call.
         */
        fun isReaderConnected(): Boolean = infoReader.statusReaderConection
    }
}
