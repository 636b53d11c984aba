package com.dorsaza.abinbev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentetor.bil_lib.models.UtilsSdk;
import com.rentetor.bil_lib.models.entities.infoReader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

/** rentetorPlugin on a Sunmi terminal: its own reader through SunmiHal (the terminal's SDK stand-in), its keys from the gateway. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RentetorSunmiTest {
    private LocalRentetor rentetor;
    private CordovaJs js;

    @Before public void start() throws Exception {
        LocalRentetor.pairReader();
        ShadowBuild.setBrand("SUNMI");
        rentetor = new LocalRentetor();
        js = new CordovaJs(MainActivity.class);
        js.send("rentetorPlugin", "initMessageRenteTor", "[]");
    }

    /** The terminal's reader stays with the library for the JVM: the next tests start on a phone. */
    @After public void stop() {
        UtilsSdk.INSTANCE.setSunmiReader(false);
        infoReader.INSTANCE.setStatusReaderConection(false);
        rentetor.close();
    }

    private CordovaJs.Result call(String action, JSONObject arg) throws Exception {
        String id = js.send("rentetorPlugin", action, new JSONArray().put(arg).toString());
        for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            rentetor.signIfAsked(js.activity, null);
            for (CordovaJs.Result r : js.poll()) if (r.callbackId.equals(id)) return r;
        }
        throw new AssertionError("no answer to " + action);
    }

    /**
     * On the terminal, the library answers init twice (when the SDK started, and when the terminal's reader
     * connected): the sale, asked for at once, gets its own answer, not the second one.
     */
    @Test public void initAndChipSaleOnTheTerminalsReader() throws Exception {
        assertEquals("OK Se ha conectado el lector", call("initRenteTor", new JSONObject().put("sdkMode", "TEST")).toString());
        CordovaJs.Result r = call("transaction", new JSONObject().put("monto", "150.00").put("description", "Pedido 42")
            .put("latitud", 19.4326).put("longitud", -99.1332).put("tip", 0).put("idTienda", "T-001"));
        assertTrue(r.toString(), r.success);
        JSONObject approved = new JSONObject(r.payload);
        assertEquals("APROBADA", approved.getString("statusTransaction"));
        assertEquals("emvf", approved.getString("captureType"));
    }
}
