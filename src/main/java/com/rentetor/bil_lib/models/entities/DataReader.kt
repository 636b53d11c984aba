package com.rentetor.bil_lib.models.entities

/** The reader a connection reached, as connectReader hands it to the client. */
data class DataReader(
    val statusReaderConnexion: Boolean,
    val mfSerialNumber: String,
    val serialNumber: String,
    val macAdress: String,
    val name: String,
    val readerType: Int,
    val firmwareSerialNumber: String,
    val batteryLevel: String,
)
