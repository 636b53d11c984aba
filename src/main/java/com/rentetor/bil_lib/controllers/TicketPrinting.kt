package com.rentetor.bil_lib.controllers

import android.content.Context
import android.graphics.Bitmap
import com.rentetor.bil_lib.models.entities.Transaction

/** What RentetorPrinter prints with: the transaction read back, its ticket's text, and the ticket drawn as an image. */
class RentetorConnector(private val context: Context) {
    suspend fun getTransactionById(idTransaction: String): Transaction = TODO("the Sunmi terminal's printer")
}

class StyleTicket(private val context: Context) {
    fun addCompleteTicket(ticket: Transaction): StyleTicket = TODO("the Sunmi terminal's printer")

    fun build(): String = TODO("the Sunmi terminal's printer")
}

class AidlUtil private constructor(private val context: Context) {
    companion object {
        fun getInstance(context: Context): AidlUtil = AidlUtil(context.applicationContext)
    }
}

class SunmiEscPosPrinter(private val aidlUtil: AidlUtil)

class PhotographImage {
    fun getDpi(): Int = TODO("the Sunmi terminal's printer")
}

/** A ticket drawn for the printer. */
class TicketImage(var bitmap: Bitmap?)

class EscPosPrinter(
    private val printer: SunmiEscPosPrinter,
    private val printerDpi: Int,
    private val printerWidthMM: Float,
    private val printerNbrCharactersPerLine: Int,
    private val applicationContext: Context,
) {
    fun setTextToPrint(text: String): EscPosPrinter = TODO("the Sunmi terminal's printer")

    fun toBitmap(): TicketImage? = TODO("the Sunmi terminal's printer")
}

class DithereringFactory {
    fun filter(bitmap: Bitmap?, level: Int): Bitmap? = TODO("the Sunmi terminal's printer")
}

object TicketLibraryResources {
    const val PAPER = ""
}
