/*
 * Drives DispatchAlertPlugin through CordovaJs under Robolectric. The alert and confirm actions
 * are sent from a thread named JavaBridge, the test waits for their answer, then reads the dialog
 * Robolectric recorded last. The volume action is checked against AudioManager's music stream
 * before and after each call.
 */
package com.dorsaza.abinbev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DispatchAlertPluginTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own CordovaJs and activity.
     */
    private final CordovaJs js = new CordovaJs(MainActivity.class);

    /** Sends the call as the WebView does, from its JavaBridge thread, and waits for its answer. */
    private String fromBridge(String action, String args) throws Exception {
        // A one-element array lets the lambda hand the callback id out, since a local captured by
        // a lambda must be effectively final.
        String[] id = new String[1];
        Thread bridge = new Thread(() -> {
            try { id[0] = js.send("DispatchAlertPlugin", action, args); } catch (Exception e) { throw new RuntimeException(e); }
        }, "JavaBridge");
        bridge.start();
        // Joining first guarantees id[0] is set before await reads it; await then waits up to 5000
        // ms on the test thread.
        bridge.join();
        return String.valueOf(js.await(id[0], 5000));
    }

    @Test public void alertAndConfirmShowTheirDialog() throws Exception {
        assertEquals("OK OK", fromBridge("showAlert", "[\"Aviso\",\"Venta registrada\",\"false\"]"));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Aviso", shadowOf(alert).getTitle().toString());
        assertEquals("Venta registrada", shadowOf(alert).getMessage().toString());

        assertEquals("OK OK", fromBridge("showConfirm", "[\"Confirmar\",\"¿Cancelar la venta?\",\"true\"]"));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Confirmar", shadowOf(confirm).getTitle().toString());
        // With the third argument "true", the confirm dialog is expected to carry a negative
        // button labelled "cancelar".
        assertEquals("cancelar", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test public void volumeIsSetToThePercentOfTheStreamMaximum() throws Exception {
        AudioManager audio = (AudioManager) js.activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals("OK Exito", js.exec("DispatchAlertPlugin", "controlVolum", "[{\"vol\":50,\"type\":3}]", 5000).toString());
        // The volume is a truncated share of the maximum: with a maximum of 15, 50 percent gives
        // (int) 7.5 = 7.
        assertEquals((int) (max * 0.5), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        js.exec("DispatchAlertPlugin", "controlVolum", "[{\"vol\":0,\"type\":3}]", 5000);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
