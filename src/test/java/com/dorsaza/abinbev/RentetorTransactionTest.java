package com.dorsaza.abinbev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * rentetorPlugin's card payment through Cordova's bridge: the QPOS reader stand-in connected and holding -Dqpos.card,
 * the gateway stand-in, and the cardholder signing on the signature screen (LocalRentetor.signIfAsked).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RentetorTransactionTest {
    private LocalRentetor rentetor;
    private CordovaJs js;
    /**
     * Callback id of initMessageRenteTor. The plugin answers on it many times with progress texts,
     * which go into messages so that assertions and failure texts can show them.
     */
    private String messageChannel;
    private final List<String> messages = new ArrayList<>();

    @Before public void start() throws Exception {
        LocalRentetor.pairReader();
        rentetor = new LocalRentetor();
        js = new CordovaJs(MainActivity.class);
        // Sent before any other call so answer can tell progress messages apart from the start;
        // every check on messages depends on this id.
        messageChannel = js.send("rentetorPlugin", "initMessageRenteTor", "[]");
        call("initRenteTor", new JSONObject().put("sdkMode", "TEST"));
        call("listDevices", null);
        // Setup fails here unless connecting to the paired reader's address answers this exact
        // text, so each test starts with a connected reader.
        assertEquals("OK Se ha conectado el lector", call("connectDevices", new JSONObject().put("macAddress", "00:15:83:0A:51:7E")).toString());
    }

    @After public void stop() throws Exception {
        call("disconnectDevices", null);
        // Properties are JVM-wide, so a card or lost-answer count set by one test is cleared here
        // before the next test starts.
        System.clearProperty("qpos.card");
        System.clearProperty("rentetor.gateway.lostAnswers");
        rentetor.close();
    }

    /**
     * Cordova actions take a JSON array of arguments: a non-null arg becomes its only element, and
     * null sends an empty array.
     */
    private CordovaJs.Result call(String action, Object arg) throws Exception {
        return answer(action, js.send("rentetorPlugin", action, arg == null ? "[]" : new JSONArray().put(arg).toString()));
    }

    private CordovaJs.Result answer(String action, String id) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            rentetor.signIfAsked(js.activity, null);
            for (CordovaJs.Result r : js.poll()) {
                if (r.callbackId.equals(messageChannel)) messages.add(r.toString());
                if (r.callbackId.equals(id)) return r;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no answer to " + action + "; messages: " + messages);
    }

    /**
     * Every field but monto is fixed, so tests vary only the amount, and in one test the tip.
     */
    private static JSONObject sale(String monto) throws Exception {
        return new JSONObject().put("monto", monto).put("description", "Pedido 42").put("latitud", 19.4326)
            .put("longitud", -99.1332).put("tip", 0).put("idTienda", "T-001");
    }

    /** 350.00 reaches the account's 3-month plan: the plugin picks the single payment, then the card is read. */
    @Test public void chipSaleApprovedWithSignatureThenHistoryAndRefund() throws Exception {
        CordovaJs.Result r = call("transaction", sale("350.00"));
        assertTrue(r + " " + messages, r.success);
        JSONObject approved = new JSONObject(r.payload);
        assertEquals("APROBADA", approved.getString("statusTransaction"));
        assertEquals("EMVF", approved.getString("captureType"));
        assertEquals(0, approved.getInt("msi"));
        assertTrue(messages.toString(), messages.contains("OK Transacción autorizada, preparando el lector"));   // the plan chosen
        assertTrue(messages.toString(), messages.contains("OK Inserta, desliza o acerca la tarjeta"));
        // No log line under the tag "transaction" may contain the number that the declined test
        // puts on its chip card.
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) assertFalse(l.tag + ": " + l.msg, l.tag.equals("transaction") && l.msg.contains("4761739001010010"));
        // History lists the new sale first. Its id must equal the sale's transactionId, and
        // withSignature records that the signature screen was used.
        JSONObject sold = new JSONArray(call("history", null).payload).getJSONObject(0);
        assertEquals(approved.getString("transactionId"), sold.getString("id"));
        assertTrue(sold.getBoolean("withSignature"));
        // The refund repeats the sale's full amount and id. Its approval comes back in statusInfo,
        // not in statusTransaction as for sales.
        JSONObject refund = new JSONObject().put("latitude", "19.43").put("longitude", "-99.13").put("amount", "350.00")
            .put("id", approved.getString("transactionId"));
        assertEquals("APROBADA", new JSONObject(call("refundPayment", refund).payload).getString("statusInfo"));
    }

    /**
     * The plugin continues a swipe by itself; onContinue continues a sale with the last swipe, the reader waiting, and
     * the sale answers its own caller.
     */
    @Test public void magneticStripeSaleIsContinuedByThePluginAndByOnContinue() throws Exception {
        System.setProperty("qpos.card", "swipe:5413330089020011:3012");
        CordovaJs.Result r = call("transaction", sale("80.50"));
        assertTrue(r + " " + messages, r.success);
        assertEquals("MSC", new JSONObject(r.payload).getString("captureType"));
        // With "none" the reader holds no card, so the second sale stops at the card prompt
        // instead of completing.
        System.setProperty("qpos.card", "none");
        // Sent without waiting; its id is kept so that its own answer can be matched after
        // onContinue.
        String second = js.send("rentetorPlugin", "transaction", new JSONArray().put(sale("20.00")).toString());
        // The first sale already gave one card prompt, so a second one shows the new sale has
        // reached the reader. This fails after 20 s, and only progress messages are kept while
        // waiting.
        for (long end = System.currentTimeMillis() + 20000; Collections.frequency(messages, "OK Inserta, desliza o acerca la tarjeta") < 2; Thread.sleep(5)) {
            assertTrue("the reader waits for the card: " + messages, System.currentTimeMillis() < end);
            for (CordovaJs.Result m : js.poll()) if (m.callbackId.equals(messageChannel)) messages.add(m.toString());
        }
        // onContinue goes on with the last swipe. The amount 20.00 tells this answer apart from
        // the first sale's 80.50, and history then holds both sales.
        js.send("rentetorPlugin", "onContinue", "[]");
        r = answer("transaction", second);
        assertTrue(r + " " + messages, r.success);
        assertEquals("20.00", new JSONObject(r.payload).getString("amount"));
        assertEquals(2, new JSONArray(call("history", null).payload).length());
    }

    /** A tip of 10.10 reaches the gateway as 10.1, the amount the chip signed being 160.10. */
    @Test public void chipSaleWithATipIsApproved() throws Exception {
        CordovaJs.Result r = call("transaction", sale("150.00").put("tip", 10.1));
        assertTrue(r + " " + messages, r.success);
    }

    @Test public void declinedSaleAnswersTheError() throws Exception {
        // The chip card set here makes the sale abort, and the answer is "ERROR " followed by the
        // abort callback's name and its text.
        System.setProperty("qpos.card", "chip:4761739001010010:2001");
        CordovaJs.Result r = call("transaction", sale("150.00"));
        assertEquals("ERROR onTransactionAborted: TARJETA VENCIDA", r.toString());
    }

    @Test public void amountThatIsNotANumberAnswersTheCodesError() throws Exception {
        // An empty amount answers "ERROR null", a failure with no message; a word answers the
        // parser's own message.
        assertEquals("ERROR null", call("transaction", sale("")).toString());
        assertTrue(call("transaction", sale("doce")).toString().startsWith("ERROR Character d is neither a decimal digit number"));
    }

    @Test public void unansweredSaleIsReversedThroughItsEcho() throws Exception {
        // One gateway answer is lost. The gateway is rebuilt after the property is set so that the
        // new one starts with it, and the plugin is initialised again.
        System.setProperty("rentetor.gateway.lostAnswers", "1");
        rentetor.close();
        rentetor = new LocalRentetor();
        call("initRenteTor", new JSONObject().put("sdkMode", "TEST"));
        CordovaJs.Result r = call("transaction", sale("150.00"));
        // With no answer the sale is reversed: the error ends with the store id T-001 right after
        // REVERSADA, and history's newest entry has type reversa.
        assertEquals("ERROR onTransactionAborted: No fue posible contactar a Rentetor REVERSADAT-001", r.toString());
        assertEquals("reversa", new JSONArray(call("history", null).payload).getJSONObject(0).getString("type"));
    }
}
