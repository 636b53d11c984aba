package com.rentetor.bil_lib

import android.graphics.Bitmap

/** Stores the signature of the approved sale with the gateway, then hands the sale back to the client. */
internal suspend fun sendSignatureRequest(signature: Bitmap, activity: SignatureActivity, deviceId: String): Unit =
    TODO("the card payment's signature")
