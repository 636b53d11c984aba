/*
 * Exercises the card-payment plugin through the Cordova bridge, against a paired reader and the
 * local payment gateway that LocalQpay starts for each test. The initEnvironment callback id is
 * kept as a status channel, and answer collects every message on it while it waits for a call's
 * own reply, so tests can check progress texts afterwards. Approved sales come back as gateway
 * JSON, from which ref and estado build the voucher, cancellation, refund and history requests.
 * Which card the reader presents is chosen through the bbdevice.card system property, which stop
 * clears after each test.
 */
package com.dorsaza.abinbev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** qPayAndroidPlugin through Cordova's bridge, with a paired BBPOS reader stand-in and the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QpayPluginTest {
    /**
     * Sent as binSign in every signature request.
     */
    private static final String SIGN = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
    private LocalQpay qpay;
    private CordovaJs js;
    /**
     * The callback id of initEnvironment, which keeps on delivering status texts after its first
     * reply.
     */
    private String statusChannel;
    /**
     * Status results in the order answer polled them, across every call of the test.
     */
    private final List<CordovaJs.Result> status = new ArrayList<>();

    @Before public void start() throws Exception {
        // Paired before the activity exists, so the reader is already known when the plugin lists
        // devices.
        LocalQpay.pairReader();
        qpay = new LocalQpay();
        js = new CordovaJs(MainActivity.class);
        statusChannel = js.send("qPayAndroidPlugin", "initEnvironment", "[{\"ambiente\":\"stage\"}]");
    }

    @After public void stop() {
        // Cleared so the next test starts with the reader's default card.
        System.clearProperty("bbdevice.card");
        qpay.close();
    }

    /** Sends an action and waits for its answer; the status texts of the initEnvironment channel are kept. */
    private CordovaJs.Result call(String action, Object arg) throws Exception {
        // Each action takes at most one argument, wrapped in a one-element array. A null argument
        // sends an empty array.
        String id = js.send("qPayAndroidPlugin", action, arg == null ? "[]" : new JSONArray().put(arg).toString());
        return answer(id);
    }

    /**
     * Waits up to 30 s, polling every 5 ms. Results for any callback other than the status channel
     * and this id are dropped, so a listener's answer has to be awaited before another call polls
     * past it.
     */
    private CordovaJs.Result answer(String id) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (CordovaJs.Result r : js.poll()) {
                if (r.callbackId.equals(statusChannel)) status.add(r);
                if (r.callbackId.equals(id)) return r;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no answer to " + id);
    }

    private void connect() throws Exception {
        // The reader is listed by its name, and the connection picks it by its index 0 in that
        // list.
        assertEquals("OK [\"" + LocalQpay.READER + "\"]", call("qpObtenDispositivos", null).toString());
        assertEquals("OK Conexión exitosa ", call("qpConectaDispositivo", new JSONObject().put("device", 0)).toString());
    }

    private static JSONObject sale(double total, String reference, int plan) throws Exception {
        return new JSONObject().put("total", total).put("reference", reference).put("toDefer", 0).put("plan", plan).put("paymenNumbers", 0);
    }

    private JSONObject approvedSale(String action, double total, String reference) throws Exception {
        CordovaJs.Result r = call(action, sale(total, reference, 0));
        assertTrue(r.toString(), r.success);
        JSONObject json = new JSONObject(r.payload);
        assertEquals(r.payload, "10000", json.getString("CodigoTransaccion"));
        return json;
    }

    private static JSONObject ref(JSONObject sale) throws Exception {
        // Monto arrives as text, so "125.50" is sent back as the amount 125.5.
        return new JSONObject().put("transactionNumber", sale.getString("NumeroTransaccion")).put("approvalCode", sale.getString("CodigoAprobacion"))
            .put("amount", Double.parseDouble(sale.getString("Monto"))).put("transactionDate", sale.getString("FechaTransaccion"))
            .put("transactionHour", sale.getString("HoraTransaccion")).put("reference", sale.getString("Referencia"));
    }

    private String estado(JSONObject sale) throws Exception {
        CordovaJs.Result r = call("qpObtenHistorial", new JSONObject().put("initDate", "").put("finalDate", ""));
        JSONObject history = new JSONObject(r.payload);
        // The history is keyed "1", "2" and so on, and the scan stops at the first missing key. A
        // sale not found gives null.
        for (int i = 1; history.has(String.valueOf(i)); i++) {
            JSONObject t = history.getJSONObject(String.valueOf(i));
            if (t.getString("NumeroTransaccion").equals(sale.getString("NumeroTransaccion"))) return t.getString("Estado");
        }
        return null;
    }

    @Test public void readerIsListedConnectedReadAndDisconnected() throws Exception {
        assertEquals("OK Version de SDk Qpay 3.5.1", call("qpObtenVersionSDK", null).toString());
        // This callback is answered only later, when the reader disconnects.
        String listener = js.send("qPayAndroidPlugin", "qpayInitListenerDesconectDevice", "[]");
        connect();
        assertEquals("OK Escaneo detenido ", call("qpDetenerEscaneo", null).toString());
        JSONObject info = new JSONObject(call("qpObtenInformacionLector", null).payload);
        assertEquals("WisePad 3", info.getString("Identificador"));
        assertEquals("1.00.03.42", info.getString("VersionFirmware"));
        js.send("qPayAndroidPlugin", "qpDesconectaDispositivo", "[]");
        assertEquals("OK Dispositivo desconectado ", answer(listener).toString());
        // The first status text is marked keep, so the channel stays open for more.
        assertTrue(status.toString(), status.get(0).keep && status.get(0).payload.equals("Obteniendo dispositivos"));

        String environment = js.send("qPayAndroidPlugin", "environment", "[{\"environment\":\"stage\"}]");
        // After the restart, the environment callback is the one that receives the disconnect
        // answer.
        js.send("qPayAndroidPlugin", "reiniciar", "[]");
        connect();
        js.send("qPayAndroidPlugin", "qpDesconectaDispositivo", "[]");
        assertEquals("OK Dispositivo desconectado ", answer(environment).toString());
        // Once disconnected, a sale fails with code 3001 instead of reaching the gateway.
        assertEquals("ERROR Error: El lector no está conectado, por favor realice la conexión e intente de nuevo Código: 3001",
            call("qpRealizaTransaccion", sale(10, "Pedido 1", 0)).toString());
    }

    @Test public void chipSaleIsApprovedSignedAndInTheHistoryWithItsVoucher() throws Exception {
        connect();
        JSONObject sale = approvedSale("qpRealizaTransaccion", 125.5, "Pedido 42");
        assertEquals("125.50", sale.getString("Monto"));
        assertEquals("Chip", sale.getString("ModoEntrada"));
        JSONObject firma = new JSONObject().put("transactionNumber", sale.getString("NumeroTransaccion")).put("binSign", SIGN)
            .put("aprovationCode", sale.getString("CodigoAprobacion")).put("transactionDate", sale.getString("FechaTransaccion"))
            .put("transactionHour", sale.getString("HoraTransaccion")).put("voucher", "1");
        assertEquals("OK CodigoTransaccion:10000\nDescripcionCodigo:Firma registrada\nNumeroTransaccion:" + sale.getString("NumeroTransaccion") + "\n",
            call("qpProcesaFirma", firma).toString());
        // The voucher comes back as a JSON array of numbers, and each one is cast to a byte before
        // the bytes are decoded as UTF-8.
        JSONArray bytes = new JSONObject(call("qpObtenVaucher", ref(sale)).payload).getJSONArray("Vaucher");
        byte[] voucher = new byte[bytes.length()];
        for (int i = 0; i < voucher.length; i++) voucher[i] = (byte) bytes.getInt(i);
        String text = new String(voucher, StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Monto: $125.50") && text.contains("Firma registrada"));
        assertEquals("Aprobada", estado(sale));
        assertTrue(status.toString(), status.toString().contains("OK Contactando al banco"));
    }

    @Test public void swipedCardAndFallbackSalesAreApproved() throws Exception {
        // Set before connect, so the very first sale reads the swiped card.
        System.setProperty("bbdevice.card", "swipe:4111111111111111:3012");
        connect();
        assertEquals("Banda", approvedSale("qpRealizaTransaccion", 30, "Pedido 7").getString("ModoEntrada"));
        assertEquals("Fallback", approvedSale("qpRealizaTransaccionFallback", 30, "Pedido 8").getString("ModoEntrada"));
    }

    @Test public void declinedCardsAndInvalidSalesAnswerTheirError() throws Exception {
        connect();
        // Changed after connecting, so the card is read anew for each sale.
        System.setProperty("bbdevice.card", "chip:4761739001010010:2001");
        JSONObject chip = new JSONObject(call("qpRealizaTransaccion", sale(20, "Pedido 9", 0)).payload);
        assertEquals("20101", chip.getString("CodigoTransaccion"));
        assertEquals("Transacción declinada: tarjeta vencida", chip.getString("DescripcionCodigo"));
        System.setProperty("bbdevice.card", "swipe:4111111111111112:3012");
        assertEquals("Transacción declinada: tarjeta inválida",
            new JSONObject(call("qpRealizaTransaccion", sale(20, "Pedido 10", 0)).payload).getString("DescripcionCodigo"));
        // The "#" in the reference is enough to be rejected with code 2004. Plan 2 is then
        // rejected with 4010.
        assertEquals("ERROR Error: No ha proporcionado referencia, el valor es inválido o excede el tamaño permitido Código: 2004",
            call("qpRealizaTransaccion", sale(20, "Pedido #11", 0)).toString());
        assertEquals("ERROR Error: Debe proporcionar un tipo de plan válido Código: 4010",
            call("qpRealizaTransaccion", sale(20, "Pedido 11", 2)).toString());
    }

    @Test public void approvedSalesAreCancelledOrRefundedOnce() throws Exception {
        connect();
        JSONObject cancelled = approvedSale("qpRealizaTransaccion", 80, "Pedido 43");
        assertEquals("10000", new JSONObject(call("qpRealizaCancelacion", ref(cancelled)).payload).getString("CodigoTransaccion"));
        // A second cancellation of the same sale gets 6001, and the history then shows it as
        // Cancelada.
        assertEquals("6001", new JSONObject(call("qpRealizaCancelacion", ref(cancelled)).payload).getString("CodigoTransaccion"));
        assertEquals("Cancelada", estado(cancelled));

        JSONObject refunded = approvedSale("qpRealizaTransaccion", 50, "Pedido 44");
        // A partial refund of 20 against the 50 sale. Repeating it gets 7001.
        JSONObject devolucion = ref(refunded).put("amount", 20);
        JSONObject done = new JSONObject(call("qpRealizaDevolucion", devolucion).payload);
        assertEquals("10000", done.getString("CodigoTransaccion"));
        assertEquals("20.00", done.getString("Monto"));
        assertEquals("7001", new JSONObject(call("qpRealizaDevolucion", devolucion).payload).getString("CodigoTransaccion"));
        // An unknown transaction number gets 6005.
        assertEquals("6005", new JSONObject(call("qpRealizaCancelacion", ref(refunded).put("transactionNumber", "999")).payload).getString("CodigoTransaccion"));
    }

    @Test public void signatureOfAnUnknownSaleGetsTheSignaturesErrorCode() throws Exception {
        connect();
        approvedSale("qpRealizaTransaccion", 10, "Pedido 1");     // the key exchange, which a signature does not start
        JSONObject firma = new JSONObject().put("transactionNumber", "999999").put("binSign", SIGN).put("aprovationCode", "123456")
            .put("transactionDate", "2026-12-17").put("transactionHour", "120000").put("voucher", "1");
        assertEquals("OK CodigoTransaccion:4006\nDescripcionCodigo:Transacción no encontrada\nNumeroTransaccion:999999\n",
            call("qpProcesaFirma", firma).toString());
    }

    @Test public void expiredKeyIsRenewedAndTheSaleGoesThrough() throws Exception {
        System.setProperty("bbdevice.card", "swipe:4111111111111111:3012");
        connect();
        approvedSale("qpRealizaTransaccion", 10, "Pedido 1");
        // The next sale must renew the keys on its own and still be approved with 10000.
        qpay.gateway.expireKeys();
        approvedSale("qpRealizaTransaccion", 11, "Pedido 2");
    }

    /** The card is pulled (and, in the second sale, the gateway restarted) after the bank approved the sale. */
    @Test public void chipSaleWhoseCardIsRemovedIsReversed() throws Exception {
        connect();
        for (boolean restart : new boolean[] {false, true}) {
            System.setProperty("bbdevice.card", "chip:4761739001010010:3012");
            // The sales recorded so far. The new sale will be at this index once the gateway
            // records it.
            int before = qpay.gateway.ventas().size();
            String id = js.send("qPayAndroidPlugin", "qpRealizaTransaccion", new JSONArray().put(sale(15, "Pedido 5", 0)).toString());
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            for (long end = System.currentTimeMillis() + 30000; qpay.gateway.ventas().size() == before; ) {   // the reader's tasks, one at a time, until the bank has the sale
                assertTrue("the sale never reached the bank", System.currentTimeMillis() < end);
                // Runs the main looper one task at a time, so the card can be pulled right after
                // the bank records the sale and before the reader's later tasks run.
                if (main.isIdle()) Thread.sleep(1); else main.runOneTask();
            }
            System.setProperty("bbdevice.card", "none");
            // In the second round the keys are also expired, so the reversal must renew them
            // first.
            if (restart) qpay.gateway.expireKeys();
            assertEquals("ERROR Se canceló la operación por retirar la tarjeta.", answer(id).toString());
            // The sale the bank recorded is now marked Reversada.
            assertEquals("Reversada", qpay.gateway.ventas().get(before).estado);
        }
    }
}
