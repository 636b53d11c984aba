/*
 * Holds a shared point-of-sale cart and works out which promotions apply to it, with every member
 * static. initPlugin and initPluginSecondScreen store the store id and app user, then register the
 * change listeners that PluginOfertas holds. getOfferList is the main path. It rebuilds
 * listaActual from the products passed in and matches each cart line against the active promotions
 * in PromocionesBean. It hands the quantity arithmetic to MultisaborUtil, then splits each result
 * into offer lines and leftover lines using the private getOfferAndExtras helpers. It returns a
 * SalesBean with totals, promotion summaries and the final line list. listaActual, mapOffer and
 * the callback references are process-wide, so calls that overlap see and change the same cart.
 */
package com.dalrotec.ofertas.ventas;

import android.app.Activity;
import android.util.Log;

import com.dalrotec.ofertas.PluginOfertas;
import com.dalrotec.ofertas.bean.ExtraProductBean;
import com.dalrotec.ofertas.bean.OfertaBean;
import com.dalrotec.ofertas.bean.OfferBean;
import com.dalrotec.ofertas.bean.ProductOfferListBean;
import com.dalrotec.ofertas.bean.Producto;
import com.dalrotec.ofertas.bean.ProductoVentas;
import com.dalrotec.ofertas.bean.PromocionesBean;
import com.dalrotec.ofertas.bean.PromotionBean;
import com.dalrotec.ofertas.bean.SalesBean;
import com.dalrotec.ofertas.interfaces.SalesCallback;
import com.dalrotec.ofertas.interfaces.SecondScreenCallback;
import com.dalrotec.ofertas.storage.Oferta;
import com.dalrotec.ofertas.storage.ProductoAsociado;
import com.dalrotec.ofertas.util.MultisaborUtil;
import com.dalrotec.ofertas.util.OfferUtil;
import com.dalrotec.ofertas.util.ParametrosGenerales;
import com.dalrotec.ofertas.util.SalesUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Every field and method is static, so the cart, store id, user, context and callbacks are a
 * single shared copy for all callers in the process.
 */
public class VentasUtilities {
    public static final String TAG = "Main";
    /**
     * Only associated products at this level can start an offer for a cart line in getOfferList;
     * entries at other levels are never matched against the line's product id.
     */
    private static final int BASE_LEVEL = 1;
    /**
     * The current cart. It is replaced by initList, shortened by getOfferList for types 5 and 6,
     * and never left null once initList or getListaActual has run.
     */
    public static List<ProductoVentas> listaActual;
    public static int isTPV;
    /**
     * Set by initPluginSecondScreen; held weakly, so the registered screen can still be garbage
     * collected and this reference then yields null.
     */
    public static WeakReference<SecondScreenCallback> secondScreenCallback;
    /**
     * Set by initSalesCallback and read by reloadAdapter, which checks both the reference and its
     * target before calling refreshAdapter.
     */
    public static WeakReference<SalesCallback> mSalesCallback;
    public static String idTienda;
    public static String userApp;
    public static Activity context;
    /**
     * Cleared at the end of getOfferList on both the normal and the exception path; nothing in
     * this class adds entries to it.
     */
    public static Map<String, Boolean> mapOffer = new HashMap<>();

    /**
     * Inicializa el plugin de ofertas.
     *
     * @param activity    actividad que se guarda como contexto
     * @param parIdTienda Id de la tienda a la que pertenece el TPV
     * @param parIdUsrTpv usuario de la app
     * @description asigna el contexto, el id de tienda y el usuario de la app, y añade los
     * listeners que se disparan cuando Firebase notifica algun cambio: las promociones de la
     * tienda, las campañas y los límites de la tienda
     */
    public static void initPlugin(Activity activity, String parIdTienda, String parIdUsrTpv) {

        // The numbered verbose logs mark progress through the three setters, so a log that stops
        // early shows which step was last reached.
        Log.v(TAG, ".:Inter 1:.");
        // The three setters only assign static fields; they run before any listener is registered,
        // so the values are in place by the time registration happens.
        setContext(activity);
        Log.v(TAG, ".:Inter 2:.");
        setIdTienda(parIdTienda);
        Log.v(TAG, ".:Inter 3:.");
        setUserApp(parIdUsrTpv);
        Log.v(TAG, ".:Inter 4:.");

        // Only the store reference is null-checked. When it is null nothing is registered,
        // initPromotions is not called, and the failure is only logged.
        if (PluginOfertas.databaseReferenceTiendas != null) {
            Log.v(TAG, ".:databaseReferenceTiendas:.");
            PluginOfertas.databaseReferenceTiendas
                    .addChildEventListener(PluginOfertas.childEventListener);
            // Runs between the store listener and the limits listener registrations, so promotion
            // setup starts after the store listener is attached.
            PluginOfertas.initPromotions();
            PluginOfertas.databaseReferenceLimites.addChildEventListener(PluginOfertas.childEventListenerLimites);
        } else {
            Log.e(TAG, "initPlugin|databaseReferenceTiendas null");
        }
    }

    /**
     * Second-screen setup. It keeps the callback weakly, stores the store id and user, and
     * attaches the second-screen listener only when that reference exists. Unlike initPlugin it
     * does not set the Activity context.
     */
    public static void initPluginSecondScreen(SecondScreenCallback parSegundaPantallaCallback, String parIdTienda,
                                              String parIdUsrTpv){

        secondScreenCallback = new WeakReference<>(parSegundaPantallaCallback);
        setIdTienda(parIdTienda);
        setUserApp(parIdUsrTpv);

        if (PluginOfertas.databaseReferenceSegundaPantalla != null) {
            Log.v(TAG, ".:databaseReferenceSegundaPantalla:.");
            PluginOfertas.databaseReferenceSegundaPantalla
                    .addChildEventListener(PluginOfertas.childEventListenerSegundaPantalla);
        } else {
            Log.e(TAG, "initPlugin|databaseReferenceSegundaPantalla null");
        }
    }

