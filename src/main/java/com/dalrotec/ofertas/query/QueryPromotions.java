/*
 * Builds a Firebase query for one promotion at campania/{campaniaId}/promociones/{idPromociones}
 * under the shared campaign reference, ordered by child key, so that reference must already be
 * set.
 */
package com.dalrotec.ofertas.query;

import com.google.firebase.database.Query;
import com.dalrotec.ofertas.PluginOfertas;
import com.dalrotec.ofertas.bean.Promociones;

public class QueryPromotions {

    public Query getQuery(Promociones promociones) {
        return PluginOfertas.databaseReferenceCampania.child("campania")
                .child(promociones.getCampaniaId())
                .child("promociones")
                .child(promociones.getIdPromociones())
                .orderByKey();
    }
}
