/*
 * Robolectric tests that drive QpaySdkExample with text lines, each a call name followed by its
 * arguments as a bracketed list, and check the last line that reached the SDK's listener. Before
 * each test the reader is paired, a LocalQpay gateway is started and the example is started with a
 * Bluetooth reader. Lines heard accumulate in example.heard for the whole test, so later checks
 * can look back over earlier answers. Tests also look at gateway state through qpay.gateway and at
 * the keys the SDK keeps in shared preferences. After each test the key-use property is cleared
 * and the gateway is closed.
 */
package com.dorsaza.abinbev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import java.util.List;
import java.util.stream.Collectors;
import mx.calmeria.qpaysdk.QpayControlador;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The qPay SDK's service, e-commerce and reader calls, as QpaySdkExample joins them, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QpaySdkTest {
    /**
     * The user and password, quoted and comma-joined, spliced after each opening bracket so every
     * call authenticates as the same merchant; the stored-key test hashes the same user.
     */
    private static final String ME = "\"usuario@comercio.example\",\"YOUR_QPAY_PASSWORD\"";
    private final QpaySdkExample example = new QpaySdkExample();
    private LocalQpay qpay;

    /**
     * The reader is paired and the gateway is up before the SDK is started, so calls made during
     * the test find both.
     */
    @Before public void start() throws Exception {
        LocalQpay.pairReader();
        qpay = new LocalQpay();
        example.start(QpayControlador.qpLector.qpBluetooth);
    }

    @After public void stop() {
        // Only the key renewal test sets this property; clearing it keeps it from reaching a
        // LocalQpay that a later test creates.
        System.clearProperty("qpay.gateway.keyUses");
        qpay.close();
    }

    /** The call's result or error: the last line that reached the listener. */
    private String result(String line) throws Exception {
        // Throws if nothing reached the listener, since index size - 1 is then -1.
        List<String> heard = example.call(line);
        return heard.get(heard.size() - 1);
    }

    @Test public void servicesAreListedSoldAndReported() throws Exception {
        // The service flow builds on itself: balance 3000.00, a sale of 50 leaves 3000.00 - 50 =
        // 2950.00, and the sale's folio 100001 and approval 907919 are reused for the status and
        // voucher lookups.
        assertTrue(result("qpObtenCatalgoServicios [" + ME + "]").contains("\"Nombre\":\"Telcel 50\""));
        assertTrue(result("qpObtenSaldoServicio [" + ME + ",1]").contains("Saldo=3000.00"));
        String sale = result("qpRealizaVentaServicio [" + ME + ",1,\"101\",\"5512345678\",50]");
        assertTrue(sale, sale.startsWith("qpRegresaVentaServicio {CodigoAprobacion=907919, CodigoTransaccion=10000,") && sale.contains("Saldo=2950.00"));
        assertTrue(result("qpObtenSaldoServicio [" + ME + ",1]").contains("Saldo=2950.00"));
        assertTrue(result("qpObtenEstadoServicio [" + ME + "]").contains("DescripcionCodigo=Venta 100001 aplicada: Telcel 50, cuenta 5512345678, $50.00"));
        assertTrue(result("qpObtenVaucherServicios [" + ME + ",\"100001\",\"907919\",\"2026-12-17\",\"120000\"]").contains("Producto: Telcel 50"));
        // Four empty filters return the whole history, which holds only the one sale made above.
        String history = result("qpObtenHistorialServicios [" + ME + ",\"\",\"\",\"\",\"\"]");
        assertTrue(history, history.contains("1 transacciones") && history.contains("Cuenta=5512345678"));
    }

    @Test public void unknownServicesAndReferencesAreRefused() throws Exception {
        // An unknown service code is refused with 20104, and service 2 refuses the account "123"
        // with 20105.
        assertTrue(result("qpRealizaVentaServicio [" + ME + ",1,\"999\",\"5512345678\",50]").contains("CodigoTransaccion=20104"));
        assertTrue(result("qpRealizaVentaServicio [" + ME + ",2,\"201\",\"123\",80]").contains("CodigoTransaccion=20105"));
        assertTrue(result("qpObtenSaldoServicio [" + ME + ",7]").contains("CodigoTransaccion=20104"));
        // Service 2's balance is untouched by the refused sale.
        assertTrue(result("qpObtenSaldoServicio [" + ME + ",2]").contains("Saldo=10000.00"));
    }

    @Test public void eCommerceSalesAreCancelledOrRefundedWhenApproved() throws Exception {
        // The card's fields follow the amount and description; the closing bracket ends the
        // argument list, so card must be appended last.
        String card = "\"4111111111111111\",\"12\",\"30\",\"123\",\"JUAN PEREZ\",0,0,0]";
        assertTrue(result("qpRealizaVentaECommerce [" + ME + ",300,\"Pedido web 1\"," + card).contains("CodigoAprobacion=907919, CodigoTransaccion=10000"));
        // Cancelling folio 100001 succeeds once; the same cancellation again gets 6001, and an
        // unknown folio gets 20102.
        assertTrue(result("qpRealizaCancelacionECommerce [" + ME + ",\"100001\",300,\"907919\",\"2026-12-17\",\"120000\",\"Pedido web 1\"]")
            .contains("CodigoTransaccion=10000, DescripcionCodigo=Cancelación aplicada"));
        assertTrue(result("qpRealizaCancelacionECommerce [" + ME + ",\"100001\",300,\"907919\",\"2026-12-17\",\"120000\",\"Pedido web 1\"]")
            .contains("CodigoTransaccion=6001"));
        assertTrue(result("qpRealizaCancelacionECommerce [" + ME + ",\"999999\",300,\"123456\",\"2026-12-17\",\"120000\",\"Pedido web 9\"]")
            .contains("CodigoTransaccion=20102"));
        // The second sale gets folio 100002 with approval 915838, and a refund of 20 of its 120 is
        // accepted.
        assertTrue(result("qpRealizaVentaECommerce [" + ME + ",120,\"Pedido web 2\"," + card).contains("CodigoTransaccion=10000"));
        assertTrue(result("qpRealizaDevolucionECommerce [" + ME + ",\"100002\",20,\"915838\",\"2026-12-17\",\"120000\",\"Pedido web 2\"]")
            .contains("CodigoTransaccion=10000, DescripcionCodigo=Devolución aplicada"));
        // Expiry year "20" rather than "30" makes the sale decline as an expired card.
        assertTrue(result("qpRealizaVentaECommerce [" + ME + ",50,\"Pedido web 3\",\"4111111111111111\",\"12\",\"20\",\"123\",\"JUAN PEREZ\",0,0,0]")
            .contains("DescripcionCodigo=Transacción declinada: tarjeta vencida"));
    }

    @Test public void emptyOrTooLongIdentifiersAreRefusedBeforeAnyRequest() throws Exception {
        String error = "qpError No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido 2001 ";
        // Both an empty user and a 51-character user fail with code 2001, with an origin that
        // names the call.
        assertEquals(error + "qpOrigen_qpObtenCatalgoServicios", result("qpObtenCatalgoServicios [\"\",\"YOUR_QPAY_PASSWORD\"]"));
        assertEquals(error + "qpOrigen_qpRealizaVentaServicio",
            result("qpRealizaVentaServicio [\"" + "u".repeat(51) + "\",\"YOUR_QPAY_PASSWORD\",1,\"101\",\"5512345678\",50]"));
        // No sale reached the gateway, so the checks ran before any request was sent.
        assertTrue(qpay.gateway.ventas().isEmpty());
    }

    @Test public void readerPresenceIsCheckedAndTheReaderStopped() throws Exception {
        // The connection flag follows connect and stop: false, true after connecting, false again
        // after stopping.
        assertEquals("qpRegresaVerificaLectorConectado false", result("qpVerificaLectorConectado []"));
        assertEquals("qpRegresaConectaDispositivo", result("qpConectaDispositivo [\"00:11:22:33:44:55\"]"));
        assertEquals("qpRegresaVerificaLectorConectado true", result("qpVerificaLectorConectado []"));
        assertEquals("qpRegresaDesconectaDispositivo", result("qpDetenerDispositivo []"));
        assertEquals("qpRegresaVerificaLectorConectado false", result("qpVerificaLectorConectado []"));
    }

    /** A USB reader is stopped as USB, and an audio reader, which the SDK refuses, hears so through its own listener. */
    @Test public void usbReaderIsStoppedAndAnAudioReaderHearsItsErrors() throws Exception {
        // Restarting the same example with a USB reader; the audio reader gets its own example, so
        // its list holds only its own error.
        example.start(QpayControlador.qpLector.qpUSB);
        assertEquals("qpRegresaConectaDispositivo", result("qpConectaDispositivo [\"00:11:22:33:44:55\"]"));
        assertEquals("qpRegresaDesconectaDispositivo", result("qpDetenerDispositivo []"));
        QpaySdkExample audio = new QpaySdkExample();
        audio.start(QpayControlador.qpLector.qpAudio);
        assertEquals(List.of("qpError La función está deshabilitada para dispositivos de Audio 4001 qpOrigen_qpConectaDispositivo"),
            audio.call("qpConectaDispositivo [\"00:11:22:33:44:55\"]"));
    }

    @Test public void aSaleWhileAnotherIsUnderWayIsRefused() throws Exception {
        result("qpObtenSaldoServicio [" + ME + ",1]");                      // the key is stored
        result("qpConectaDispositivo [\"00:11:22:33:44:55\"]");
        // Called on the SDK directly so it does not wait for an answer, leaving this sale under
        // way when the second one is asked for.
        example.sdk.qpRealizaTransaccion("usuario@comercio.example", "YOUR_QPAY_PASSWORD", 20, "Pedido 1", 0, 0, 0);
        assertEquals("qpError No se puede ejecutar una transacción mientras exista una en curso 3047 qpOrigen_qpRealizaTransaccion",
            result("qpRealizaTransaccion [" + ME + ",30,\"Pedido 2\",0,0,0]"));
        // The main looper keeps being idled so the first sale's callbacks run before the gateway
        // is closed in teardown.
        RunCalls.settle(500, 30000, () -> { ShadowLooper.idleMainLooper(); return false; });   // the first sale ends
    }

    /** A reader's connection waits for Bluetooth to come on without holding up the app's other answers. */
    @Test public void connectingWaitsForBluetoothWithoutHoldingUpTheApp() throws Exception {
        // With Bluetooth off the connection cannot finish, yet the presence check still answers
        // false right away.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        example.sdk.qpConectaDispositivo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        assertEquals("qpRegresaVerificaLectorConectado false", result("qpVerificaLectorConectado []"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Once Bluetooth is on, idling the main looper lets the pending connection finish and
        // report through the listener.
        RunCalls.settle(600, 5000, () -> { ShadowLooper.idleMainLooper(); return false; });
        assertTrue(example.heard.contains("qpRegresaConectaDispositivo"));
    }

    /** A sale's answer that asks for a new key (ICLP "1") gets the key renewed, and the sale is not sent again. */
    @Test public void keyRenewalAskedByAnECommerceSaleDoesNotResendIt() throws Exception {
        // The gateway is rebuilt after the property is set, so the new one is created with a
        // key-use count of 1.
        qpay.close();
        System.setProperty("qpay.gateway.keyUses", "1");
        qpay = new LocalQpay();
        result("qpRealizaVentaECommerce [" + ME + ",300,\"Pedido web 1\",\"4111111111111111\",\"12\",\"30\",\"123\",\"JUAN PEREZ\",0,0,0]");
        // The balance stays 3000.00, only one sale is recorded, and only one sale answer is heard,
        // so the sale was not sent again after the renewal.
        assertTrue(result("qpObtenSaldoServicio [" + ME + ",1]").contains("Saldo=3000.00"));
        assertEquals(1, qpay.gateway.ventas().size());
        assertEquals(1, example.heard.stream().filter(h -> h.startsWith("qpRegresaVentaECommerce")).count());
    }

    /** After a key renewal the catalogue is asked again, and nothing else is sent. */
    @Test public void catalogueRetriedAfterAnExpiredKeySendsNothingElse() throws Exception {
        // The first catalogue call stores a key, which expireKeys then invalidates.
        result("qpObtenCatalgoServicios [" + ME + "]");
        qpay.gateway.expireKeys();
        // Only answers from here on are counted.
        int from = example.heard.size();
        assertTrue(result("qpObtenCatalgoServicios [" + ME + "]").startsWith("qpRegresaCatalogoServicios {Catalogo="));
        result("qpObtenEstadoServicio [" + ME + "]");
        // Status-text lines are dropped and each line is cut to its first word, so exactly one
        // catalogue answer and one state answer means nothing else was sent.
        List<String> answers = example.heard.subList(from, example.heard.size()).stream()
            .filter(h -> !h.startsWith("qpMostrarEstadoTexto")).map(h -> h.split(" ")[0]).collect(Collectors.toList());
        assertEquals(List.of("qpRegresaCatalogoServicios", "qpRegresaEstadoServicio"), answers);
    }

    @Test public void serviceSaleErrorsCarryTheServiceSaleOrigin() throws Exception {
        // A balance call first, so a key is stored under this user before it is overwritten.
        result("qpObtenSaldoServicio [" + ME + ",1]");
        // The preference key is "qpClave" followed by the user's SHA-256 hex, the same name the
        // SDK reads the stored key from.
        RuntimeEnvironment.getApplication().getSharedPreferences("QpayALMACEN", Context.MODE_PRIVATE).edit()
            .putString("qpClave" + sha256("usuario@comercio.example"), "AAAA").commit();         // a stored key that is no key
        assertEquals("qpError Definición de la clave es inválida 3037 qpOrigen_qpRealizaVentaServicio",
            result("qpRealizaVentaServicio [" + ME + ",1,\"101\",\"5512345678\",50]"));
    }

    /**
     * Lower-case hex of the UTF-8 bytes' SHA-256, two digits a byte, 64 characters in all.
     */
    private static String sha256(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
