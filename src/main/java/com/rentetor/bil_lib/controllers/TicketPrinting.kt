package com.rentetor.bil_lib.controllers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.rentetor.bil_lib.models.UtilsSdk
import com.rentetor.bil_lib.models.entities.Transaction
import com.rentetor.bil_lib.models.services.RentetorEndpoints
import java.math.RoundingMode
import sunmi.printer.InnerPrinter

/**
 * What RentetorPrinter prints with: the transaction read back from the gateway, its ticket's text, the text drawn
 * as the printer's page, and the terminal's print service.
 */
class RentetorConnector(private val context: Context) {
    /** The device's transaction with that id, from its history on the gateway. */
    suspend fun getTransactionById(idTransaction: String): Transaction {
        val history = RentetorEndpoints.doGetHistoryTransaction(UtilsSdk.userToken, UtilsSdk.idDevice)
        return history.body()?.transactions?.firstOrNull { it.id.toString() == idTransaction }
            ?: throw IllegalArgumentException("No hay una transacción $idTransaction")
    }
}

/** A ticket's text, one line each, a line starting with [L], [C] or [R] aligned to the left, centre or right. */
class StyleTicket(private val context: Context) {
    private val lines = mutableListOf<String>()

    fun addCompleteTicket(ticket: Transaction): StyleTicket = apply {
        lines += "[C]${UtilsSdk.getBusinessName().orEmpty()}"
        lines += "[C]${if (ticket.refund) "DEVOLUCION" else "VENTA"}"
        lines += "[L]${ticket.timestamp.orEmpty().take(19).replace('T', ' ')}"
        lines += "[L]${ticket.appLabel.orEmpty()}"
        lines += "[L]${ticket.maskedPAN.orEmpty()}"
        lines += "[L]AUT: ${ticket.authorization.orEmpty()}   OPER: ${ticket.id}"
        if (ticket.q6Plan > 0) lines += "[L]${ticket.q6Plan} MESES SIN INTERESES"
        lines += "[R]TOTAL: $${ticket.amount?.setScale(2, RoundingMode.HALF_UP)?.toPlainString().orEmpty()}"
        lines += "[C]${ticket.cardholderName.orEmpty()}"
        lines += "[C]${if (ticket.withSignature) "FIRMA ELECTRONICA" else "AUTORIZADO SIN FIRMA"}"
    }

    fun build(): String = lines.joinToString("\n")
}

/** The terminal's print service, bound once for the app. */
class AidlUtil private constructor(private val context: Context) {
    val printer: InnerPrinter? = InnerPrinter.bind(context)

    companion object {
        private var instance: AidlUtil? = null

        @Synchronized
        fun getInstance(context: Context): AidlUtil = instance?.takeIf { it.context == context.applicationContext }
            ?: AidlUtil(context.applicationContext).also { instance = it }
    }
}

/** The connection EscPosPrinter draws for: the terminal's inner printer. */
class SunmiEscPosPrinter(val aidlUtil: AidlUtil)

/** The printer's resolution. */
class PhotographImage {
    fun getDpi(): Int = 203
}

/** A ticket drawn for the printer. */
class TicketImage(var bitmap: Bitmap?)

/** Draws a ticket's text as the printer's page: printerWidthMM wide at printerDpi, printerNbrCharactersPerLine a line. */
class EscPosPrinter(
    private val printer: SunmiEscPosPrinter,
    private val printerDpi: Int,
    private val printerWidthMM: Float,
    private val printerNbrCharactersPerLine: Int,
    private val applicationContext: Context,
) {
    private var text = ""

    fun setTextToPrint(text: String): EscPosPrinter = apply { this.text = text }

    /** The page: white, the text black in a monospace font, a blank line above and below. */
    fun toBitmap(): TicketImage? {
        val width = (printerWidthMM / 25.4f * printerDpi).toInt()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            typeface = Typeface.MONOSPACE
            textSize = width / (printerNbrCharactersPerLine * 0.6f)
        }
        val lineHeight = paint.fontSpacing
        val lines = text.split("\n")
        val bitmap = Bitmap.createBitmap(width, ((lines.size + 2) * lineHeight).toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        lines.forEachIndexed { i, line ->
            val content = line.removePrefix("[L]").removePrefix("[C]").removePrefix("[R]")
            val x = when {
                line.startsWith("[C]") -> (width - paint.measureText(content)) / 2
                line.startsWith("[R]") -> width - paint.measureText(content)
                else -> 0f
            }
            canvas.drawText(content, x, (i + 2) * lineHeight, paint)
        }
        return TicketImage(bitmap)
    }
}

/** Turns a page black and white for the thermal printer: level 2 spreads each pixel's error (Floyd-Steinberg), others cut at half grey. */
class DithereringFactory {
    fun filter(bitmap: Bitmap?, level: Int): Bitmap? {
        if (bitmap == null) return null
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val grey = FloatArray(w * h) { (Color.red(pixels[it]) * 0.299f + Color.green(pixels[it]) * 0.587f + Color.blue(pixels[it]) * 0.114f) }
        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x
            val black = grey[i] < 128
            val error = grey[i] - if (black) 0f else 255f
            pixels[i] = if (black) Color.BLACK else Color.WHITE
            if (level == 2) {
                if (x + 1 < w) grey[i + 1] += error * 7 / 16
                if (y + 1 < h) {
                    if (x > 0) grey[i + w - 1] += error * 3 / 16
                    grey[i + w] += error * 5 / 16
                    if (x + 1 < w) grey[i + w + 1] += error / 16
                }
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }
}

/** The paper a ticket is printed on: its width (#, mm) and its image (%s, a PNG in Base64). */
object TicketLibraryResources {
    const val PAPER = "[C]<img width=\"#mm\">%s</img>\n"
}
