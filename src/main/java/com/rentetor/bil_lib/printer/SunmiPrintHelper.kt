package com.rentetor.bil_lib.printer

import android.content.Context

/** The Sunmi terminal's built-in printer. */
class SunmiPrintHelper private constructor() {
    fun initSunmiPrinterService(context: Context): Unit = TODO("the Sunmi terminal's printer")

    fun hasInnerPrinter(): Boolean = TODO("the Sunmi terminal's printer")

    fun getPrinterStatus(): Int = TODO("the Sunmi terminal's printer")

    fun printTicket(paper: String): Unit = TODO("the Sunmi terminal's printer")

    companion object {
        private val instance = SunmiPrintHelper()

        fun getInstance(): SunmiPrintHelper = instance
    }
}
