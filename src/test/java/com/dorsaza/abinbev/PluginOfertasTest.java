/*
 * Drives the offers plugin end to end through the Cordova bridge helper, with the Firebase
 * database loaded from a JSON file. Before each test, start empties the engine's static lists,
 * initialises the plugin for store 1001 and terminal tpv01, and polls until the background
 * listeners have loaded all four promotions and the limit for product 7501. Tests that change data
 * directly in Firebase also poll an action until its answer shows the change. Writes made by
 * actions are checked by reading the node back through a value listener that is run on the
 * Robolectric main looper.
 */
package com.dorsaza.abinbev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrotec.ofertas.bean.OfferLimitBean;
import com.dalrotec.ofertas.bean.Promociones;
import com.dalrotec.ofertas.bean.PromocionesBean;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** PluginOfertas through Cordova's bridge, on the realtime database stand-in loaded from examples/ofertas-db.json. */
@RunWith(RobolectricTestRunner.class)
public class PluginOfertasTest {
    /**
     * A one-product cart line: product 7501 with 3 in stock at 18.5. The gift offer expected below
     * refunds exactly this precioVenta, 18.5.
     */
    private static final String REFRESCO = "{\"id\":\"7501\",\"nombre\":\"Refresco cola 600 ml\",\"codigoBarras\":\"7501000000011\",\"numProdExistencia\":3,\"precioVenta\":18.5}";
    private CordovaJs js;

