/*
 * Lists the paired Bluetooth devices whose names begin with one of four reader prefixes and
 * reports them to an EventListenerConnection. Guards run in order: Sunmi device, SDK login,
 * Bluetooth adapter present, adapter enabled, and on Android 12 (API S) and later the
 * BLUETOOTH_CONNECT permission. The first guard that fails reports an Error. The listing runs
 * synchronously on the caller's thread. Success and most errors go to resultListReaders, but the
 * Sunmi case reports through resultReaderConnect, so a caller has to watch both callbacks. Both
 * API branches filter with the startWithList extension and the BPCKT_QPOS_MPOS_PREFIXES list.
 */
package com.rentetor.bil_lib.controllers

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import com.rentetor.bil_lib.R
import com.rentetor.bil_lib.core.BluetoothDevicesResult
import com.rentetor.bil_lib.core.ReaderConnectionResult
import com.rentetor.bil_lib.core.interfaces.EventListenerConnection
import com.rentetor.bil_lib.models.UtilsSdk

/**
 * Class that handles Bluetooth reader discovery and listing.
 */
class BluetoothReaderList {
    companion object
    {

        // @JvmStatic exposes the method as a static call for Java. The listener is called exactly
        // once on every path through the method.
        @JvmStatic
        fun getListBluetoothReaders(cntx: Context, listener: EventListenerConnection) {
            if (UtilsSdk.isSunmiReader()) {
                listener.onLogMessage("Es lector sunmi")
                listener.resultReaderConnect(
                    ReaderConnectionResult.Error(
                        Exception(cntx.getString(R.string.sunmi_reader_restriction))
                    )
                )
            } else {
                if (UtilsSdk.isLogedUser()) {
                    val bluetoothManager = (cntx.getSystemService(Context.BLUETOOTH_SERVICE)
                            as BluetoothManager)
                    val bluetoothAdapter = bluetoothManager.adapter
                    // A null adapter means the device has no Bluetooth hardware, which is reported
                    // as not_have_bluetooth rather than as a disabled radio.
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.isEnabled
                        if (bluetoothAdapter.isEnabled) {
                            // From API 31 onward, reading bonded devices and their names requires
                            // BLUETOOTH_CONNECT at runtime. Without that permission the method
                            // reports request_bluetooth_permissions and never touches the adapter.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                if (ActivityCompat.checkSelfPermission(
                                        cntx,
                                        Manifest.permission.BLUETOOTH_CONNECT
                                    ) == PackageManager.PERMISSION_GRANTED
                                ) {
                                    // Any exception from reading the bonded set or device names
                                    // becomes an Error whose message is the reader_list_error text
                                    // followed by the exception's string.
                                    try {
                                        val pairedDevices: Set<BluetoothDevice> =
                                            bluetoothAdapter.bondedDevices

                                        pairedDevices.size

                                        var pairedDevice = mutableListOf<BluetoothDevice>()
                                        for (dev in pairedDevices){
                                            // A device with a null name gets an empty string,
                                            // which matches no prefix, so it is dropped. For
                                            // example, "QPOS1234" is kept and "Headset" is left
                                            // out.
                                            var deviceName = dev.name ?: ""
                                            if(deviceName.startWithList(BPCKT_QPOS_MPOS_PREFIXES)){
                                                pairedDevice.add(dev)
                                            }
                                        }

                                        // If no bonded device matches, the result is still
                                        // Success, carrying an empty list.
                                        listener.resultListReaders(BluetoothDevicesResult.Success(pairedDevice))
                                    } catch (e: Exception) {
                                        listener.onLogMessage("excepción en la lista de lectores ")
                                        Log.d("BluetoothReader", "$e")
                                        listener.resultListReaders(BluetoothDevicesResult.Error(Exception(cntx.getString(R.string.reader_list_error) + " " + e)))
                                    }
                                } else {
                                    listener.onLogMessage("Error: permiso de bluetooth")
                                    listener.resultListReaders(
                                        BluetoothDevicesResult.Error(
                                            Exception(cntx.getString(R.string.request_bluetooth_permissions))
                                        )
                                    )
                                }
                            } else {
                                // Below API 31 no runtime check is made. The filter is the same,
                                // but a failure uses the problem_info_reader text.
                                try {
                                    val pairedDevices: Set<BluetoothDevice> =
                                        bluetoothAdapter.bondedDevices

                                    pairedDevices.size

                                    var pairedDevice = mutableListOf<BluetoothDevice>()
                                    for (dev in pairedDevices){
                                        var deviceName = dev.name ?: ""
                                        if(deviceName.startWithList(BPCKT_QPOS_MPOS_PREFIXES)){
                                            pairedDevice.add(dev)
                                        }
                                    }
                                    listener.resultListReaders(
                                        BluetoothDevicesResult.Success(
                                            pairedDevice
                                        )
                                    )
                                } catch (e: Exception) {
                                    Log.d(
                                        "bluetoothReader",
                                        "Ocurrió un problema al obtener la información del lector  $e"
                                    )
                                    listener.resultListReaders(
                                        BluetoothDevicesResult.Error(
                                            Exception(cntx.getString(R.string.problem_info_reader) + " " + e)
                                        )
                                    )
                                }
                            }
                        } else {
                            listener.onLogMessage("Error:bluetooth apagado")
                            listener.resultListReaders(
                                BluetoothDevicesResult.Error(
                                    Exception(cntx.getString(R.string.bluetooth_off))
                                )
                            )
                        }
                    } else {
                        listener.resultListReaders(
                            BluetoothDevicesResult.Error(
                                Exception(cntx.getString(R.string.not_have_bluetooth))
                            )
                        )
                    }
                } else {
                    listener.resultListReaders(
                        BluetoothDevicesResult.Error(
                            Exception(cntx.getString(R.string.sdk_not_initialized))
                        )
                    )
                }
            }
        }

        // Returns true as soon as the string starts with any non-null prefix in the list. Null
        // entries are skipped, and an empty list gives false. The match is case-sensitive, so
        // "qpos9" does not match "QPOS".
        fun String.startWithList(prefixList: List<String?>): Boolean {
            for (prefix in prefixList) {
                if (prefix != null && this.startsWith(prefix)) {
                    return true
                }
            }
            return false
        }

        // Prefix order does not change the result, because a match on any one entry is enough.
        private val BPCKT_QPOS_MPOS_PREFIXES = listOf("BPCKT", "QPOS", "MPOS", "BPPAD")
    }
}
