package com.rentetor.bil_lib.crypto

import android.content.Context
import android.util.Base64
import java.security.KeyPairGenerator

/**
 * The device's own RSA key pair, made once at the SDK's start and kept in the SDK's preferences: a PIN pad app
 * encrypts the cardholder's PIN with its public key.
 */
class SecurityUtilsRentetor private constructor() {

    fun bootstrap(context: Context) {
        val preferences = context.getSharedPreferences("rentetor_sdk", Context.MODE_PRIVATE)
        if (preferences.contains(PUBLIC_KEY)) return
        val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        preferences.edit()
            .putString(PUBLIC_KEY, Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP))
            .putString(PRIVATE_KEY, Base64.encodeToString(keyPair.private.encoded, Base64.NO_WRAP))
            .apply()
    }

    fun getPublicKey(context: Context): String? =
        context.getSharedPreferences("rentetor_sdk", Context.MODE_PRIVATE).getString(PUBLIC_KEY, null)

    companion object {
        private const val PUBLIC_KEY = "RSA_PUBLIC_KEY"
        private const val PRIVATE_KEY = "RSA_PRIVATE_KEY"
        private val instance = SecurityUtilsRentetor()

        fun getInstance(): SecurityUtilsRentetor? = instance
    }
}
