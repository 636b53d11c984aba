/*
 * Prints receipts on the built-in printer of a Sunmi device. It either loads a transaction and
 * lays it out as a ticket, or places a caller's bitmap onto a blank ticket. Both public entry
 * points run the same checks (Sunmi device, inner printer present, status 1) and report a failure
 * through the listener before any coroutine starts. After the checks pass, a MainScope coroutine
 * renders a bitmap through EscPosPrinter, compresses it to PNG, Base64-encodes it into the PAPER
 * template and hands it to SunmiPrintHelper.printTicket. The caller learns the outcome only
 * through EventListenerPrinter.onResult.
 */
package com.rentetor.bil_lib.controllers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.Base64
import android.util.Log
import android.widget.ImageView

import com.rentetor.bil_lib.domain.SunmiHelper
import com.rentetor.bil_lib.printer.SunmiPrintHelper

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.ByteArrayOutputStream

object RentetorPrinter {

    fun printTicket(idTransaction : String, context : Context, listener: EventListenerPrinter) {

        // Failures inside the launched coroutine, such as a failed getTransactionById or a null
        // bitmap, come here rather than to the catch block below, because launch returns before
        // that work runs.
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->

            Log.d("printer", "Ocurrío un error inesparado al intentar imprimir")
            exception.printStackTrace()
            listener.onResult(PrintResult.Error("Ocurrío un error inesparado al intentar imprimir"))

        }

        // The checks run in this order, and each failure sends exactly one Error and returns, so
        // later checks are skipped.
        if (!SunmiHelper.isSunmi()) {
            Log.d("printer","No es un lector Sunmi")
            listener.onResult(PrintResult.Error("No es un lector Sunmi"))
            return
        }
        if (!SunmiPrintHelper.getInstance().hasInnerPrinter()) {
            Log.d("printer","El lector Sunmi no tiene impresora")
            listener.onResult(PrintResult.Error("El lector Sunmi no tiene impresora"))
            return
        }
        // Status 1 means the printer is ready
        val printerStatus : Int = SunmiPrintHelper.getInstance().getPrinterStatus()
        // Any status other than 1 is treated as not ready, whatever its value.
        if (printerStatus != 1) {
            Log.d("printer","La impresora no está lista")
            listener.onResult(PrintResult.Error("La impresora no está lista"))
            return
        }
        Log.d("printer","La impresora está lista")

