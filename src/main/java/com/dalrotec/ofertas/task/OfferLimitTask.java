/*
 * Saves one product's limit counters for the current day to a Firebase Realtime Database node
 * named by offer id, product id and Spanish weekday name, on an AsyncTask background thread.
 * UpdateOfferLimit reads the values from ProductLimit.getCurrentDay(), turns the day number into a
 * name with LimitUtil.evaluateNumberDay and sends them with updateChildren. The outcome is only
 * logged, through the completion listener. Nothing is written unless
 * PluginOfertas.databaseReferenceLimites has been set before the task runs.
 */
package com.dalrotec.ofertas.task;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.dalrotec.ofertas.PluginOfertas;
import com.dalrotec.ofertas.bean.OfferLimitBean;
import com.dalrotec.ofertas.bean.ProductLimit;
import com.dalrotec.ofertas.util.LimitUtil;

import java.util.HashMap;
import java.util.Map;

public class OfferLimitTask {

    public static class UpdateOfferLimitByDay extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            return null;
        }
    }


    public static class UpdateOfferLimit extends AsyncTask<Void, Void, Void> {

        private OfferLimitBean offerLimitBean;
        private ProductLimit productLimit;

        public static final String TAG = "main";

        /**
         * Both beans must be non-null, and productLimit must return a current day, because
         * doInBackground dereferences them without any checks.
         */
        public UpdateOfferLimit(OfferLimitBean offerLimitBean, ProductLimit productLimit){
            this.offerLimitBean = offerLimitBean;
            this.productLimit = productLimit;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // When the shared reference is null, the task returns without writing or logging
            // anything.
            if (PluginOfertas.databaseReferenceLimites != null) {

                // Only day numbers 1 to 7 give a name, for example 2 gives Lunes; any other number
                // yields null as this path segment.
                String day = LimitUtil.evaluateNumberDay(productLimit.getCurrentDay().getDia_id());
                // updateChildren replaces only these seven keys, so other children already under
                // the day node keep their values.
                Map<String, Object> limitsMap = new HashMap<>();
                limitsMap.put("frecuencia",productLimit.getCurrentDay().getFrecuencia());
                limitsMap.put("prod_estatus",productLimit.getCurrentDay().getProd_estatus());
                limitsMap.put("prod_x_ticket",productLimit.getCurrentDay().getLimite_prod_x_ticket());
                limitsMap.put("ventas",productLimit.getCurrentDay().getLimite_ventas_diario());
                limitsMap.put("vtas_x_frecuencia",productLimit.getCurrentDay().getVentas_x_frecuencia());
                limitsMap.put("limite_ventas_diario_contador",productLimit.getCurrentDay().getLimite_ventas_diario_contador());
                limitsMap.put("ultima_frecuencia",productLimit.getCurrentDay().getUltima_frecuencia());

                // The resulting path is offer id, then product id, then day name, for example
                // offer/product/Lunes for dia_id 2.
                PluginOfertas.databaseReferenceLimites
                        .child(offerLimitBean.getOferd_id())
                        .child(productLimit.getProd_id())
                        .child(day)
                        .updateChildren(limitsMap, new DatabaseReference.CompletionListener() {
                            // Runs after doInBackground has already returned, so a finished task
                            // does not mean the write has finished; both outcomes are logged at
                            // error level.
                            @Override
                            public void onComplete(DatabaseError firebaseError, DatabaseReference firebase) {
                                if (firebaseError != null) {
                                    Log.e(TAG, "Data could not be saved: " + firebaseError.getMessage());
                                } else {
                                    Log.e(TAG, "Limit Data saved successfully.");
                                }
                            }
                        });
            }
            return null;
        }
    }

}
