package com.gardazo.xpos.utils;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

/**
 * 此类处理蓝牙配对
 */
public class BluetoothBondHelper {

    private static final String TAG = "";

    /**
     * Starts bonding with a BluetoothDevice through reflection.
     *
     * @param bluetoothDevice 需要绑定的{@link BluetoothDevice}
     * @return false if the device is null or the call throws, otherwise the result of the bond call
     */
    public static boolean bondDeviceReflect(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            Log.e(TAG, "boundDevice-->bluetoothDevice == null");
            return false;
        }
        try {
            return BluetoothReflection.createBond(BluetoothDevice.class, bluetoothDevice);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean bondDeviceApi(BluetoothDevice bluetoothDevice){
        if (bluetoothDevice == null) {
            Log.e(TAG, "boundDeviceAPI-->bluetoothDevice == null");
            return false;
        }
        return bluetoothDevice.createBond();
    }

    /**
     * Removes the bond with a BluetoothDevice through reflection.
     *
     * @param bluetoothDevice 需要解绑的{@link BluetoothDevice}
     * @return false if the device is null or the call throws, otherwise the result of the remove call
     */
    public static boolean unbondDeviceReflect(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            Log.e(TAG, "disBoundDevice-->bluetoothDevice == null");
            return false;
        }
        try {
            return BluetoothReflection.removeBond(BluetoothDevice.class, bluetoothDevice);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


}
