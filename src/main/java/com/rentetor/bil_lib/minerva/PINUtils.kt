package com.rentetor.bil_lib.minerva

import android.content.Context
import com.rentetor.bil_lib.crypto.SecurityUtilsRentetor

/** What a PIN pad app needs to encrypt the PIN for this device. */
object PINUtils {
    /** The device's RSA public key (X.509), in Base64. */
    fun getB64PublicKey(context: Context): String? {
        val security = SecurityUtilsRentetor.getInstance()!!
        security.bootstrap(context)
        return security.getPublicKey(context)
    }
}
