package com.rentetor.bil_lib.models.entities.sunmi

/** The card a Sunmi read found: its kind, number, encrypted stripe payload, KSN and the app selected. */
class TrxDataHolder {
    var cardType: Int = 0
    var pan: String? = null
    var magneticPAN: String = ""
    var ksn: ByteArray = ByteArray(10)
    var appSelect: Int = 0
}