        try {

            // The transaction lookup runs on Dispatchers.Default, away from the main thread.
            MainScope().launch(Dispatchers.Default + exceptionHandler) {

                val connector = RentetorConnector(context)
                val ticket = connector.getTransactionById(idTransaction)
                // Ticket layout runs on the main thread, and the pixel work switches back to
                // Default below.
                withContext(Dispatchers.Main) {

                    // The same width of 58 sets the renderer's printer width and replaces "#" in
                    // the paper template.
                    val devicePrinterWidth = 58
                    val bitMap = EscPosPrinter(SunmiEscPosPrinter(AidlUtil.getInstance(context)),
                        PhotographImage().getDpi(),
                        devicePrinterWidth.toFloat(),
                        42,
                        applicationContext = context
                    ).setTextToPrint(
                        StyleTicket(context)
                            .addCompleteTicket(ticket)
                            .build()
                    ).toBitmap()

                    withContext(Dispatchers.Default) {

                        val dithering: DithereringFactory = DithereringFactory()

                        val arg: Int = 2
                        // The dithered bitmap replaces the rendered one. The !! throws if toBitmap
                        // gave null, and the exception handler reports that throw.
                        bitMap!!.bitmap = dithering.filter(bitMap.bitmap, arg)

                        val imageStream = ByteArrayOutputStream()
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        bitMap.bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, imageStream)

                        // String.replace substitutes every occurrence. NO_WRAP keeps the Base64
                        // text free of line breaks inside the template.
                        val paper = TicketLibraryResources.PAPER
                            .replace("#", devicePrinterWidth.toString())
                            .replace("%s", Base64.encodeToString(imageStream.toByteArray(), Base64.NO_WRAP))

                        SunmiPrintHelper.getInstance().printTicket(paper)

                        // Success is delivered on the main thread, after printTicket has returned.
                        withContext(Dispatchers.Main) { listener.onResult(PrintResult.Success) }

                    }

                }

            }

        } catch (e: Exception) {

            // This catch only sees exceptions thrown while the coroutine is being created and
            // launched, not failures during the print itself.
            Log.d("printer","El id es incorrecto por favor verificalo")
            listener.onResult(PrintResult.Error("El id es incorrecto por favor verificalo"))

        }

    }

    fun printTicketImage(ticket: Bitmap, context: Context, listener: EventListenerPrinter) {

        val exceptionHandler = CoroutineExceptionHandler { _, exception ->

            Log.d("Error", "Ocurrió un Error inesperado")
            listener.onResult(PrintResult.Error("Ocurrió un Error inesperado"))
            exception.printStackTrace()

        }

        if (!SunmiHelper.isSunmi()) {
            Log.d("printer","No es un lector Sunmi")
            listener.onResult(PrintResult.Error("No es un lector Sunmi"))
            return
        }
        if (!SunmiPrintHelper.getInstance().hasInnerPrinter()) {
            Log.d("printer","El lector Sunmi no tiene impresora")
            listener.onResult(PrintResult.Error("El lector Sunmi no tiene impresora"))
            return
        }
        // Status 1 means the printer is ready
        val printerStatus : Int = SunmiPrintHelper.getInstance().getPrinterStatus()
        if (printerStatus != 1) {
            Log.d("printer","La impresora no está lista")
            listener.onResult(PrintResult.Error("La impresora no está lista"))
            return
        }
        Log.d("printer","La impresora está lista")

        try {

            MainScope().launch(Dispatchers.Default + exceptionHandler) {


                withContext(Dispatchers.Default) {

                    // The input is first flattened onto white and forced to 288x168 pixels,
                    // whatever its original size.
                    var image: Bitmap = decodePNGBitmapForSignature(ticket)
                    val devicePrinterWidth = 58
                    // The input width cancels out, so scale is always 58/300, about 0.193. The
                    // 288x168 image therefore shrinks to roughly 56x32 pixels.
                    val scale = (ticket.getWidth()*devicePrinterWidth/300.toFloat())/(ticket.getWidth().toFloat())
                    val bitmapMatrix = Matrix()
                    bitmapMatrix.postScale(scale,scale)
                    var imageBitmap = Bitmap.createBitmap(image, 0, 0, image.width, image.height, bitmapMatrix, false)

                    val imageView = ImageView(context)
                    imageView.setImageBitmap(imageBitmap)
                image.recycle()


                    // Rendering empty text gives a blank ticket that sets the size and background
                    // of the printed image.
                    val bitmap = EscPosPrinter(SunmiEscPosPrinter(AidlUtil.getInstance(context)),
                        PhotographImage().getDpi(),
                        devicePrinterWidth.toFloat(),
                        42,
                        applicationContext = context
                    ).setTextToPrint("").toBitmap()


                    // A new ARGB_8888 bitmap of the same size gives a mutable surface for the
                    // Canvas to draw on.
                    var updatedBitmap: Bitmap = Bitmap.createBitmap(
                        bitmap!!.bitmap!!.width, bitmap.bitmap!!.height,
                        Bitmap.Config.ARGB_8888
                    )


                    val canvas = Canvas(updatedBitmap)
                    canvas.drawBitmap(bitmap.bitmap!!, 0f, 0f, null)
                    // The scaled image sits at the left edge, 35 pixels down, over the blank
                    // ticket. Any part that falls outside the ticket's bounds is clipped.
                    canvas.drawBitmap(imageBitmap, 0f, 35f, null)

                    val imageStream = ByteArrayOutputStream()
                    updatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, imageStream)

                    // This is the same template substitution as in printTicket, but no dithering
                    // is applied here.
                    var paper: String = TicketLibraryResources.PAPER
                    paper = paper.replace("#", devicePrinterWidth.toString())
                    paper = paper.replace("%s", Base64.encodeToString(imageStream.toByteArray(), Base64.NO_WRAP))
                    SunmiPrintHelper.getInstance().printTicket(paper)

                    withContext(Dispatchers.Main) { listener.onResult(PrintResult.Success) }

                }


            }

        } catch (e: Exception) {

            Log.d("Error", "Ocurrió un Error inesperado")
            listener.onResult(PrintResult.Error("Ocurrió un Error inesperado"))

        }

    }

    /**
     * RGB_565 has no alpha channel, and the canvas is filled white first. With SRC_ATOP over that
     * opaque white, the transparent parts of the signature come out white instead of black.
     */
    private fun decodePNGBitmapForSignature(daSignature: Bitmap): Bitmap {
        val workingBitmap = Bitmap.createBitmap(daSignature.width, daSignature.height, Bitmap.Config.RGB_565)
        val canvas = Canvas()
        canvas.setBitmap(workingBitmap)
        canvas.drawColor(Color.WHITE)
        val myPaint = Paint()
        myPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP))
        canvas.drawBitmap(daSignature, 0f, 0f, myPaint)
        // Scaling ignores the input's aspect ratio. With filtering off, pixels are picked by
        // nearest neighbour rather than blended.
        val resized = Bitmap.createScaledBitmap(workingBitmap, 288, 168, false)
        return resized
    }

    /**
     * This is the only channel for results: Success once after a print is sent, or an Error for a
     * failed check or exception.
     */
    interface EventListenerPrinter{
        fun onResult(result: PrintResult)
    }

    /**
     * Because the class is sealed, a when over PrintResult can be exhaustive with just these two
     * cases.
     */
    sealed class PrintResult {
        object Success : PrintResult()
        /**
         * The message is the same Spanish text that the failing branch also writes to the log.
         */
        data class Error(val message: String) : PrintResult()
    }

}
