/*
 * Saves the TPV and second-screen IP addresses under the IP node of the shared Firebase reference
 * kept in PluginOfertas, and passes IP, power and logo values on to a SecondScreenCallback. The
 * two update methods write with updateChildren and tell the callback the new value only once the
 * write succeeds. When the reference is null they log and neither write nor call back. The other
 * methods take the callback from a WeakReference and forward their arguments.
 */
package com.dalrotec.ofertas.util;

import android.util.Log;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.dalrotec.ofertas.PluginOfertas;
import com.dalrotec.ofertas.interfaces.SecondScreenCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class SecondScreenUtil {

    // Tag usado para mostrar nuestros mensajes en LogCat
    public static final String TAG = SecondScreenUtil.class.getName();

    // Metodo que guarda el ip del TPV en la base de datos.
    public static void updateIpTPV(final SecondScreenCallback secondScreenCallback, final String ipTPVCharged) {
        if (PluginOfertas.databaseReferenceSegundaPantalla != null) {
            // Objeto para actualizar en Firebase
            Map<String, Object> childUpdates = new HashMap<>();
            // The key is a path, so updateChildren sets only the nested ipTPV child and leaves
            // siblings under IP, such as ipSegundaPantalla, as they are.
            childUpdates.put("/IP/ipTPV", ipTPVCharged);
            PluginOfertas.databaseReferenceSegundaPantalla.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    // Valida si ocurrio un error al momento de guardar la informacion
                    if (databaseError != null) {
                        Log.e(TAG, "ipTPV could not be saved " + databaseError.getMessage());
                    } else {
                        Log.e(TAG, "ipTPV saved successfully.");
                        // This runs later, when Firebase finishes the write, after updateIpTPV has
                        // already returned; on a failed write only the error is logged and the
                        // callback is skipped.
                        secondScreenCallback.updateIpTPV(ipTPVCharged);
                    }
                }
            });
        } else {
            Log.e(TAG, "updateIpTPV|databaseReferenceSegundaPantalla null");
        }
    }

    // Metodo que guarda el ip de la segunda pantalla en la base de datos.
    public static void updateIpSecondScreen(final SecondScreenCallback secondScreenCallback, final String ipSegundaPantalla) {
        if (PluginOfertas.databaseReferenceSegundaPantalla != null) {
            // Objeto para actualizar en Firebase
            Map<String, Object> childUpdates = new HashMap<>();
            // As with the TPV address, only the ipSegundaPantalla child of IP is replaced.
            childUpdates.put("/IP/ipSegundaPantalla", ipSegundaPantalla);
            PluginOfertas.databaseReferenceSegundaPantalla.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    // Valida si ocurrio un error al momento de guardar la informacion
                    if (databaseError != null) {
                        Log.e(TAG, "ipTPV could not be saved " + databaseError.getMessage());
                    } else {
                        Log.e(TAG, "ipTPV saved successfully.");
                        // The callback gets the same value that was written, and only after a
                        // successful save.
                        secondScreenCallback.updateIpSecondScreen(ipSegundaPantalla);
                    }
                }
            });
        } else {
            Log.e(TAG, "updateIpTPV|databaseReferenceSegundaPantalla null");
        }
    }

    public static void saveIp(final WeakReference<SecondScreenCallback> secondScreen, final String ipTPV, final String ipSecondScreen) {
        Log.i(TAG, "ipTPV: " + ipTPV + " ipSecondScreen: " + ipSecondScreen);
        // Nothing is written to Firebase here; the callback alone decides what to do with both
        // addresses.
        secondScreen.get().saveIp(ipTPV, ipSecondScreen);
    }

    public static void savePowerSecondScreen(final WeakReference<SecondScreenCallback> secondScreen, int esPrincipalSegundaPantalla, int poweronoffSegundaPantalla) {
        // Passes the same two flags unchanged to savePowerOnOff, which hands them to the callback.
        savePowerOnOff(secondScreen, esPrincipalSegundaPantalla, poweronoffSegundaPantalla);
    }

    private static void savePowerOnOff(final WeakReference<SecondScreenCallback> secondScreen, int esPrincipalSegundaPantalla, int poweronoffSegundaPantalla) {
        secondScreen.get().savePowerOnOff(esPrincipalSegundaPantalla, poweronoffSegundaPantalla);
    }

    public static void updateLogosGG(final WeakReference<SecondScreenCallback> secondScreen, final String logoGGNombre) {
        // Only the logo name is passed on; this class does not store it.
        secondScreen.get().updateLogosGG(logoGGNombre);
    }
}
