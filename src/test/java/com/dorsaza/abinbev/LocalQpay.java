package com.dorsaza.abinbev;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import java.io.File;
import java.util.Collections;
import org.robolectric.shadows.ShadowBluetoothDevice;
import qpay.gateway.QpayGateway;

/**
 * The qPay gateway stand-in (stubs/qpay/gateway) started for the tests and the run command: it points the
 * SDK at itself (qpay.gateway.url, read in Commond) and makes its self-signed certificate trusted through
 * the platform's trust store (javax.net.ssl.trustStore), as a device that trusts that certificate would.
 * Its key and certificate stay in target/qpay-gateway for the next starts.
 */
public final class LocalQpay implements AutoCloseable {
    public static final String READER = "WPC3A0012345";
    public final QpayGateway gateway;

    public LocalQpay() throws Exception {
        gateway = new QpayGateway(new File("target/qpay-gateway"));
        System.setProperty("qpay.gateway.url", gateway.url());
        System.setProperty("javax.net.ssl.trustStore", gateway.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", gateway.trustStorePassword());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The phone's state, as a user leaves it: Bluetooth on and one BBPOS reader (name with "WP") paired. */
    public static void pairReader() {
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(reader).setName(READER);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(reader));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Override public void close() {
        gateway.close();
        System.clearProperty("qpay.gateway.url");
    }
}
