package com.rentetor.bil_lib.core.interfaces

import android.content.Context

/** Connecting and disconnecting a Bluetooth reader; the outcome comes to the listener. */
interface ReaderConnection {
    fun connectReader(context: Context, readerType: Int, readerMacAdress: String, name: String, listener: EventListenerConnection)
    fun disconnectReader(context: Context, listener: EventListenerDisconnection)
}
