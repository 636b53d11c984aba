/*
 * Starts Bluetooth reader payment transactions and passes the reader's follow-up steps to
 * ReaderManagerBT. doTransaction checks SDK login and the shared connected flag. It then records
 * the network type in UtilsSdk, requires an amount of at least 1.00 and an active network, packs
 * the inputs into TransactionData, and runs doTransactionAsync on Dispatchers.Default. Each failed
 * check reports an Error through resultStartTransaction. The continue methods do no checks of
 * their own: they pass a PIN, MSI choice, signature data, magnetic-card fallback or EMV
 * application index straight to ReaderManagerBT.
 */
package com.rentetor.bil_lib.controllers

import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log
import com.rentetor.bil_lib.R
import com.rentetor.bil_lib.core.interfaces.EventListenerTransaction
import com.rentetor.bil_lib.core.interfaces.ReaderTransaction
import com.rentetor.bil_lib.core.interfaces.ReaderTransactionResult
import com.rentetor.bil_lib.domain.ConnectivityNetworkManager
import com.rentetor.bil_lib.domain.ReaderManagerBT
import com.rentetor.bil_lib.models.UtilsSdk
import com.rentetor.bil_lib.models.entities.DataSuccessfulTransaction
import com.rentetor.bil_lib.models.entities.TransactionData
import com.rentetor.bil_lib.models.entities.infoReader
import com.rentetor.bil_lib.models.transaction.Q6Descriptor
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Class that handles Bluetooth reader transactions for payment processing.
 */
class BluetoothReaderTransaction {

    companion object : ReaderTransaction {

        /**
         * This is the intent extra key used to read the PIN in continueTransactionWithPIn. Other
         * code in the module gets it through getCARD_PIN.
         */
        private val CARD_PIN = "PLAIN_CARD_PIN"

        override fun doTransaction(
            context: Context,
            monto: BigDecimal,
            description: String,
            location: Location,
            tip: BigDecimal,
            listenerTransaction: EventListenerTransaction,
            identifier: String?,
            signatureRotation: Boolean
        ) {
            // The entry is logged before any guard, so it shows up even for rejected calls.
            listenerTransaction.onLogEvenListener("----doTransaction---")
            if (UtilsSdk.isLogedUser()){
                if (infoReader.statusReaderConection){
                    val connectivityNetworkManager = ConnectivityNetworkManager()
                    // The returned map is read by the keys "type" and "status". A missing key
                    // turns into the text "null" through toString.
                    val conn = connectivityNetworkManager.connectionIsActived(context)
                    // The network type is stored globally as soon as the reader guard passes, even
                    // if the amount or network check then fails.
                    UtilsSdk.networkType = conn["type"].toString()
                    // The threshold is 1.00. BigDecimal >= uses compareTo, which ignores scale, so
                    // 1, 1.0 and 1.00 pass while 0.99 fails.
                    if (monto >= BigDecimal(1.0).setScale(2, RoundingMode.DOWN)){
                        // Only the text "true" (in any letter case) counts as connected. Anything
                        // else, including a missing status read as "null", is treated as having no
                        // internet.
                        if (conn["status"].toString().toBoolean()){
                            val data = TransactionData()
                            // Signature rotation is set globally before the coroutine starts, so
                            // doTransactionAsync sees the value for this call.
                            UtilsSdk.setSignatureRotation(signatureRotation)
                            data.amount = monto
                            data.description = description
                            data.location = location
                            data.tip = tip
                            data.identifier = identifier

                            // The rest of the transaction runs on Dispatchers.Default. Uncaught
                            // exceptions go to RentetorSDK.coroutineExceptionHandler.
                            MainScope().launch(Dispatchers.Default + RentetorSDK.coroutineExceptionHandler) {
                                doTransactionAsync(context, data, listenerTransaction)
                            }
                        }else{
                            listenerTransaction.onLogEvenListener("No hay conexión a internet")
                            listenerTransaction.resultStartTransaction(ReaderTransactionResult.Error(Exception(context.getString(R.string.without_internet_connection))))
                        }
                    }else{
                        listenerTransaction.onLogEvenListener("Importe minimo de 10 pesos")
                        listenerTransaction.resultStartTransaction(ReaderTransactionResult.Error(Exception(context.getString(R.string.minimum_amount))))
                    }
                }else{
                    listenerTransaction.onLogEvenListener("El lector esta desconectado")
                    listenerTransaction.resultStartTransaction(ReaderTransactionResult.Error(Exception(context.getString(R.string.reader_disconnected))))
                }
            }else{
                listenerTransaction.onLogEvenListener("No se ha inicializado el SDK")
                listenerTransaction.resultStartTransaction(ReaderTransactionResult.Error(Exception(context.getString(R.string.sdk_not_initialized))))
            }
        }

        fun continueTransactionWithPIn(pinIntent: Intent, listener: EventListenerTransaction){
            val PLAIN_PIN = getCARD_PIN()
            // getStringExtra returns null when the extra is missing, and toString then passes the
            // literal text "null" on as the PIN.
            val pin = pinIntent.getStringExtra(PLAIN_PIN).toString()
            // The reader type passed here is always READER_TYPE_GARDAZO_QPOS_BT, whatever reader
            // type was used to connect.
            ReaderManagerBT.onPINSupplied(pin, ReaderManagerBT.readerBt.READER_TYPE_GARDAZO_QPOS_BT, listener)
        }

        fun continueTransactionWithMSI(msi: Q6Descriptor){
            ReaderManagerBT.continueWithMSI(msi)
        }

        fun continueTransactionWithSignature(data: Intent){
            // The !! makes this method throw NullPointerException when the intent has no
            // "TransactionData" parcelable.
            val transaction: DataSuccessfulTransaction = data.getParcelableExtra<DataSuccessfulTransaction>("TransactionData")!!
            Log.d("resultTransaction", "$transaction")
            // The success message is resolved with ReaderManagerBT.context, not with a context
            // supplied by the caller.
            ReaderManagerBT.finishTRXWithSignature(ReaderManagerBT.context.getString(R.string.successful_transaction), transaction)
        }

        fun onContinueTransactionWithMagneticCard(){
            ReaderManagerBT.processTransactionWithMagneticCard()
        }

        fun continueWithAppIndex(appIndex: Int){
            ReaderManagerBT.continueWithEmvAppIndex(appIndex)
        }

        /**
         * Reads the same shared flag as BluetoothReaderConnection.isReaderConnected, so the two
         * always agree at a given moment.
         */
        fun isReaderConnected(): Boolean {
            return infoReader.statusReaderConection;
        }

        /**
         * Being internal, this method lets other code in the same module read the PIN extra key
         * without making CARD_PIN public.
         */
        internal fun getCARD_PIN(): String {
            return CARD_PIN
        }
    }
}
