package com.rentetor.bil_lib.printer

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.rentetor.bil_lib.controllers.AidlUtil

/** The Sunmi terminal's built-in printer, through its print service (AidlUtil). */
class SunmiPrintHelper private constructor() {
    private var aidlUtil: AidlUtil? = null

    fun initSunmiPrinterService(context: Context) {
        aidlUtil = AidlUtil.getInstance(context)
    }

    fun hasInnerPrinter(): Boolean = aidlUtil?.printer != null

    /** 1 when ready; -1 with no printer. */
    fun getPrinterStatus(): Int = aidlUtil?.printer?.status ?: -1

    /** Prints the images of the paper (TicketLibraryResources.PAPER filled in), each as a page. */
    fun printTicket(paper: String) {
        val printer = aidlUtil?.printer ?: return
        for (image in Regex("<img[^>]*>([^<]*)</img>").findAll(paper)) {
            val png = Base64.decode(image.groupValues[1], Base64.DEFAULT)
            val page = printer.printBitmap(BitmapFactory.decodeByteArray(png, 0, png.size))
            Log.d("SunmiPrintHelper", "printed $page")
        }
    }

    companion object {
        private val instance = SunmiPrintHelper()

        fun getInstance(): SunmiPrintHelper = instance
    }
}
