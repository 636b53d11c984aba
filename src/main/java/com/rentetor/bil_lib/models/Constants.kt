/*
 * Names UTF-8 as a constant for code that encodes text.
 */
package com.rentetor.bil_lib.models

import java.nio.charset.Charset

object Constants {
    val ENCODING_UTF_8: Charset = Charsets.UTF_8
}