    /**
     * Lee las promociones de la db y, para cada promoción con st 2, llama a
     * OfferUtil.pauseOfferWithSameProduct con su id de oferta
     */
    public static void initPromotion() {
        // Reads the stored promotions once for the work below. Each active one is handed to
        // OfferUtil.pauseOfferWithSameProduct with its offer id and false.
        List<PromocionesBean> listPromMainInitPromo = Oferta.getAllPromotions();
        // Diagnostic pass that logs each stored promotion's discount. It calls
        // Oferta.getAllPromotions() again for the bound and for each element rather than using the
        // list read above.
        for (int i = 0; i < Oferta.getAllPromotions().size(); i++) {
            Log.e(TAG, i + "oferta descuento total" + Oferta.getAllPromotions().get(i).getOfertaDetallistaBean().getDescuento());
        }
        // A null or empty promotion list skips the pause step entirely and only logs the size or
        // "null".
        if (listPromMainInitPromo != null && listPromMainInitPromo.size() > 0) {
            Log.v(TAG, ".:initPromotion:. " + listPromMainInitPromo.size());
            for (PromocionesBean oferta : listPromMainInitPromo) {

                // Only promotions whose st equals OFERTA_ACTIVA are passed on; promotions in any
                // other state are left untouched.
                if (oferta.getOfertaDetallistaBean().getPromociones().getSt() == ParametrosGenerales.OFERTA_ACTIVA) {
                    OfferUtil.pauseOfferWithSameProduct(String.valueOf(oferta.getOfertaDetallistaBean().getOferdId()),
                            false);
                }
            }

        } else {
            Log.e(TAG, "PromocionesBean.getPromocionesBeanList() "
                    + (listPromMainInitPromo != null ? listPromMainInitPromo.size() : "null"));
        }
    }

    /**
     * Inicia listaActual con SalesUtil.getCleanList(parListaActual)
     *
     * @param parListaActual Lista de productos que llega como parámetro
     */
    public static void initList(List<Producto> parListaActual) {
        // A non-empty input is turned into ProductoVentas lines by SalesUtil.getCleanList. Null or
        // empty input gives a fresh empty LinkedList, so listaActual is never null after this
        // call.
        if (parListaActual != null && parListaActual.size() > 0) {
            listaActual = SalesUtil.getCleanList(parListaActual);
        } else {
            Log.e(TAG, "parListaActual " + (parListaActual != null ? parListaActual.size() : "null"));
            listaActual = new LinkedList<>();
        }
    }

    /**
     * Devuelve listaActual; si es null o está vacía, la reemplaza por una lista nueva vacía
     */
    public static List<ProductoVentas> getListaActual() {
        // An existing but empty list is also replaced. A caller still holding the old empty list
        // therefore does not see the new object; only non-empty lists are returned as they are.
        if (listaActual != null && listaActual.size() > 0) {
            return listaActual;
        } else {
            listaActual = new LinkedList<>();
            return listaActual;
        }
    }

