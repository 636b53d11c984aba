/*
 * Round-trips text through the Dispatch plugin's encriypt and decrypt actions, single and array
 * forms, and checks the failure answers for missing input and a wrong key.
 */
package com.dorsaza.abinbev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DispatchTest {
    /**
     * Sixteen characters; the wrong-key case uses another key of the same length.
     */
    private static final String KEY = "0123456789abcdef";
    private final CordovaJs js = new CordovaJs(MainActivity.class);

    private CordovaJs.Result call(String action, Object... args) throws Exception {
        // Arguments go in as one JSON array, with one element per vararg.
        return js.exec("Dispatch", action, new JSONArray(args).toString(), 5000);
    }

    @Test public void encryptThenDecryptGivesTheTextBack() throws Exception {
        CordovaJs.Result hex = call("encriypt", "Pedido 42 de la tienda", KEY);
        assertTrue(hex.success);
        // The payload must be uppercase hex in whole groups of 32 characters, that is, whole
        // blocks of 16 bytes.
        assertTrue(hex.payload, hex.payload.matches("([0-9A-F]{32})+"));
        assertEquals("OK Pedido 42 de la tienda", call("decrypt", hex.payload, KEY).toString());
    }

    @Test public void arraysAreJoinedWithTheSeparator() throws Exception {
        // The array form answers one string, with the pieces joined by ",_,", so splitting it
        // gives one hex text per input.
        String[] hex = call("encriyptArray", new JSONArray(new String[] {"uno", "dos"}), KEY).payload.split(",_,");
        assertEquals(2, hex.length);
        assertEquals("OK uno,_,dos", call("decryptArray", new JSONArray(hex), KEY).toString());
    }

    @Test public void emptyTextOrKeyAndAWrongKeyAnswerErrors() throws Exception {
        String missing = "ERROR No se tiene toda la información para realizar el proceso";
        // An empty text and an empty key each give the same missing-information answer.
        assertEquals(missing, call("encriypt", "", KEY).toString());
        assertEquals(missing, call("decrypt", "00", "").toString());
        // Decrypting with another key fails instead of returning garbage, and the exception's name
        // is carried in the payload.
        CordovaJs.Result wrongKey = call("decrypt", call("encriypt", "texto", KEY).payload, "fedcba9876543210");
        assertFalse(wrongKey.success);
        assertTrue(wrongKey.payload, wrongKey.payload.contains("InvalidCipherTextException"));
    }
}
