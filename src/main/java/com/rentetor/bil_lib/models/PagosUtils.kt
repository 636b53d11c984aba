/*
 * Holds the shared key names and status values that payment code uses to pass and compare data.
 * They include the extra names for amount, PAN, transaction id, authorization, email, phone and
 * signature bytes; the approved result text; the refund type; and flags that skip mail or print or
 * hide the printer. The companion object makes them reachable without an instance.
 */
package com.rentetor.bil_lib.models

class PagosUtils {

    companion object {
        const val SKIP_MAIL_PRINT = "skipMailPrint"
        const val HIDE_PRINTER = "hidePrinter"

        const val RESULT_APROBADA = "aprobada"
        /** The gateway's statuses of a declined sale and of one not carried out. */
        const val TRANSACTION_DECLINED = "0"
        const val TRANSACTION_CANCELED = "3"
        const val TRAN_TYPE_REFUND = "devolucion"
        const val AMOUNT = "amount"
        const val PAN = "pan"
        const val TRANSACTION_ID = "transactionid"
        const val AUTHORIZATION = "authorization"
        const val IDENTIFIER = "identifier"
        const val MSI = "msi"
        const val TOKEN_TEMP_ID = "tokenTempID"
        const val CARD_NUMBER = "creditcard"
        val CVM_CHIP_N_PIN = 1
        const val TRANSACTION_RESULT = "result"
        const val SUCCESS_TRANSACTION_DATA = "TransactionData"
        const val BP_BT_SIGNATURE_BYTES = "BP_BT_SIGNATURE_BYTES"
        const val EMAIL = "email"
        const val PHONE = "phone"
        const val URL = "url"
        val MESES_SIN_INTERESES = "mesesSinIntereses"
    }

}