    /** A new app: the engine's lists as a new process has them, the database as the file has it. */
    @Before public void start() throws Exception {
        // These lists are class-level state, so without this reset, promotions and limits loaded
        // by an earlier test would still be there when the next test starts.
        PromocionesBean.setPromocionesBeanList(new LinkedList<>());
        Promociones.setPromocionesList(new ArrayList<>());
        OfferLimitBean.setOfferLimitBeanList(new LinkedList<>());
        // Set before the activity and plugin are created, so the database holds this file's data
        // when initPlugin runs.
        System.setProperty("firebase.database.file", "examples/ofertas-db.json");
        js = new CordovaJs(MainActivity.class);
        // The store id given here is the 1001 in every Tiendas/1001 path the tests read and write.
        assertEquals("OK success", call("initPlugin", "[\"1001\",\"tpv01\"]").toString());
        // Right after initPlugin the list can be partial, because the listeners fill it in the
        // background, so this waits for every one of the four ids.
        until("getAllPromotions", "[]", r -> r.contains("\"idPromociones\":\"P101\"") && r.contains("\"idPromociones\":\"P103\"")
            && r.contains("\"idPromociones\":\"P104\"") && r.contains("\"idPromociones\":\"P102\""));
        until("limiteGetAll", "[]", r -> r.contains("7501"));
        // Polls every 10 ms for 300 ms and drops the results, so late callbacks from loading
        // arrive before the test body runs.
        for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; Thread.sleep(10)) js.poll();   // the listeners settle
    }

    private CordovaJs.Result call(String action, String args) throws Exception {
        // Blocks for up to 30 s for the action's answer. The Result's toString gives the status
        // word, then the payload, as in "OK success".
        return js.exec("PluginOfertas", action, args, 30000);
    }

    /** An action that answers nothing: sent, and its effects run. */
    private void send(String action, String args) throws Exception {
        // Fire-and-forget: the one poll lets the queued work run, and the test then checks the
        // database directly.
        js.send("PluginOfertas", action, args);
        js.poll();
    }

    /** Calls the action until its answer passes (the engine's listeners work in the background); returns that answer. */
    private String until(String action, String args, Predicate<String> ok) throws Exception {
        String last = null;
        // Retries every 20 ms for up to 20 s. The last answer is kept so the failure message shows
        // what the action was still returning.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            last = call(action, args).payload;
            if (ok.test(last)) return last;
        }
        throw new AssertionError(action + " never passed: " + last);
    }

    /** A node of the database, as the app would read it. */
    private static Object db(String path) {
        AtomicReference<Object> value = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            // compareAndSet keeps only the first value delivered. Integer nodes come back from
            // Firebase as Long, which is why the tests compare with 2L and the like.
            @Override public void onDataChange(DataSnapshot snapshot) { value.compareAndSet(null, snapshot.getValue()); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        // Runs the listener's pending callback on the main looper, so the value is set before it
        // is returned. If nothing was delivered, null is returned.
        ShadowLooper.idleMainLooper();
        return value.get();
    }

    private static JSONObject offer(String promotions, long oferdId) throws Exception {
        JSONArray list = new JSONArray(promotions);
        for (int i = 0; i < list.length(); i++) {
            // Matches on the nested ofertaDetallistaBean.oferdId, not on idPromociones. No match
            // gives null, which the tests use to assert that an offer is absent.
            if (list.getJSONObject(i).getJSONObject("ofertaDetallistaBean").getLong("oferdId") == oferdId) return list.getJSONObject(i);
        }
        return null;
    }

    @Test public void storePromotionsInDateAndInOpenCampaignsAreListedWithTheirCampaign() throws Exception {
        String all = call("getAllPromotions", "[]").payload;
        assertEquals(4, new JSONArray(all).length());
        JSONObject combo = offer(all, 104);
        assertEquals("C1", combo.getJSONObject("ofertaDetallistaBean").getJSONObject("promociones").getString("campaniaId"));
        assertEquals(3, combo.getLong("nivel"));                        // its products' highest level
        assertEquals(null, offer(all, 105));                            // out of its dates
        assertEquals(null, offer(all, 201));                            // its campaign is not open (st 3)
    }

    @Test public void closingACampaignTakesItsPromotionsOut() throws Exception {
        // Writes straight to the database, not through the plugin, so the test depends on the
        // engine's listener picking up the change.
        FirebaseDatabase.getInstance().getReference("campania/C1").updateChildren(Collections.<String, Object>singletonMap("st", 3), null);
        until("getAllPromotions", "[]", r -> r.equals("[]"));
    }

    @Test public void removingAnOpenCampaignTakesItsPromotionsOut() throws Exception {
        // In updateChildren a null value deletes that child, so this removes campaign C1 entirely
        // rather than changing its status.
        FirebaseDatabase.getInstance().getReference("campania").updateChildren(Collections.<String, Object>singletonMap("C1", null), null);
        until("getAllPromotions", "[]", r -> r.equals("[]"));
    }

    /** On Android an exception that reaches the thread's handler ends the app. */
    @Test public void storePromotionWithATextFieldLeavesTheAppRunning() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Replaced for every thread, so an exception thrown on a listener thread is collected
        // instead of ending the run. The previous handler is restored in finally so later tests
        // keep their normal handling.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            // Writes oferdId as the string "106", where the other promotions hold a number.
            FirebaseDatabase.getInstance().getReference("Tiendas/1001/promociones/P106").updateChildren(Collections.<String, Object>singletonMap("oferdId", "106"), null);
            // Gives the listeners 500 ms to react to the changed node before the collected
            // exceptions are checked.
            for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(10)) js.poll();
            assertEquals("[]", uncaught.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test public void cartGetsTheOffersThatApplyToIt() throws Exception {
        // The action takes one argument, the cart as a JSON array of products, so the cart is
        // wrapped in an outer array.
        JSONObject regalo = new JSONObject(call("getOfferList", "[[" + REFRESCO + "]]").payload);
        assertEquals("[{\"id\":\"101\",\"numOfertas\":\"1\",\"reembolso\":\"18.5\"}]", regalo.getJSONArray("oferta").toString());
        JSONObject galletas = new JSONObject(call("getOfferList", "[[{\"id\":\"8101\",\"codigoBarras\":\"7501000000028\",\"numProdExistencia\":2,\"precioVenta\":15},"
            + "{\"id\":\"8201\",\"codigoBarras\":\"7501000000035\",\"numProdExistencia\":1,\"precioVenta\":12}]]").payload);
        // A cart of two 8101 and one 8201 gets offer 103 first.
        assertEquals("103", galletas.getJSONArray("oferta").getJSONObject(0).getString("id"));
        // Checks that the products of the previous cart are not carried over into the next answer.
        assertEquals("[]", new JSONObject(call("getOfferList", "[[]]").payload).getJSONArray("productoVentasList").toString());   // an empty cart after it
        JSONObject combo = new JSONObject(call("getOfferList", "[[{\"id\":\"9101\",\"codigoBarras\":\"7501000000042\",\"numProdExistencia\":1,\"precioVenta\":20},"
            + "{\"id\":\"8201\",\"codigoBarras\":\"7501000000035\",\"numProdExistencia\":1,\"precioVenta\":12},"
            + "{\"id\":\"9301\",\"codigoBarras\":\"7501000000059\",\"numProdExistencia\":1,\"precioVenta\":18}]]").payload);
        // A cart of three different products gets combo 104 once, with a refund of 10.0.
        assertEquals("[{\"id\":\"104\",\"numOfertas\":\"1\",\"reembolso\":\"10.0\"}]", combo.getJSONArray("oferta").toString());
    }

    @Test public void giftOfferWithTooFewGiftsInTheCartDoesNotApply() throws Exception {
        // Raises P103's regalar to 2, then waits until getAllPromotions shows it. Only after that
        // is the same cart that got 103 above expected to get no offer.
        FirebaseDatabase.getInstance().getReference("campania/C1/promociones/P103").updateChildren(Collections.<String, Object>singletonMap("regalar", 2), null);
        until("getAllPromotions", "[]", r -> r.contains("\"regalar\":2"));
        JSONObject galletas = new JSONObject(call("getOfferList", "[[{\"id\":\"8101\",\"codigoBarras\":\"7501000000028\",\"numProdExistencia\":2,\"precioVenta\":15},"
            + "{\"id\":\"8201\",\"codigoBarras\":\"7501000000035\",\"numProdExistencia\":1,\"precioVenta\":12}]]").payload);
        assertEquals("[]", galletas.getJSONArray("oferta").toString());
    }

    @Test public void enablingAnOfferPausesTheOthersWithItsProduct() throws Exception {
        // enableOffer takes the bare oferdId, while disableOffer and blockOffer take the promotion
        // key with its P prefix.
        send("enableOffer", "[\"102\"]");
        assertEquals(2L, db("Tiendas/1001/promociones/P102/st"));
        assertEquals(4L, db("Tiendas/1001/promociones/P101/st"));
        // Polled, because the paused offer 101 only gives way once the listener has seen the
        // status change.
        until("getOfferList", "[[" + REFRESCO + "]]", r -> r.contains("\"oferta\":[{\"id\":\"102\""));   // now the discount applies
        send("disableOffer", "[\"P102\"]");
        assertEquals(4L, db("Tiendas/1001/promociones/P102/st"));
        send("blockOffer", "[\"P103\"]");
        assertEquals(6L, db("Tiendas/1001/promociones/P103/st"));
    }

    @Test public void updateAndPublicityWriteTheirNodes() throws Exception {
        send("update", "[\"P104\",\"6\",\"3\",\"2\"]");
        assertEquals(3L, db("Tiendas/1001/promociones/P104/ofertasDisponibles"));
        until("getAllPromotions", "[]", r -> r.contains("\"idPromociones\":\"P104\",\"oferdId\":104,\"ofertasAsignadas\":6,\"ofertasDisponibles\":3"));
        send("enablePublicity", "[[\"201\",\"202\"]]");
        assertEquals(2L, db("Tiendas/1001/publicidad/202/st"));
        // Disabling takes a list too. Only 202 changes, and 201 keeps its status 2.
        send("disablePublicity", "[[\"202\"]]");
        assertEquals(0L, db("Tiendas/1001/publicidad/202/st"));
        assertEquals(2L, db("Tiendas/1001/publicidad/201/st"));
        assertEquals(7, call("noSuchAction", "[]").status);              // INVALID_ACTION
    }

    @Test public void limitsAreReadAndWrittenBack() throws Exception {
        // Exactly one limit entry exists: offer 101's limit for product 7501.
        JSONArray all = new JSONArray(call("limiteGetAll", "[]").payload);
        assertEquals(1, all.length());
        String limite = call("limiteGetByOfertaId", "[\"101\"]").payload;
        JSONObject json = new JSONObject(limite);
        assertEquals("7501", json.getJSONArray("productLimits").getJSONObject(0).getString("prod_id"));
        // An offer without limits is answered with an error status and this message, not with an
        // empty payload.
        assertEquals("ERROR La oferta 102 no tiene límites", call("limiteGetByOfertaId", "[\"102\"]").toString());

        JSONObject dia = json.getJSONArray("productLimits").getJSONObject(0).getJSONArray("dias").getJSONObject(0);
        dia.put("limite_ventas_diario_contador", 4).put("ventas_x_frecuencia", 1);
        // The day's node name comes from LimitUtil's mapping of dia_id, so the paths below follow
        // whatever day the first entry holds.
        String day = com.dalrotec.ofertas.util.LimitUtil.evaluateNumberDay(dia.getInt("dia_id"));
        // The whole limit object goes back as its JSON text, as the single argument.
        assertTrue(call("limiteUpdate", new JSONArray().put(json.toString()).toString()).success);
        assertEquals(4L, db("Tiendas/1001/limitesPromociones/101/7501/" + day + "/limite_ventas_diario_contador"));
        // The JSON field ventas_x_frecuencia is stored under the node name vtas_x_frecuencia.
        assertEquals(1L, db("Tiendas/1001/limitesPromociones/101/7501/" + day + "/vtas_x_frecuencia"));
        int diaId = dia.getInt("dia_id");
        // Polled until the re-read limit shows the new counters next to the day's unchanged
        // fields.
        until("limiteGetByOfertaId", "[\"101\"]", r -> r.contains("\"dia_id\":" + diaId + ",\"limite_ventas_diario\":10,\"limite_prod_x_ticket\":6,"
            + "\"frecuencia\":\"00:30:00\",\"ultima_frecuencia\":\"2024-01-01 08:00:00\",\"ventas_x_frecuencia\":1,\"limite_ventas_diario_contador\":4"));
    }

    @Test public void limitThatNoLongerParsesIsDroppedWhenRemoved() throws Exception {
        FirebaseDatabase.getInstance().getReference("Tiendas/1001/limitesPromociones/101/7501/Lunes")
            .updateChildren(Collections.<String, Object>singletonMap("frecuencia", 30), null);   // a number where a time is kept
        FirebaseDatabase.getInstance().getReference("Tiendas/1001/limitesPromociones").updateChildren(Collections.<String, Object>singletonMap("101", null), null);
        // The entry must still leave the engine's list when its node is removed, even though it no
        // longer parses.
        until("limiteGetAll", "[]", r -> r.equals("[]"));
    }

    @Test public void offerImagesAreDownloadedFromTheirBucket() throws Exception {
        // The local bucket serves examples/s3 only inside this try, and is closed when the test
        // ends.
        try (LocalS3 s3 = new LocalS3(Paths.get("examples/s3"))) {
            JSONObject done = new JSONObject(call("descargaImagenes", "[]").payload);
            // The payload maps each offer id to whether its images were downloaded.
            assertTrue(done.toString(), done.getBoolean("101") && done.getBoolean("102"));
            assertFalse(done.getBoolean("103"));                        // it names no files
            assertTrue(new File(js.activity.getFilesDir(), "ofertas/101-banner.png").length() > 0);
        }
    }
}
