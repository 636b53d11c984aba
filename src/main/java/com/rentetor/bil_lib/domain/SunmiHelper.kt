package com.rentetor.bil_lib.domain

import android.content.Context
import android.os.Build
import android.util.Log

import com.rentetor.bil_lib.R
import com.rentetor.bil_lib.core.interfaces.EventListenerInitSDK
import com.rentetor.bil_lib.domain.transaction.SunmiHal
import com.rentetor.bil_lib.models.RentetorDao
import com.rentetor.bil_lib.models.entities.GetKeysSunmiRequest
import com.rentetor.bil_lib.models.services.RentetorEndpoints

import java.util.Locale

/**
 * Sunmi helper: remote keys, Sunmi-related device checks, and entry point to
 * [SunmiHal.initSumniHAL] using [EventListenerInitSDK].
 */
object SunmiHelper {

    /** Serial number sent for the generic Sunmi reader, also used when the device serial can't be read. */
    const val SUNMI_GENERIC_READER_SN: String = "GENERIC-ULTRA-READER"

    private const val MAX_READER_CONNECTION_ATTEMPTS = 3

    const val WEB_REQUEST_IPEK = 4884

    /**
     * Substring match on the brand, so any brand containing SUNMI or RENTETOR counts as a Sunmi
     * device.
     */
    fun isSunmi(): Boolean =
        Build.BRAND.uppercase(Locale.getDefault()).contains("SUNMI") ||
            Build.BRAND.uppercase(Locale.ROOT).contains("RENTETOR")

    suspend fun getSunmiKeys(cntx: Context): String {
        val dao = RentetorDao()
        if (!isSunmi()) {
            return ReaderManagerBT.context.getString(R.string.not_is_sunmi_reader)
        }
        // Keys are requested when any one of the three stored values is null or empty.
        if (dao.getPEK(cntx).isNullOrEmpty() || dao.getKSN(cntx).isNullOrEmpty() || dao.getCheckValue(cntx).isNullOrEmpty()) {
            // The caller gets the first-time message whatever generateSunmiKeys returns.
            generateSunmiKeys(cntx)
            return ReaderManagerBT.context.getString(R.string.keys_sunmi_first_time)
        }
        return ReaderManagerBT.context.getString(R.string.sunmi_keys_obtained)
    }

    suspend fun generateSunmiKeys(cntx: Context): String {
        val request = GetKeysSunmiRequest(
            SUNMI_GENERIC_READER_SN
        )
        val response = RentetorEndpoints.doGetSunmiKeys(request)
        val dao = RentetorDao()
        val code = response.code()
        return when {
            code == 200 || code == 201 -> {
                // A missing field is stored as "-1". That value is non-empty, so a later
                // getSunmiKeys call will not regenerate the keys.
                val ipek = response.body()?.encryptedIPEK ?: "-1"
                val ksn = response.body()?.ksn ?: "-1"
                val checkValue = response.body()?.checkValue ?: "-1"
                dao.setIPEK(cntx, ipek)
                dao.setKSN(cntx, ksn)
                dao.setCheckValue(cntx, checkValue)
                cntx.getString(R.string.initialized_keys_sunmi)
            }
            else -> cntx.getString(R.string.initialized_sdk_keys_sunmi_no)
        }
    }

    /**
     * Returns the system serial, or [SUNMI_GENERIC_READER_SN] if it can't be read.
     */
    fun getSerialNumber(): String =
        if (needReadPhoneStatePermission()) {
            // From API 26 the serial comes from Build.getSerial(), which throws without the
            // phone-state permission. The generic reader serial is used instead.
            try {
                Build.getSerial()
            } catch (_: Exception) {
                SUNMI_GENERIC_READER_SN
            }
        } else {
            // Below API 26 the deprecated Build.SERIAL field is read directly.
            Build.SERIAL
        }

    private fun needReadPhoneStatePermission(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * If the device is a Sunmi reader, initializes it through
     * [SunmiHal.initSumniHAL]; otherwise logs a warning.
     */
    fun connectReaderIfSunmi(
        context: Context,
        listener: EventListenerInitSDK,
    ) {
        // On a non-Sunmi device nothing is initialized and the listener is never called.
        if (!isSunmi()) {
            Log.w("Sunmi", "An attempt was made to connect a sunmi reader, with a non-sunmi device")
            return
        }
        Log.d("Sunmi", "Es un lector sunmi")
        com.rentetor.bil_lib.domain.transaction.SunmiHal.initSumniHAL(context, listener)
    }

}
