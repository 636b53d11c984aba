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
    private final CordovaJs js = new CordovaJs(MainActivity.class);

    @Test public void alertAndConfirmShowTheirDialog() throws Exception {
        assertEquals("OK OK", js.exec("DispatchAlertPlugin", "showAlert", "[\"Aviso\",\"Venta registrada\",\"false\"]", 5000).toString());
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Aviso", shadowOf(alert).getTitle().toString());
        assertEquals("Venta registrada", shadowOf(alert).getMessage().toString());

        assertEquals("OK OK", js.exec("DispatchAlertPlugin", "showConfirm", "[\"Confirmar\",\"¿Cancelar la venta?\",\"true\"]", 5000).toString());
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Confirmar", shadowOf(confirm).getTitle().toString());
        assertEquals("cancelar", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test public void volumeIsSetToThePercentOfTheStreamMaximum() throws Exception {
        AudioManager audio = (AudioManager) js.activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals("OK Exito", js.exec("DispatchAlertPlugin", "controlVolum", "[{\"vol\":50,\"type\":3}]", 5000).toString());
        assertEquals((int) (max * 0.5), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        js.exec("DispatchAlertPlugin", "controlVolum", "[{\"vol\":0,\"type\":3}]", 5000);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
