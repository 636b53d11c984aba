/*
 * Sends an autoventa ticket in the background. SendAutoVentaInfo calls HelperFreshdesk with the
 * shared sales context and passes its message, or null, on to onPostExecute for logging.
 */
package com.dalrotec.ofertas.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalrotec.ofertas.bean.FreshDeskFraudBean;
import com.dalrotec.ofertas.ventas.VentasUtilities;

public class FreshDeskTask {

    public static class SendAutoVentaInfo extends AsyncTask<Void, Void, String> {

        public static final String TAG = SendAutoVentaInfo.class.getName();
        private FreshDeskFraudBean freshDeskFraudBean;

        public SendAutoVentaInfo(FreshDeskFraudBean freshDeskFraudBean) {
            this.freshDeskFraudBean = freshDeskFraudBean;
        }

        @Override
        protected String doInBackground(Void... params) {

            HelperFreshdesk helperFreshdesk = new HelperFreshdesk(VentasUtilities.getContext());
            // A blocking network call, made here because doInBackground runs off the main thread.
            // Null means the post failed or the reply was not a usable 200 answer.
            String response = helperFreshdesk.createTicketAutoVenta(freshDeskFraudBean);

            if (response != null) {
                Log.i(TAG, "FreshDeskTask|response: " + response);
            } else {
                Log.e(TAG, "FreshDeskTask|response null");
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (response != null) {
                Log.i(TAG, "response freskdesk autoventa " + response);
            } else {
                Log.e(TAG, "response freskdesk autoventa null");
            }
        }
    }
}
