package com.dorsaza.abinbev;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.provider.Settings;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import org.robolectric.shadows.ShadowBluetoothDevice;
import rentetor.gateway.RentetorGateway;

/**
 * The Rentetor gateway stand-in (stubs/rentetor/gateway) started for the tests and the run command, with the key and
 * certificate the build made in target/qpay-gateway (trusted as the platform's from the JVM's start, see LocalQpay):
 * it points the library's six hosts at itself (rentetor.gateway.url, read in RentetorEndpoints).
 */
public final class LocalRentetor implements AutoCloseable {
    public static final String READER = "QPOS mini 0451";
    public final RentetorGateway gateway;

    public LocalRentetor() throws Exception {
        gateway = new RentetorGateway(new File("target/qpay-gateway/gateway.p12"));
        System.setProperty("rentetor.gateway.url", gateway.url());
    }

    /**
     * The phone's state, as a user leaves it: its id, Bluetooth on and allowed to the app, and the QPOS reader stand-in
     * (-Dqpos.reader.address) paired, with what was paired before.
     */
    public static void pairReader() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e12d4b7a6");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        pair(READER, System.getProperty("qpos.reader.address", "00:15:83:0A:51:7E"));
    }

    /** Pairs a Bluetooth device (classic) with the phone, as the user does in its settings. */
    public static void pair(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    @Override public void close() {
        gateway.close();
        System.clearProperty("rentetor.gateway.url");
    }
}
