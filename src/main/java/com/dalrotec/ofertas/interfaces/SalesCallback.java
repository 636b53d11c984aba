/*
 * Callback a sales screen implements so other code can ask it to redraw its list adapter.
 */
package com.dalrotec.ofertas.interfaces;

public interface SalesCallback {
    void refreshAdapter();

}
