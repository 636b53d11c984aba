/*
 * Chooses the autoventa endpoint, posts a ticket through FreshDeskUtil, and turns the two-string
 * reply into the server's message, or null on any failure.
 */
package com.dalrotec.ofertas.task;

import android.content.Context;
import android.util.Log;

import com.dalrotec.ofertas.bean.FreshDeskFraudBean;
import com.dalrotec.ofertas.ventas.LimitUtilities;

import org.json.JSONObject;

public class HelperFreshdesk {

    public static final String TAG = "main";
    private Context context;

    public HelperFreshdesk(Context context) {
        this.context = context;
    }

    public String createTicketAutoVenta(FreshDeskFraudBean ticket) {
        Log.v(TAG, "createTicketAutoVenta");
        String[] response = null;
        String apiUrl;

        // LimitUtilities.isProd picks between the two built-in servers, and the system property
        // below overrides either one.
        if (LimitUtilities.isProd) {
            apiUrl = "http://op.api-host.example:8094/asesor360/app/resource/callme/autoventa";
        } else {
            apiUrl = "http://203.0.113.10:8094/asesor360/app/resource/callme/autoventa";
        }
        // The system property autoventa.url (unset by default) points the ticket at another server.
        apiUrl = System.getProperty("autoventa.url", apiUrl);

        FreshDeskUtil freshDeskUtil = new FreshDeskUtil(ticket, apiUrl);
        // Blocks until a reply or a timeout, so this must not run on the main thread;
        // FreshDeskTask calls it from doInBackground.
        response = freshDeskUtil.post();

        if (response != null && response.length > 0) {
            // post always fills index 0, so these equals calls never run on a null receiver.
            if (response[0].equals("-1")) {
                // ConnectTimeoutException o SocketTimeoutException
                Log.e(TAG, "Error al enviar informacion " + response[1]);
            } else if (response[0].equals("1")) {
                // HttpHostConnectException o alguna otra exception
                Log.e(TAG, "Hubo un problema al procesar la informacion " + response[0] + " " + response[1]);
            } else if (response[0].equalsIgnoreCase("OK") || response[0].equals("200")) {
                try {
                    Log.e(TAG, "NEW RESPONSE " + response);
                    // Only a 200 reply is parsed, and its body must be JSON with string fields
                    // status and message. A missing key or a non-string value throws, is caught
                    // below, and leads to null.
                    JSONObject jsonresponse = new JSONObject(response[1]);
                    String status = (String) jsonresponse.get("status");
                    String statusMessage = (String) jsonresponse.get("message");
                    Log.v(TAG, "response:" + status + " " + statusMessage);

                    return statusMessage;

                } catch (Exception e) {
                    Log.e(TAG, "createTicketAutoVenta | Exception: " + e);
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "respuesta diferente " + response[0] + " " + response[1]);
            }
        } else {
            Log.e(TAG, "response " + (response != null ? (response.length > 0 ? response[0] + " " + response[1]:"0"):"NULL"));
        }

        // Reached on every path except a parsed 200 reply.
        return null;
    }
}