    /**
     * Rebuilds the cart from parListaActual and applies every matching active promotion,
     * restarting the scan after each applied offer. It returns a SalesBean with the summed offer
     * count and discount, one PromotionBean and one OfertaBean per applied offer, and the final
     * line list. That list holds offer lines first, then leftover units, then any untouched cart
     * product. If any exception is thrown, it returns a bean whose only content is a freshly
     * cleaned copy of the input.
     */
    public static SalesBean getOfferList(List<Producto> parListaActual) {

        // Output lines built in this order: offer lines, leftover lines from extraProduct, then
        // cart lines whose product id is not yet present.
        List<ProductoVentas> productoVentasFinalList = new LinkedList<>();
        List<PromotionBean> ofertasDisponiblesList = new LinkedList<>();
        List<OfertaBean> ofertaBeanList = new LinkedList<>();
        // Running totals over all applied offers; each applied offer adds its offerToApply and its
        // totalDiscount.
        int totalOfferToApply = 0;
        double descuentoTotal = 0;
        SalesBean dialogPropertiesBean = new SalesBean();
        OfertaBean ofertaBean;
        PromotionBean ofertasDisponibles;

        try {

            // Everything below reads and, for types five and six, removes entries from listaActual
            // rather than parListaActual, so the caller's list is not shortened here.
            initList(parListaActual);

            OfferBean offerBean;
            // Units left over after offers are collected here and only turned into plain
            // ProductoVentas lines after the matching loop has finished.
            List<Producto> extraProduct = new LinkedList<>();
            ProductoVentas productoVentas;
            ExtraProductBean extraProductBean;
            List<PromocionesBean> listPromMain = PromocionesBean.getPromocionesBeanList();
            // Matching runs only when promotions exist, the cart is non-empty and
            // SalesUtil.isOnline() is true. Otherwise the else branch copies the cart through
            // unchanged.
            if (listPromMain != null && PromocionesBean.getPromocionesBeanList().size() > 0 && getListaActual() != null
                    && getListaActual().size() > 0 && SalesUtil.isOnline()) {
                Log.i(TAG, "promociones bean list size " + PromocionesBean.getPromocionesBeanList().size());
                // Set after an applied offer. The next iteration resets a to 0, so the whole cart
                // is scanned again. If the offer was found on the last line, the loop condition
                // fails before the flag is read and the loop simply ends.
                boolean shouldRestartForCicle = false;
                for (int a = 0; a < listaActual.size(); a++) {
                    if (shouldRestartForCicle) {
                        shouldRestartForCicle = false;
                        a = 0;
                    }
                    // Both are reset for each cart line. oferta can still hold the last promotion
                    // scanned when nothing matched, which is why the block below tests
                    // productoVentas rather than oferta.
                    productoVentas = null;
                    Oferta oferta = null;

                    // Scans promotions in list order. The labelled break leaves both inner loops
                    // on the first hit, so when several promotions list the same product, the
                    // earliest one wins.
                    productSearch:
                    for (int b = 0; b < PromocionesBean.getPromocionesBeanList().size(); b++) {
                        oferta = PromocionesBean.getPromocionesBeanList().get(b).getOfertaDetallistaBean();
                        List<ProductoAsociado> productoAsociadoList = PromocionesBean.getPromocionesBeanList().get(b)
                                .getProductoOfertaDetallistaBeanList();

                        for (int c = 0; c < productoAsociadoList.size(); c++) {

                            Log.i(TAG, "listaActual prodId " + (getListaActual().get(a).getProducto().getId())
                                    + " oferta prodId " + productoAsociadoList.get(c).getId());

                            // A match needs four things: the cart id equals the associated product
                            // id as a string, the entry is at BASE_LEVEL, the cart product is not
                            // already flagged hasOffer, and the promotion's st is OFERTA_ACTIVA.
                            if ((getListaActual().get(a).getProducto().getId().equals(String.valueOf(productoAsociadoList.get(c).getId())))
                                    && productoAsociadoList.get(c).getNivel() == BASE_LEVEL
                                    && !getListaActual().get(a).getProducto().hasOffer()
                                    && oferta.getPromociones().getSt() == ParametrosGenerales.OFERTA_ACTIVA) {
                                // The matched line is wrapped with its promotion and the
                                // promotion's full associated product list, which MultisaborUtil
                                // and getAssociateInList need later.
                                productoVentas = new ProductoVentas();
                                productoVentas.setProducto(getListaActual().get(a).getProducto());
                                productoVentas.setOferta(oferta);
                                productoVentas.setProductoAsociadoList(productoAsociadoList);
                                // Also stamps the promotion onto the cart line itself in
                                // listaActual.
                                getListaActual().get(a).setOferta(oferta);
                                break productSearch;
                            }
                        }

                    }
                    // Offer work happens only for a matched line whose associated product list is
                    // non-empty; unmatched lines fall to the log in the else branch and are added
                    // back later by the final id check.
                    if (productoVentas != null && (productoVentas.getOferta() != null & productoVentas.getProductoAsociadoList() != null)
                            && productoVentas.getProductoAsociadoList().size() > 0) {
                        // Difference between assigned and available counts of the matched
                        // promotion; for example 10 assigned and 3 available gives 7, which is
                        // passed to MultisaborUtil as the limit argument.
                        long spareOffers = oferta.getPromociones().getOfertasAsignadas()
                                - oferta.getPromociones().getOfertasDisponibles();
                        // Same-product gift, discount and new-price offers share one path:
                        // MultisaborUtil.getOfferMultisabor computes the offer and each returned
                        // product goes through getOfferAndExtras(Producto, ProductoVentas).
                        if (oferta.getTipoId() == OfferUtil.TIPO_MISMO_PRODUCTO_DE_REGALO || oferta.getTipoId() == OfferUtil.TIPO_DESCUENTO || oferta.getTipoId() == OfferUtil.TIPO_NUEVO_PRECIO) {
                            offerBean = MultisaborUtil.getOfferMultisabor(productoVentas, spareOffers, listaActual);
                            if (offerBean != null) {
                                // Any computed offer restarts the cart scan from the first line on
                                // the next iteration.
                                shouldRestartForCicle = true;

                                Log.v(TAG, "offer to apply " + offerBean.getOfferToApply());
                                Log.v(TAG, "offer desc " + offerBean.getOfferDescription());
                                Log.v(TAG, "offer discount " + offerBean.getTotalDiscount());

                                totalOfferToApply += offerBean.getOfferToApply();
                                // The unary plus has no effect; this simply adds the offer's total
                                // discount to the running sum.
                                descuentoTotal += +offerBean.getTotalDiscount();

                                // Summary of one applied offer, later copied into an OfertaBean
                                // and returned in the SalesBean's promotion list.
                                ofertasDisponibles = new PromotionBean();
                                ofertasDisponibles.setId(String.valueOf(offerBean.getOfferType().getOferdId()));
                                // offerToApply is narrowed to int for the offer number; the
                                // running total above keeps the uncast value.
                                ofertasDisponibles.setOfferNumber((int) offerBean.getOfferToApply());
                                ofertasDisponibles.setOfferDescription(offerBean.getOfferDescription());
                                ofertasDisponibles.setTotalDiscount(offerBean.getTotalDiscount());
                                // The new available count is derived by SalesUtil.getSpareOffers
                                // from the promotion's available count, the offers applied now and
                                // its assigned count.
                                ofertasDisponibles.setOfertasDisponibles(
                                        SalesUtil.getSpareOffers(offerBean.getOfferType().getPromociones().getOfertasDisponibles(),
                                                offerBean.getOfferToApply(), offerBean.getOfferType().getPromociones().getOfertasAsignadas()));

                                // If the new available count equals the assigned count the
                                // promotion is marked OFERTA_COMPLETA; otherwise it keeps its own
                                // st. For example, with 10 assigned, a result of 10 gives
                                // OFERTA_COMPLETA and a result of 8 keeps st.
                                ofertasDisponibles.setSt(ofertasDisponibles.getOfertasDisponibles() != offerBean.getOfferType().getPromociones().getOfertasAsignadas()
                                        ? offerBean.getOfferType().getPromociones().getSt() : ParametrosGenerales.OFERTA_COMPLETA);
                                ofertasDisponibles.setIdPromotion(offerBean.getOfferType().getPromociones().getIdPromociones());
                                ofertasDisponibles.setOfertasAsignadas(offerBean.getOfferType().getPromociones().getOfertasAsignadas());
                                ofertasDisponiblesList.add(ofertasDisponibles);

                                if (offerBean.getProductos() != null) {
                                    for (int d = 0; d < offerBean.getProductos().size(); d++) {
                                        Log.d(TAG, "IdProd " + offerBean.getProductos().get(d).getId() + " sobrantes "
                                                + offerBean.getProductos().get(d).getSobrantes() + " descuento " + offerBean.getProductos().get(d).getDescuento()
                                                + " numProd " + offerBean.getProductos().get(d).getNumProdExistencia());
                                        // Each offer product yields its offer line, added to the
                                        // output now, and possibly a leftover product, queued in
                                        // extraProduct for the plain lines added after the loop.
                                        extraProductBean = getOfferAndExtras(offerBean.getProductos().get(d), productoVentas);
                                        if (extraProductBean != null) {
                                            if (extraProductBean.getProductoVentasList() != null) {
                                                for (int e = 0; e < extraProductBean.getProductoVentasList().size(); e++) {
                                                    productoVentasFinalList.add(extraProductBean.getProductoVentasList().get(e));
                                                }
                                            } else {
                                                Log.e(TAG, "extraProductBean.getProductoVentasList() null");
                                            }
                                            if (extraProductBean.getExtraProducts() != null) {
                                                for (int e = 0; e < extraProductBean.getExtraProducts().size(); e++) {
                                                    extraProduct.add(extraProductBean.getExtraProducts().get(e));
                                                }
                                            } else {
                                                Log.e(TAG, "extraProductBean.getExtraProducts() null");
                                            }
                                        } else {
                                            Log.e(TAG, "extraProductBean null");
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "offerBean.getProductos() null");
                                }

                            } else {
                                Log.e(TAG, "offerBean null");
                            }
                        } else if (oferta.getTipoId() == OfferUtil.TIPO_OTRO_PRODUCTO_DE_REGALO) {
                            offerBean = MultisaborUtil.getOfferMultisabor(productoVentas, spareOffers, listaActual);
                            if (offerBean != null) {
                                shouldRestartForCicle = true;

                                Log.d(TAG, "offer to apply tipo 2 " + offerBean.getOfferToApply());
                                Log.d(TAG, "offer desc tipo 2 " + offerBean.getOfferDescription());
                                Log.d(TAG, "offer discount tipo 2 " + offerBean.getTotalDiscount());

                                totalOfferToApply += offerBean.getOfferToApply();
                                descuentoTotal += +offerBean.getTotalDiscount();

                                ofertasDisponibles = new PromotionBean();
                                ofertasDisponibles.setId(String.valueOf(offerBean.getOfferType().getOferdId()));
                                ofertasDisponibles.setOfferNumber((int) offerBean.getOfferToApply());
                                ofertasDisponibles.setOfferDescription(offerBean.getOfferDescription());
                                ofertasDisponibles.setTotalDiscount(offerBean.getTotalDiscount());
                                ofertasDisponibles.setOfertasDisponibles(
                                        SalesUtil.getSpareOffers(offerBean.getOfferType().getPromociones().getOfertasDisponibles(),
                                                offerBean.getOfferToApply(), offerBean.getOfferType().getPromociones().getOfertasAsignadas()));

                                ofertasDisponibles.setSt(ofertasDisponibles.getOfertasDisponibles() != offerBean.getOfferType().getPromociones().getOfertasAsignadas()
                                        ? offerBean.getOfferType().getPromociones().getSt() : ParametrosGenerales.OFERTA_COMPLETA);
                                ofertasDisponibles.setIdPromotion(offerBean.getOfferType().getPromociones().getIdPromociones());
                                ofertasDisponibles.setOfertasAsignadas(offerBean.getOfferType().getPromociones().getOfertasAsignadas());
                                ofertasDisponiblesList.add(ofertasDisponibles);

                                if (offerBean.getGiftProduct() != null) {
                                    // offerToApply caps how many gift units carry the offer; any
                                    // gift units beyond it come back as an extra product.
                                    extraProductBean = getOfferAndExtrasGiftProduct(offerBean.getGiftProduct(), productoVentas,
                                            offerBean.getOfferToApply());
                                    if (extraProductBean != null) {
                                        if (extraProductBean.getProductoVentasList() != null) {
                                            for (int d = 0; d < extraProductBean.getProductoVentasList().size(); d++) {
                                                productoVentasFinalList.add(extraProductBean.getProductoVentasList().get(d));
                                            }
                                        } else {
                                            Log.e(TAG, "GiftProduct produtextraProductBean.getProductoVentasList() null");
                                        }
                                        if (extraProductBean.getExtraProducts() != null) {
                                            for (int d = 0; d < extraProductBean.getExtraProducts().size(); d++) {
                                                extraProduct.add(extraProductBean.getExtraProducts().get(d));
                                            }
                                        } else {
                                            Log.e(TAG, "extraProductBean.getExtraProducts() null");
                                        }
                                    } else {
                                        Log.e(TAG, "extraProductBean null");
                                    }
                                } else {
                                    Log.e(TAG, "GiftProduct == null");
                                }

                                if (offerBean.getProductos() != null) {
                                    for (int d = 0; d < offerBean.getProductos().size(); d++) {
                                        Log.d(TAG, "IdProd " + offerBean.getProductos().get(d).getId() + " sobrantes "
                                                + offerBean.getProductos().get(d).getSobrantes() + " descuento " + offerBean.getProductos().get(d).getDescuento()
                                                + " numProd " + offerBean.getProductos().get(d).getNumProdExistencia());
                                        extraProductBean = getOfferAndExtras(offerBean.getProductos().get(d), productoVentas);
                                        if (extraProductBean != null) {
                                            if (extraProductBean.getProductoVentasList() != null) {
                                                for (int e = 0; e < extraProductBean.getProductoVentasList().size(); e++) {
                                                    productoVentasFinalList.add(extraProductBean.getProductoVentasList().get(e));
                                                }
                                            } else {
                                                Log.e(TAG, "extraProductBean.getProductoVentasList() null");
                                            }
                                            if (extraProductBean.getExtraProducts() != null) {
                                                for (int e = 0; e < extraProductBean.getExtraProducts().size(); e++) {
                                                    extraProduct.add(extraProductBean.getExtraProducts().get(e));
                                                }
                                            } else {
                                                Log.e(TAG, "extraProductBean.getExtraProducts() null");
                                            }
                                        } else {
                                            Log.e(TAG, "extraProductBean null");
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "offerBean.getProductos() null");
                                }

                            } else {
                                Log.e(TAG, "offerBean null");
                            }
                        } else {
                            // Combo and gift-at-new-price offers use getOfferTypeFiveAndSix. Their
                            // matched cart lines are removed from listaActual and rebuilt from the
                            // offer's product list.
                            if (oferta.getTipoId() == OfferUtil.TIPO_COMBO || oferta.getTipoId() == OfferUtil.TIPO_REGALO_NUEVO_PRECIO) {
                                offerBean = MultisaborUtil.getOfferTypeFiveAndSix(productoVentas, spareOffers, listaActual);
                                if (offerBean != null) {
                                    // Summary and line rebuilding happen only for a non-empty
                                    // product list, but the restart flag below is set for any
                                    // non-null offerBean.
                                    if (offerBean.getProductOfferListBeanList() != null && offerBean.getProductOfferListBeanList().size() > 0) {

                                        totalOfferToApply += offerBean.getOfferToApply();
                                        descuentoTotal += +offerBean.getTotalDiscount();
                                        ofertasDisponibles = new PromotionBean();
                                        ofertasDisponibles.setId(String.valueOf(offerBean.getOfferType().getOferdId()));
                                        ofertasDisponibles.setOfferNumber((int) offerBean.getOfferToApply());
                                        ofertasDisponibles.setOfferDescription(offerBean.getOfferDescription());
                                        ofertasDisponibles.setTotalDiscount(offerBean.getTotalDiscount());

                                        ofertasDisponibles.setOfertasDisponibles(
                                                SalesUtil.getSpareOffers(offerBean.getOfferType().getPromociones().getOfertasDisponibles(),
                                                        offerBean.getOfferToApply(), offerBean.getOfferType().getPromociones().getOfertasAsignadas()));

                                        ofertasDisponibles.setSt(ofertasDisponibles.getOfertasDisponibles() != offerBean.getOfferType().getPromociones().getOfertasAsignadas()
                                                ? offerBean.getOfferType().getPromociones().getSt() : ParametrosGenerales.OFERTA_COMPLETA);
                                        ofertasDisponibles.setIdPromotion(offerBean.getOfferType().getPromociones().getIdPromociones());
                                        ofertasDisponibles.setOfertasAsignadas(offerBean.getOfferType().getPromociones().getOfertasAsignadas());
                                        ofertasDisponiblesList.add(ofertasDisponibles);

                                        // One entry per distinct cart product id that the offer
                                        // lists, used to work out how many units of each product
                                        // remain after the offer takes its share.
                                        List<ProductoVentas> tempList = new LinkedList<>();
                                        for (int x = 0; x < offerBean.getProductOfferListBeanList().size(); x++) {

                                            for (int y = 0; y < listaActual.size(); y++) {
                                                boolean isExist = offerBean.getProductOfferListBeanList().get(x).getProducto().getId().equals(listaActual.get(y).getProducto().getId());
                                                if (isExist) {
                                                    // The first cart line with a given id is added;
                                                    // later lines with the same id are skipped. For
                                                    // example, a cart with A twice and an offer listing
                                                    // A gives one tempList entry for A, built from the
                                                    // first A line.
                                                    if (tempList.size() > 0) {
                                                        boolean isExistInTempList = false;
                                                        for (int z = 0; z < tempList.size(); z++) {
                                                            if (tempList.get(z).getProducto().getId().equals(listaActual.get(y).getProducto().getId())) {
                                                                isExistInTempList = true;
                                                                break;
                                                            }
                                                        }
                                                        if (!isExistInTempList) {
                                                            Log.w(TAG, "num exist L_0: " + listaActual.get(y).getProducto().getNumProdExistencia());
                                                            ProductoVentas productoVenta = new ProductoVentas();
                                                            productoVenta.setProducto(Producto.getProduct(listaActual.get(y).getProducto()));
                                                            tempList.add(productoVenta);
                                                        }
                                                    } else {
                                                        Log.w(TAG, "num exist L_1: " + listaActual.get(y).getProducto().getNumProdExistencia());
                                                        ProductoVentas productoVenta = new ProductoVentas();
                                                        productoVenta.setProducto(Producto.getProduct(listaActual.get(y).getProducto()));
                                                        tempList.add(productoVenta);
                                                    }
                                                }
                                            }
                                        }

                                        // Subtracts each offer entry's productNumber from the
                                        // matching temp entry's stock, truncated to int. For
                                        // example, 5 units with 3 used by the offer leaves 2. An
                                        // id listed twice in the offer is subtracted twice.
                                        for (int x = 0; x < offerBean.getProductOfferListBeanList().size(); x++) {

                                            for (int z = 0; z < tempList.size(); z++) {

                                                if (offerBean.getProductOfferListBeanList().get(x).getProducto().getId().equals(tempList.get(z).getProducto().getId())) {
                                                    Log.e(TAG, "tempSalesList Exist: " + tempList.get(z).getProducto().getNumProdExistencia());
                                                    Log.e(TAG, "offerBean Exist: " + offerBean.getProductOfferListBeanList().get(x).getProductNumber());
                                                    Log.e(TAG, "offerBean odp: " + offerBean.getProductOfferListBeanList().get(x).getProductoOfertaDetallistaBean().getOdp());
                                                    int numberOfProductDecreased = (int) (tempList.get(z).getProducto().getNumProdExistencia() -
                                                            offerBean.getProductOfferListBeanList().get(x).getProductNumber());
                                                    Log.w(TAG, "resta " + numberOfProductDecreased);
                                                    tempList.get(z).getProducto().setNumProdExistencia(numberOfProductDecreased);
                                                    Log.e(TAG, "temp prod existencia: " + tempList.get(z).getProducto().getNumProdExistencia());
                                                }
                                            }
                                        }

                                        // BORRAR DE LA LISTA
                                        if (listaActual != null) {
                                            Log.v("--->", "Ofertas List size:" + offerBean.getProductOfferListBeanList().size());
                                            // For each offer entry, only the first offer line from
                                            // getOfferAndExtras is kept; remaining units reach the
                                            // output through tempList below rather than through
                                            // that call's extra products.
                                            for (int z = 0; z < offerBean.getProductOfferListBeanList().size(); z++) {
                                                Log.v("--->", "Ofertas List Descuento:" +
                                                        offerBean.getProductOfferListBeanList().get(z).getProducto().getDescuento());

                                                ProductoVentas productoVentasX = getOfferAndExtras(offerBean.getProductOfferListBeanList().get(z)).getProductoVentasList().get(0);
                                                productoVentasFinalList.add(productoVentasX);

                                                Log.i(TAG, "lista actual ofertas X3 " + offerBean.getProductOfferListBeanList().get(z).getProducto().getCodigoBarras());
                                                boolean isFound = false;
                                                // Removes at most one cart line per offer entry, the
                                                // first whose barcode matches; isFound makes the
                                                // rest of the pass do nothing for this entry.
                                                for (int x = 0; x < listaActual.size(); x++) {
                                                    if (!isFound && listaActual != null && listaActual.size() > 0) {
                                                        Log.i(TAG, "lista actual ofertas X " + listaActual.get(x).getProducto().getId()
                                                                + "-" + offerBean.getProductOfferListBeanList().get(z).getProducto().getId());
                                                        Log.i(TAG, "lista actual ofertas X2 " + listaActual.get(x).getProducto().getCodigoBarras());
                                                        if (listaActual.get(x).getProducto().getCodigoBarras() == offerBean.getProductOfferListBeanList().get(z).getProducto().getCodigoBarras()) {
                                                            listaActual.remove(x);
                                                            // Removal shifts the indexes of listaActual, so a is
                                                            // set to -1; after the loop increment the outer scan
                                                            // starts again at index 0.
                                                            a = -1;
                                                            isFound = true;
                                                            Log.d(TAG, "BORRO UNO" + listaActual.size());
                                                        }
                                                    }
                                                }
                                            }
                                            Log.e(TAG, "extraProductBean null");
                                        } else {
                                            Log.e(TAG, "listaActual null");
                                        }

                                        Log.w(TAG, "final tempSalesList size: " + tempList.size());
                                        // Temp entries with stock still above zero become leftover
                                        // products. For example, 5 − 3 = 2 units become a plain
                                        // line, while 3 − 3 = 0 adds nothing.
                                        if (tempList.size() > 0) {
                                            for (int z = 0; z < tempList.size(); z++) {
                                                Log.i(TAG, "final temp prod: " + tempList.get(z).getProducto().getNumProdExistencia());

                                                double exist = tempList.get(z).getProducto().getNumProdExistencia();
                                                if (exist > 0) {
                                                    extraProduct.add(tempList.get(z).getProducto());
                                                }
                                            }
                                        } else {
                                            Log.e(TAG, "tempSalesList size " + tempList.size());
                                        }
                                    } else {
                                        Log.e(TAG, "ProductOfferListBeanList " +
                                                (offerBean.getProductOfferListBeanList() != null ?
                                                        offerBean.getProductOfferListBeanList().size() : "null"));
                                    }
                                    // Restart for any computed type five or six offer, even when
                                    // its product list was empty.
                                    shouldRestartForCicle = true;
                                } else {
                                    Log.e(TAG, "offerBean null");
                                }
                            } else {
                                // A promotion of any other type applies nothing here; the cart
                                // line still reaches the output through the id check after the
                                // loop.
                                Log.e(TAG, "tipo de oferta diferente " + oferta.getTipoId());
                            }
                        }
                    } else {
                        Log.e(TAG, "productoVentas is null "
                                + (productoVentas == null));
                    }
                }
            } else {
                // Without promotions, with an empty cart, or when SalesUtil.isOnline() is false,
                // the cart goes out unchanged. initList has already replaced a null or empty cart
                // with an empty list, so the loop below can read it.
                Log.e(TAG, "Promotions list " + (listPromMain != null ? PromocionesBean.getPromocionesBeanList().size() : "null"));
                // Pass-through path: every cart line goes out as it is, with no totals or
                // promotions, and the id check below then finds all of them already present.
                for (int x = 0; x < listaActual.size(); x++) {
                    productoVentasFinalList.add(listaActual.get(x));
                }
            }

            // Leftovers become plain lines after all offer lines, each wrapping one Producto with
            // no offer attached.
            if (extraProduct.size() > 0) {
                for (int x = 0; x < extraProduct.size(); x++) {
                    productoVentas = new ProductoVentas();
                    productoVentas.setProducto(extraProduct.get(x));
                    productoVentasFinalList.add(productoVentas);
                }
            }

            // Any cart product whose id is not already in the output is appended as a plain line.
            // For example, with cart [A, B] and an offer on A, A is present via its offer line and
            // B is appended; ids already present are never added twice.
            for (int a = 0; a < listaActual.size(); a++) {
                boolean isFound = false;
                for (int b = 0; b < productoVentasFinalList.size(); b++) {
                    if (productoVentasFinalList.get(b).getProducto().getId().equals(
                            listaActual.get(a).getProducto().getId())) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    productoVentas = new ProductoVentas();
                    productoVentas.setProducto(listaActual.get(a).getProducto());
                    productoVentasFinalList.add(productoVentas);
                }
            }

            // One OfertaBean per applied offer, with id, offer count and refund stored as strings;
            // the refund comes from the offer's total discount.
            if (ofertasDisponiblesList != null && ofertasDisponiblesList.size() > 0) {
                for (int y = 0; y < ofertasDisponiblesList.size(); y++) {
                    ofertaBean = new OfertaBean();
                    ofertaBean.setId(ofertasDisponiblesList.get(y).getId());
                    ofertaBean.setNumOfertas(String.valueOf(ofertasDisponiblesList.get(y).getOfferNumber()));
                    ofertaBean.setReembolso(String.valueOf(ofertasDisponiblesList.get(y).getTotalDiscount()));
                    ofertaBeanList.add(ofertaBean);
                }
            }

            for (ProductoVentas productoVentas1 : productoVentasFinalList) {
                Log.v(TAG, "productoVentas final id " + productoVentas1.getProducto().getId() + " numProd " + productoVentas1.getProducto().getNumProdExistencia());
            }

            // Totals, summaries and lines are copied into the returned bean; the totals are zero
            // when nothing applied.
            dialogPropertiesBean.setTotalOfferToApply(totalOfferToApply);
            dialogPropertiesBean.setTotalDicount(descuentoTotal);
            dialogPropertiesBean.setPromotionBeanList(ofertasDisponiblesList);
            dialogPropertiesBean.setProductoVentasList(productoVentasFinalList);
            dialogPropertiesBean.setOferta(ofertaBeanList);


            // mapOffer is emptied on every exit so no entries carry over into the next call.
            mapOffer.clear();
            return dialogPropertiesBean;

        } catch (Exception e) {
            // On any exception the bean's totals and promotion lists keep whatever state they
            // already had in it, and its line list is rebuilt from the original input. listaActual
            // may already have been changed before the failure.
            e.printStackTrace();
            dialogPropertiesBean.setProductoVentasList(SalesUtil.getCleanList(parListaActual));
            mapOffer.clear();
            return dialogPropertiesBean;
        }
    }

    /**
     * Cuenta cuántas veces aparece cada id de ProductoAsociado en la lista
     *
     * @param list lista de productos de la oferta
     */
    private static Map<String, Integer> countAssociateIds(List<ProductOfferListBean> list) {

        Map<String, Integer> temp = new HashMap<>();
        for (ProductOfferListBean productOfferListBean : list) {
            if (temp.containsKey(productOfferListBean.getProductoOfertaDetallistaBean().getId())) {
                temp.put(String.valueOf(productOfferListBean.getProductoOfertaDetallistaBean().getId()),
                        temp.get(productOfferListBean.getProductoOfertaDetallistaBean().getId()) + 1);
            } else {
                temp.put(String.valueOf(productOfferListBean.getProductoOfertaDetallistaBean().getId()), 1);
            }
        }
        return temp;
    }

    /**
     * @param productOfferListBean producto de la oferta con su oferta y su producto asociado
     * @description arma el ProductoVentas con la oferta aplicada y, si hay sobrantes, un producto
     * extra sin oferta
     */
    private static ExtraProductBean getOfferAndExtras(ProductOfferListBean productOfferListBean) {

        Log.i(TAG, "getOfferAndExtras|odp " + (productOfferListBean.getProductoOfertaDetallistaBean() != null ?
                productOfferListBean.getProductoOfertaDetallistaBean().getOdp() : "null"));

        ExtraProductBean extraProductBean = new ExtraProductBean();
        List<Producto> extraProduct = new LinkedList<>();
        List<ProductoVentas> productoVentasList = new LinkedList<>();
        Producto producto;

        // The line is built from Producto.getProduct of the offer entry's product; all the flags
        // and counts below are set on that object.
        producto = Producto.getProduct(productOfferListBean.getProducto());
        Oferta oferta = productOfferListBean.getOferta();
        ProductoAsociado productoAsociado = productOfferListBean.getProductoOfertaDetallistaBean();
        // The offer entry's product count; below it multiplies the per-unit discount and becomes
        // the line's numOffer.
        int leftoverProducts = productOfferListBean.getProductNumber();

        // Se asigna el tipo de oferta al producto asociado
        if (productoAsociado != null) {
            // The associated product records the offer type so later code reading the line can
            // tell which kind of offer it carries.
            productoAsociado.setTipoOferta((int) oferta.getTipoId());
        }
        producto.setProductoAsociado(productoAsociado);

        // SE INICIALIZAN LOS SOBRANTES
        long sobrantes = productOfferListBean.getSobrantes();

        ProductoVentas productoVentas = new ProductoVentas();
        // Both flags mark the line as an offer line; leftover copies below set them back to false.
        producto.setHasOffer(true);     // Si el producto tiene una oferta.
        producto.setAplicarDescuento(true);     // Si el producto tiene una oferta.
        producto.setDescuento(productOfferListBean.getProducto().getDescuento());

        // SE SETTEA EL PRECIO DE OFERTA
        producto.setNewSalePrice(producto.getPrecioVenta());


        // Only when forzar is 1 does the line use the associated product's suggested price as its
        // offer price; otherwise the offer price is the normal sale price and offer pricing is
        // off.
        if (productoAsociado.getForzar() == 1) {
            producto.setAplicarPrecioOferta(true);
            producto.setPrecioOferta(productoAsociado.getPrecioSugerido());
        } else {
            producto.setAplicarPrecioOferta(false);
            producto.setPrecioOferta(producto.getPrecioVenta());
        }

        Log.v("DESCUENTO", "leftoverProducts" + leftoverProducts);
        Log.v("DESCUENTO", "productoAsociado.getReembolso()" + productoAsociado.getReembolso());
        Log.v("DESCUENTO", "productoAsociado.getDescuento()" + productoAsociado.getDescuento());
        Log.v("DESCUENTO", "(leftoverProducts*productoAsociado.getDescuento())" + (leftoverProducts * productoAsociado.getDescuento()));

        // Final discount is units times the per-unit discount of the associated product; for
        // example 3 units at 1.5 each gives 4.5, replacing the value copied a few lines above.
        producto.setDescuento(leftoverProducts * productoAsociado.getDescuento());

        // Si hay productos sobrantes
        if (sobrantes > 0) {

            // With leftovers, the offer line keeps stock minus sobrantes and a copy carries the
            // sobrantes as a plain line. For example, stock 5 and sobrantes 2 gives an offer line
            // of 3 and an extra line of 2.
            producto.setNumProdExistencia(producto.getNumProdExistencia() - sobrantes);
            Producto productoExtra = Producto.getProduct(producto);
            productoExtra.setNumProdExistencia(sobrantes);
            productoExtra.setHasOffer(false);
            productoExtra.setAplicarDescuento(false);
            productoExtra.setProductoAsociado(null);
            productoExtra.setAplicarPrecioOferta(false);
            productoExtra.setAplicarPrecioOferta(false);
            productoExtra.setNumOffer(0);
            extraProduct.add(productoExtra);
        } else {
            // Without leftovers the line's stock is set straight to the offer entry's product
            // count.
            producto.setNumProdExistencia(productOfferListBean.getProductNumber());
        }

        // numOffer is always the offer entry's product count, whichever branch ran above.
        producto.setNumOffer(leftoverProducts);   // Número de producto a aplicar la oferta

        productoVentas.setProducto(producto);
        productoVentas.setOferta(oferta);
        // The description text is chosen by OfferUtil from the numeric offer type.
        productoVentas.setOfferDescription(OfferUtil.getOfferDescription((int) oferta.getTipoId()));        // Determina la descripción de la oferta
        productoVentas.setNumeroSobrantes(sobrantes);
        productoVentasList.add(productoVentas);

        extraProductBean.setExtraProducts(extraProduct);
        extraProductBean.setProductoVentasList(productoVentasList);

        // Diagnostic only: logs the odp of each produced line's associated product, or "null" when
        // it has none.
        for (int x = 0; x < extraProductBean.getProductoVentasList().size(); x++) {
            Log.i(TAG, "extraProdODP " + (extraProductBean.getProductoVentasList().get(x).getProducto().getProductoAsociado() != null ? extraProductBean.getProductoVentasList().get(x).getProducto().getProductoAsociado().getOdp() : "null"));
        }
        return extraProductBean;
    }

    /**
     * @param productGift       producto de regalo de la oferta
     * @param productoVentas    producto en venta con la oferta y su lista de productos asociados
     * @param offerToApply número de ofertas a aplicar
     * @description arma el producto de regalo para ser desplegado en pantalla
     */
    private static ExtraProductBean getOfferAndExtrasGiftProduct(Producto productGift, ProductoVentas productoVentas,
                                                                 long offerToApply) {

        ExtraProductBean extraProductBean = new ExtraProductBean();
        List<Producto> extraProduct = new LinkedList<>();
        List<ProductoVentas> productoVentasList = new LinkedList<>();
        ProductoVentas productoVentas1;
        // producto is the same object as productGift, so every change below is made to the
        // caller's gift product itself.
        Producto producto = productGift;
        Oferta oferta = productoVentas.getOferta();
        // The gift's associated entry is looked up by id in the matched promotion's list; it
        // supplies the suggested price and gets the offer type.
        ProductoAsociado productoAsociado = getAssociateInList(producto, productoVentas.getProductoAsociadoList());
        productoVentas1 = new ProductoVentas();
        producto.setHasOffer(true);
        producto.setAplicarDescuento(true);
        producto.setAplicarPrecioOferta(true);
        producto.setNewSalePrice(producto.getPrecioVenta());
        producto.setPrecioOferta(productoAsociado.getPrecioSugerido());
        // Gift discount is the promotion's refund times the offers applied; for example a refund
        // of 2.0 and 3 offers gives 6.0.
        producto.setDescuento(oferta.getReembolso() * offerToApply);

        // SE ACTUALIZA EL ODP
        if (productoAsociado != null) {
            productoAsociado.setTipoOferta((int) oferta.getTipoId());
        }
        producto.setProductoAsociado(productoAsociado);

        Log.v(TAG, "gift => " + producto.getId() + " numProd " + producto.getNumProdExistencia() + " offerToAppy " + offerToApply
                + " sobrantes " + producto.getSobrantes());

        // Any earlier sobrantes value is cleared so only the count worked out here is used.
        producto.setSobrantes(0);

        // Units beyond offerToApply become sobrantes. For example, stock 5 and 3 offers gives
        // sobrantes 2; the gift line keeps 3 and a plain copy of 2 goes to the extra products.
        if (producto.getNumProdExistencia() > offerToApply) {
            producto.setSobrantes((long) (producto.getNumProdExistencia() - offerToApply));
        }
        if (producto.getSobrantes() > 0) {
            producto.setNumProdExistencia(producto.getNumProdExistencia() - producto.getSobrantes());
            Producto result = Producto.getProduct(producto);
            result.setNumProdExistencia(producto.getSobrantes());
            result.setHasOffer(false);
            result.setAplicarDescuento(false);
            result.setProductoAsociado(null);
            result.setAplicarPrecioOferta(false);
            result.setNumOffer(0);
            extraProduct.add(result);
        }
        // numOffer is the smaller of the remaining stock and offerToApply. For example, stock 2
        // with 3 offers gives numOffer 2 and no leftover.
        producto.setNumOffer((int) (producto.getNumProdExistencia() > offerToApply ? offerToApply : producto.getNumProdExistencia()));

        productoVentas1.setProducto(producto);
        productoVentas1.setOferta(oferta);
        productoVentas1.setOfferDescription(OfferUtil.getOfferDescription((int) oferta.getTipoId()));            // Determina la descripción de la oferta
        // The sobrantes worked out above are recorded on the line as well as on the product.
        productoVentas1.setNumeroSobrantes(producto.getSobrantes());

        productoVentasList.add(productoVentas1);

        extraProductBean.setExtraProducts(extraProduct);
        extraProductBean.setProductoVentasList(productoVentasList);

        return extraProductBean;
    }

    /**
     * Builds the offer line for one product returned by MultisaborUtil, changing the passed
     * product itself. It relies on the sobrantes already set on that product rather than working
     * them out, and puts any sobrantes into a plain extra product.
     */
    private static ExtraProductBean getOfferAndExtras(Producto productGift, ProductoVentas productoVentas) {

        ExtraProductBean extraProductBean = new ExtraProductBean();
        List<Producto> extraProduct = new LinkedList<>();
        List<ProductoVentas> productoVentasList = new LinkedList<>();
        ProductoVentas productoVentas1;
        Producto producto = productGift;
        Oferta oferta = productoVentas.getOferta();
        // The associated entry is matched by id in the promotion's list; its suggested price is
        // the offer price for gift types.
        ProductoAsociado productoAsociado = getAssociateInList(producto, productoVentas.getProductoAsociadoList());
        productoVentas1 = new ProductoVentas();

        producto.setHasOffer(true);
        producto.setAplicarDescuento(true);
        producto.setDescuento(producto.getDescuento());
        producto.setNewSalePrice(producto.getPrecioVenta());

        // SE ACTUALIZA EL ODP
        if (productoAsociado != null) {
            productoAsociado.setTipoOferta((int) oferta.getTipoId());
        }

        // Gift types use the suggested price; other-product gifts also carry zero discount. Any
        // other type keeps its own discount and uses the normal sale price with offer pricing off.
        if (oferta.getTipoId() == OfferUtil.TIPO_MISMO_PRODUCTO_DE_REGALO || oferta.getTipoId() == OfferUtil.TIPO_OTRO_PRODUCTO_DE_REGALO) {
            producto.setAplicarPrecioOferta(true);
            producto.setPrecioOferta(productoAsociado.getPrecioSugerido());
            if (oferta.getTipoId() == OfferUtil.TIPO_OTRO_PRODUCTO_DE_REGALO) {
                producto.setDescuento(0);
                Log.i(TAG, "PRODUCTO Id " + producto.getId() + " descuento " + producto.getDescuento());
            }
        } else {
            producto.setAplicarPrecioOferta(false);
            producto.setPrecioOferta(producto.getPrecioVenta());
        }

        producto.setProductoAsociado(productoAsociado);
        // With sobrantes, most types reduce the offer line's stock by them, but other-product
        // gifts keep their full stock. For example, stock 5 and sobrantes 2 gives an offer line of
        // 3 for a discount offer but 5 for an other-product gift, with an extra line of 2 in both
        // cases.
        if (producto.getSobrantes() > 0) {
            if (oferta.getTipoId() != OfferUtil.TIPO_OTRO_PRODUCTO_DE_REGALO) {
                producto.setNumProdExistencia(producto.getNumProdExistencia() - producto.getSobrantes());
            }

            Producto result = Producto.getProduct(producto);
            result.setNumProdExistencia(producto.getSobrantes());
            result.setHasOffer(false);
            result.setAplicarDescuento(false);
            result.setProductoAsociado(null);
            result.setAplicarPrecioOferta(false);
            result.setNumOffer(0);
            extraProduct.add(result);
        }

        productoVentas1.setProducto(producto);
        productoVentas1.setOferta(oferta);
        productoVentas1.setOfferDescription(OfferUtil.getOfferDescription((int) oferta.getTipoId()));            // Determina la descripción de la oferta
        productoVentas1.setNumeroSobrantes(producto.getSobrantes());

        productoVentasList.add(productoVentas1);

        extraProductBean.setExtraProducts(extraProduct);
        extraProductBean.setProductoVentasList(productoVentasList);

        return extraProductBean;
    }

    /**
     * Returns the first entry whose id, as a string, equals the product's id as a string, or null
     * when none matches.
     */
    private static ProductoAsociado getAssociateInList(Producto parProducto, List<ProductoAsociado> parListProdOferta) {
        for (int g = 0; g < parListProdOferta.size(); g++) {
            if (String.valueOf(parListProdOferta.get(g).getId()).equals(String.valueOf(parProducto.getId()))) {
                return parListProdOferta.get(g);
            }
        }
        return null;
    }

    /**
     * Replaces any earlier callback; it is held weakly, so reloadAdapter can find it already
     * collected.
     */
    public static void initSalesCallback(SalesCallback parCallback) {
        mSalesCallback = new WeakReference<>(parCallback);
    }

    /**
     * refreshAdapter is called only when a callback was registered and has not been collected;
     * otherwise the call is just logged.
     */
    public static void reloadAdapter() {
        if (mSalesCallback != null && mSalesCallback.get() != null) {
            mSalesCallback.get().refreshAdapter();
        } else {
            Log.e(TAG, "mSalesCallback null");
        }
    }

    public static void setIdTienda(String idTienda) {
        VentasUtilities.idTienda = idTienda;
    }

    public static String getIdTienda() {
        return idTienda;
    }

    public static void setUserApp(String userApp) {
        VentasUtilities.userApp = userApp;
    }

    public static String getUserApp() {
        return userApp;
    }

    /**
     * Unlike the callbacks, the Activity is held by a plain static reference that lasts until
     * setContext is called again.
     */
    public static void setContext(Activity activity) {
        context = activity;
    }

    public static Activity getContext() {
        return context;
    }
}
