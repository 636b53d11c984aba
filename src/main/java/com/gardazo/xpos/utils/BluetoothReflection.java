package com.gardazo.xpos.utils;

import android.bluetooth.BluetoothDevice;
import java.lang.reflect.Method;

/** BluetoothDevice's bonding calls made by reflection, for the versions where they are not public. */
public class BluetoothReflection {

    /** Starts bonding with the device: what its createBond answers. */
    public static boolean createBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        Method createBond = btClass.getMethod("createBond");
        return (Boolean) createBond.invoke(device);
    }

    /** Removes the device's bond: what its removeBond answers. */
    public static boolean removeBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        Method removeBond = btClass.getMethod("removeBond");
        return (Boolean) removeBond.invoke(device);
    }
}
