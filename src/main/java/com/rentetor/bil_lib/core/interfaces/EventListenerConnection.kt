/*
 * Each reader outcome comes wrapped as Success or Error, so an implementation must handle both,
 * while the log and disconnection callbacks carry plain text.
 */
package com.rentetor.bil_lib.core.interfaces

import android.bluetooth.BluetoothDevice
import com.rentetor.bil_lib.core.BluetoothDevicesResult
import com.rentetor.bil_lib.core.ReaderConnectionResult
import com.rentetor.bil_lib.models.entities.DataReader

/** What listing and connecting readers report, and the reader's own disconnection. */
interface EventListenerConnection {
    fun resultListReaders(bluetoothDevicesResult: BluetoothDevicesResult<List<BluetoothDevice>>)
    fun resultReaderConnect(readerConnectionResult: ReaderConnectionResult<DataReader>)
    /**
     * Free-form text with no result wrapper.
     */
    fun onLogMessage(text: String)
    fun onQposDisconnected(text: String)
}
