package com.rentetor.bil_lib.models.entities

/** The reader in use: whether it is connected, what it is, and what it last reported. */
object infoReader {
    var statusReaderConection: Boolean = false
    var type: Int = 0
    var readerTypeName: String = ""
    var readerModel: String = ""
    var name: String = ""
    var macAdress: String = ""
    var serialNumber: String = ""
    var firmwareSerialNumber: String = ""
    var batteryLevel: String = ""
    var batteryLevelInt: Int = 0
}
