/*
 * Robolectric tests that send actions to rentetorPlugin through CordovaJs, MainActivity's Cordova
 * bridge, and check the results. Before each test the reader is paired, a LocalRentetor gateway is
 * started, and initMessageRenteTor opens a message channel whose callback id is kept. call sends
 * one action with at most one argument, then polls the bridge for up to 30 s. It files any result
 * on the message channel into messages and returns the first result carrying the sent call's id.
 * After each test a connected reader is disconnected, the token property is cleared and the
 * gateway is closed.
 */
package com.dorsaza.abinbev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.rentetor.bil_lib.controllers.BluetoothReaderConnection;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** rentetorPlugin through Cordova's bridge, with the QPOS reader stand-in paired and the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RentetorPluginTest {
    /**
     * The first address is the reader pairReader pairs; the second is paired only by the connect
     * test, as a reader that never answers.
     */
    private static final String READER_ADDRESS = "00:15:83:0A:51:7E", SILENT_READER = "00:15:83:0A:00:99";
    private LocalRentetor rentetor;
    private CordovaJs js;
    private String messageChannel;
    /**
     * Message-channel results from every call so far, oldest first; the connect test reads the
     * newest.
     */
    private final List<CordovaJs.Result> messages = new ArrayList<>();

    @Before public void start() throws Exception {
        LocalRentetor.pairReader();
        rentetor = new LocalRentetor();
        js = new CordovaJs(MainActivity.class);
        messageChannel = js.send("rentetorPlugin", "initMessageRenteTor", "[]");
    }

    @After public void stop() throws Exception {
        // The connection flag is read through the SDK's companion, so it can outlive a test;
        // disconnecting here keeps the next test from starting with a reader connected.
        if (BluetoothReaderConnection.Companion.isReaderConnected()) call("disconnectDevices", null);
        System.clearProperty("rentetor.gateway.token");
        rentetor.close();
    }

    private CordovaJs.Result call(String action, Object arg) throws Exception {
        // No argument sends an empty array; otherwise a one-element array.
        String id = js.send("rentetorPlugin", action, arg == null ? "[]" : new JSONArray().put(arg).toString());
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (CordovaJs.Result r : js.poll()) {
                // Results are checked against both ids, so messages are collected while waiting
                // for the answer.
                if (r.callbackId.equals(messageChannel)) messages.add(r);
                if (r.callbackId.equals(id)) return r;
            }
            Thread.sleep(5);
        }
        // Fails the test after 30 s with no result for this call's id.
        throw new AssertionError("no answer to " + action);
    }

    private CordovaJs.Result init() throws Exception {
        return call("initRenteTor", new JSONObject().put("sdkMode", "TEST"));
    }

    @Test public void initRegistersTheDeviceWithTheGateway() throws Exception {
        // A second init finds the device already registered, so the gateway still holds one
        // device.
        assertEquals("OK Se ha conectado el lector", init().toString());
        assertEquals(1, rentetor.gateway.devices().size());
        assertEquals("OK Se ha conectado el lector", init().toString());     // the same device, found by its label
        assertEquals(1, rentetor.gateway.devices().size());
    }

    @Test public void initWithATokenTheGatewayRefusesAnswersTheSdkError() throws Exception {
        // The gateway is restarted with the token property set, so it refuses the credentials the
        // plugin sends and the SDK's error comes back.
        rentetor.close();
        System.setProperty("rentetor.gateway.token", "ANOTHER_ACCOUNT");
        rentetor = new LocalRentetor();
        assertEquals("ERROR No fue posible validar las credenciales", init().toString());
    }

    @Test public void initWithTheGatewayDownAnswersTheError() throws Exception {
        // Only the inner gateway is closed, so the SDK's connection to it fails and the error text
        // is passed on.
        rentetor.gateway.close();
        String r = init().toString();
        assertTrue(r, r.startsWith("ERROR Failed to connect to /127.0.0.1"));
    }

    @Test public void listDevicesGivesThePairedReaders() throws Exception {
        init();
        JSONArray readers = new JSONArray(call("listDevices", null).payload);
        assertEquals(1, readers.length());
        assertEquals(LocalRentetor.READER, readers.getJSONObject(0).getString("name"));
        assertEquals(READER_ADDRESS, readers.getJSONObject(0).getString("address"));
        // With no bonded devices, listDevices answers an error instead of an empty array.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        assertEquals("ERROR Sin dispositivos", call("listDevices", null).toString());
    }

    @Test public void connectAndDisconnectTheReader() throws Exception {
        LocalRentetor.pair("QPOS mini 0099", SILENT_READER);                       // paired, but out of range
        init();
        call("listDevices", null);
        // An address that is not paired is not found; a paired reader that never answers cannot be
        // reached; the real reader connects once, and a second connect is refused while it is
        // connected.
        assertEquals("ERROR No se encontro el dispositivo", call("connectDevices", new JSONObject().put("macAddress", "11:22:33:44:55:66")).toString());
        assertEquals("ERROR No fue posible comunicarse con el lector", call("connectDevices", new JSONObject().put("macAddress", SILENT_READER)).toString());
        assertEquals("OK Se ha conectado el lector", call("connectDevices", new JSONObject().put("macAddress", READER_ADDRESS)).toString());
        assertEquals("ERROR Ya hay un lector conectado", call("connectDevices", new JSONObject().put("macAddress", READER_ADDRESS)).toString());
        assertEquals("OK Se ha desconectado el lector", call("disconnectDevices", null).toString());
        // Disconnecting also posts a notice on the message channel, besides the call's own answer.
        assertEquals("OK Lector desconectado", messages.get(messages.size() - 1).toString());
        assertEquals("ERROR No hay un lector conectado", call("disconnectDevices", null).toString());
    }

    @Test public void historyGivesTheDevicesTransactions() throws Exception {
        init();
        // The sale is recorded on the gateway directly, for the device that init registered.
        long sale = rentetor.gateway.recordSale(rentetor.gateway.devices().get(0).idDevice(), new BigDecimal("150.00"), "411111******1111");
        JSONArray history = new JSONArray(call("history", null).payload);
        assertEquals(1, history.length());
        assertEquals(sale, history.getJSONObject(0).getLong("id"));
        assertEquals("411111******1111", history.getJSONObject(0).getString("maskedPAN"));
    }

    @Test public void refundPaymentRefundsARecordedSaleOnce() throws Exception {
        init();
        long sale = rentetor.gateway.recordSale(rentetor.gateway.devices().get(0).idDevice(), new BigDecimal("150.00"), "411111******1111");
        // JSONObject.put changes refund and returns it, so each later call keeps the previous
        // amount and id unless put again.
        JSONObject refund = new JSONObject().put("latitude", "19.43").put("longitude", "-99.13").put("id", String.valueOf(sale));
        // 150.01 is over the sale's 150.00 and is refused; 150.00 is approved; the same refund
        // again is refused as already refunded.
        assertEquals("ERROR Transacción: MONTO INVALIDO", call("refundPayment", refund.put("amount", "150.01")).toString());
        CordovaJs.Result done = call("refundPayment", refund.put("amount", "150.00"));
        assertTrue(done.toString(), done.success);
        assertEquals("APROBADA", new JSONObject(done.payload).getString("statusInfo"));
        assertEquals("ERROR Transacción: YA DEVUELTA", call("refundPayment", refund).toString());
        // id "1" matches no recorded sale.
        assertEquals("ERROR Transacción: NO ENCONTRADA", call("refundPayment", refund.put("id", "1")).toString());
        // The history holds the sale and its one approved refund.
        assertEquals(2, new JSONArray(call("history", null).payload).length());
    }
}
