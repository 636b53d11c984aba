package com.rentetor.bil_lib.domain

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

object ImageUtils {
    /** The bitmap as a PNG, in Base64 on one line. */
    fun encodeBitmapToBase64(bitmap: Bitmap): String {
        val png = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
    }
}
