package com.dorsaza.abinbev;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import java.io.File;
import java.util.Collections;
import org.robolectric.shadows.ShadowBluetoothDevice;
import qpay.gateway.QpayGateway;

/**
 * The qPay gateway stand-in (stubs/qpay/gateway) started for the tests and the run command, with the key and
 * certificate the build made in target/qpay-gateway: it points the SDK at itself (qpay.gateway.url, read in
 * Commond). Its certificate is trusted as the platform's: surefire gives target/qpay-gateway/truststore.p12 as
 * javax.net.ssl.trustStore from the JVM's start, as a device that trusts that certificate would.
 */
public final class LocalQpay implements AutoCloseable {
    public static final String READER = "WPC3A0012345";
    public final QpayGateway gateway;

    public LocalQpay() throws Exception {
        gateway = new QpayGateway(new File("target/qpay-gateway/gateway.p12"));
        System.setProperty("qpay.gateway.url", gateway.url());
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
