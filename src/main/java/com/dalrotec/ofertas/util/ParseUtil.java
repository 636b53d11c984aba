package com.dalrotec.ofertas.util;

import android.util.Log;

import com.dalrotec.ofertas.bean.PromocionesBean;
import com.dalrotec.ofertas.storage.Oferta;
import com.dalrotec.ofertas.storage.ProductoAsociado;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Contiene la lógica para convertir las ofertas en objetos PromocionesBean
 */

public class ParseUtil {
    // Tag usado para mostrar nuestros mensajes en LogCat
    public static final String TAG = ParseUtil.class.getName();

    // Metodo que agrega a la lista las promociones con productos asociados validos
    public static List<PromocionesBean> getPromocionesBeanList(List<Map<String, Oferta>> listaOfertas, List<PromocionesBean> promocionesBean) {

        // Appends to the caller's list and returns that same list. Null or empty maps are skipped
        // without a log. An offer is kept only if it has at least one non-null associated product.
        Map<String, Oferta> oferta;
        List<ProductoAsociado> asociados;

        //Recorremos la lista principal
        for (int j = 0; j < listaOfertas.size(); j++) {

            //Pedimos un Mapa de Ofertas
            oferta = listaOfertas.get(j);

            // Validamos que el mapa no este vacio
            if (oferta != null && oferta.size() > 0) {

                //Recorremos el mapa de ofertas
                for (Map.Entry<String, Oferta> entry : oferta.entrySet()) {

                    //Obtenemos una oferta
                    Oferta ofert = entry.getValue();

                    //Validamos que la oferta no sea nula
                    if (ofert != null) {

                        //Validamos que la lista de productos no sea nula y el numero de productos asociados sea mayor que 0
                        if (ofert != null && ofert.getProductos() != null && ofert.getProductos().size() > 0) {

                            //Usando el metodo pertinente obtenemos la lista con los asociados
                            asociados = getAssociated(ofert.getProductos());

                            //Validamos que la lista no este vacia
                            if (asociados != null && asociados.size() > 0) {

                                //Creamos el objeto que contendrá la información final
                                final PromocionesBean promocionBean = new PromocionesBean();

                                //Incluyendo en nuestro bean la oferta
                                promocionBean.setOfertaDetallistaBean(ofert);

                                //Incluyendo en nuestro bean la lista de productos asociados
                                promocionBean.setProductoOfertaDetallistaBeanList(asociados);

                                //Obtenemos el nivel maximo de los asociados
                                promocionBean.setNivel(PromocionesBean.getMaxLevelAssociate(asociados));

                                // Results follow the order of listaOfertas, then each map's own
                                // iteration order.
                                promocionesBean.add(promocionBean);
                            } else {
                                // getAssociated never returns null, so this branch means every
                                // entry in the product list was null.
                                Log.e(TAG, "asociados " + (asociados != null ? asociados.size() : "null"));
                            }
                        } else {
                            Log.e(TAG, "productos oferta null|0");
                        }
                    } else {
                        Log.e(TAG, "getPromocionesBeanList|oferta null");
                    }
                }
            }
        }
        return promocionesBean;
    }

    // Metodo que nos devuelve una lista asociados
    private static List<ProductoAsociado> getAssociated(List<ProductoAsociado> productosAsociados) {
        // Returns a new list, never null, in the input order with null entries dropped. The input
        // list itself must not be null.
        List<ProductoAsociado> asociados = new LinkedList<>();
        ProductoAsociado productoAsociado;

        //Recorremos la lista de productos
        for (int i = 0; i < productosAsociados.size(); i++) {
            //seleccionamos uno para trabajar
            productoAsociado = productosAsociados.get(i);

            //Validamos que no sea nulo
            if (productoAsociado != null) {

                //Agregamos el objeto a la lista.
                asociados.add(productoAsociado);
            } else {
                Log.e(TAG, "getPromocionesBeanList|productoAsociado null");
            }
        }
        return asociados;
    }

    // Obtenemos el Bean final con la información correcta
    public static PromocionesBean getPromotionBean(Map<String, Object> promotion) {

        //Objeto promotionBean final, que guardara toda la información a regresar
        PromocionesBean promotionBean = new PromocionesBean();

        // Objeto oferta con la información
        Oferta ofert = new Oferta();

        // Objeto ProductoAsociado
        ProductoAsociado productoAsociado;

        //Creamos una lista para cargar los productos por cada oferta
        final List<ProductoAsociado> asociados = new LinkedList<>();

        // Creamos el objeto asociado distinto a nulo
        productoAsociado = new ProductoAsociado();

        //Recorremos todo el Map; los valores pueden ser de tipos distintos a String
        for (Map.Entry entry : promotion.entrySet()) {

            // Keys must match exactly, and unknown keys are ignored. A missing key leaves that
            // Oferta field at its default. Each cast assumes the stored type, and a value of
            // another type throws ClassCastException. Only the numeric fields wrapped in try/catch
            // recover from that.
            if (entry.getKey().equals("archivo")) {
                ofert.setArchivo((String) entry.getValue());
            } else if (entry.getKey().equals("archivoTPV")) {
                ofert.setArchivoTPV((String) entry.getValue());
            } else if (entry.getKey().equals("archivoSmallBanner")) {
                ofert.setArchivoSmallBanner((String) entry.getValue());
            } else if (entry.getKey().equals("cadena")) {
                ofert.setCadena((String) entry.getValue());
            } else if (entry.getKey().equals("comprar")) {
                ofert.setComprar((Long) entry.getValue());
            } else if (entry.getKey().equals("descripcion")) {
                ofert.setDescripcion((String) entry.getValue());
            } else if (entry.getKey().equals("idLogoTicket")) {
                // Any value type is accepted here. A null value becomes the text "null".
                ofert.setIdLogoTicket(String.valueOf(entry.getValue()));
            } else if (entry.getKey().equals("descuento")) {
                // Whole-number amounts can arrive as Long instead of Double, so a failed Double
                // cast is retried as Long. For example, 15 becomes 15.0. A value that is neither
                // type throws from the catch block and aborts the whole parse.
                try {
                    Log.e(TAG, "Z Descuento" + entry.getValue());
                    ofert.setDescuento((Double) entry.getValue());
                } catch (Exception e) {
                    Log.e(TAG, "Exception|descuento Error " + e);
                    Log.e(TAG, "Z Descuento 1" + entry.getValue());
                    Double descuentoDouble = ((Long) entry.getValue()).doubleValue();
                    Log.e(TAG, "Z Descuento 2" + descuentoDouble);
                    ofert.setDescuento(descuentoDouble);
                }
            } else if (entry.getKey().equals("fabId")) {
                Log.e(TAG, "FABID" + entry.getValue());
                ofert.setFabId((Long) entry.getValue());
            } else if (entry.getKey().equals("fechaFin")) {
                ofert.setFechaFin((String) entry.getValue());
            } else if (entry.getKey().equals("fechaInicio")) {
                ofert.setFechaInicio((String) entry.getValue());
            } else if (entry.getKey().equals("montoReembolso")) {
                // Uses the same Double-then-Long fallback as descuento, for example 200 becomes
                // 200.0.
                try {
                    ofert.setReembolso((Double) entry.getValue());
                } catch (Exception e) {
                    Log.e(TAG, "Exception|montoReembolso Error " + e);
                    Log.e(TAG, "Z montoReembolso 1" + entry.getValue());
                    Double reembolsoDouble = ((Long) entry.getValue()).doubleValue();
                    Log.e(TAG, "Z montoReembolso 2" + reembolsoDouble);
                    ofert.setReembolso(reembolsoDouble);
                }
            } else if (entry.getKey().equals("obligado")) {
                ofert.setObligado((Long) entry.getValue());
            } else if (entry.getKey().equals("oferdId")) {
                ofert.setOferdId((Long) entry.getValue());
            } else if (entry.getKey().equals("presentacion")) {
                ofert.setIdTipoOfertaPresentacion((Long) entry.getValue());
            } else if (entry.getKey().equals("reembolsoId")) {
                ofert.setIdTipoReembolso((Long) entry.getValue());
            } else if (entry.getKey().equals("regalar")) {
                ofert.setRegalar((Long) entry.getValue());
            } else if (entry.getKey().equals("tipoId")) {
                ofert.setTipoId((Long) entry.getValue());
            } else if (entry.getKey().equals("productos")) {
                // Each key of this map is the product's odp, and each value holds that product's
                // fields. A key that is not a decimal long makes getProductoAsociado throw
                // NumberFormatException.
                Map<String, Map<String, String>> asoc = (Map<String, Map<String, String>>) entry.getValue();
                for (Map.Entry<String, Map<String, String>> prod : asoc.entrySet()) {
                    productoAsociado = getProductoAsociado(prod.getValue(), String.valueOf(prod.getKey()));
                    if (productoAsociado != null) {
                        asociados.add(productoAsociado);
                    }
                }
            }
        }

        //Cargaron los datos, entonces...

        //Incluyo en mi Bean la oferta
        promotionBean.setOfertaDetallistaBean(ofert);

        //Incluyo la lista de productos
        promotionBean.setProductoOfertaDetallistaBeanList(asociados);

        //Obtenemos el nivel de la oferta
        promotionBean.setNivel(PromocionesBean.getMaxLevelAssociate(asociados));

        //Mandamos el bean con los datos finales
        return promotionBean;
    }


    // Metodo que obtiene un Bean de Asociado con su información requerida
    private static ProductoAsociado getProductoAsociado(Map<String, String> prod, String odp) {
        // Parses odp with Long.parseLong, so "1024" works and "abc" or "" throws
        // NumberFormatException before any field is read.
        Log.e(TAG, "getProductoAsociado|odp " + odp);

        //Creamos un objeto nuevo con la información del asociado
        ProductoAsociado productoAsociado = new ProductoAsociado();

        //Asignamos el odp recibido
        productoAsociado.setOdp(Long.parseLong(odp));

        //Recorremos el map bidimensional
        for (Map.Entry prodAso : prod.entrySet()) {

            // Field values follow the same typing rules as the offer map. The amounts descuento,
            // precioSugerido, precioVenta and reembolso accept Long as a fallback for Double.
            if (prodAso.getKey().equals("base")) {
                productoAsociado.setBase((Long) prodAso.getValue());
            } else if (prodAso.getKey().equals("descuento")) {
                try {
                    productoAsociado.setDescuento((Double) prodAso.getValue());
                } catch (Exception e) {
                    Log.e(TAG, "Exception|descuento asociado Error " + e);
                    productoAsociado.setDescuento(((Long) prodAso.getValue()).doubleValue());
                }
            } else if (prodAso.getKey().equals("forzar")) {
                productoAsociado.setForzar((Long) prodAso.getValue());
            } else if (prodAso.getKey().equals("idOferta")) {
                productoAsociado.setIdOferta((Long) prodAso.getValue());
            } else if (prodAso.getKey().equals("nivel")) {
                productoAsociado.setNivel((Long) prodAso.getValue());
            } else if (prodAso.getKey().equals("precioSugerido")) {
                try {
                    productoAsociado.setPrecioSugerido((Double) prodAso.getValue());
                } catch (Exception e) {
                    Log.e(TAG, "Exception|precio sugerido asociado Error " + e);
                    productoAsociado.setPrecioSugerido(((Long) prodAso.getValue()).doubleValue());
                }
            } else if (prodAso.getKey().equals("precioVenta")) {
                try {
                    productoAsociado.setPrecioVenta((Double) prodAso.getValue());
                } catch (Exception e) {
                    Log.e(TAG, "Exception|precio venta asociado Error " + e);
                    productoAsociado.setPrecioVenta(((Long) prodAso.getValue()).doubleValue());
                }
            } else if (prodAso.getKey().equals("prodId")) {
                productoAsociado.setProdId((Long) prodAso.getValue());
            } else if (prodAso.getKey().equals("reembolso")) {
                try {
                    productoAsociado.setReembolso((Double) prodAso.getValue());
                } catch (Exception e) {
                    Log.e(TAG, "Exception|reembolso asociado Error " + e);
                    productoAsociado.setReembolso(((Long) prodAso.getValue()).doubleValue());
                }
            } else if (prodAso.getKey().equals("id")) {
                // Goes through String.valueOf, so both a Long 42 and a String "42" give 42.
                // Non-numeric text throws.
                productoAsociado.setId(Long.parseLong(String.valueOf(prodAso.getValue())));
            }
        }
        return productoAsociado;
    }


    //Saber si la oferta se encuentra dentro de su fecha
    public static boolean isOfferOnDate(String dateS, String dateF) {
        // Stays false if either date fails to parse, so an unparseable date makes the offer count
        // as out of range. Both strings must match ParametrosGenerales.isoDateFormat.
        boolean isDate = false;
        Calendar cActual = Calendar.getInstance();
        Date dateAux = new Date();
        cActual.setTime(dateAux);//fecha actual
        Calendar cFinal = Calendar.getInstance();
        try {
            cFinal.setTime(ParametrosGenerales.isoDateFormat.parse(dateF));  //fecha final
            // The end is pushed one day later so the whole last day counts. For example, if dateF
            // parses to midnight of day D, the offer is valid until midnight of D+1. The start
            // bound is inclusive at the parsed instant.
            cFinal.add(Calendar.DATE, 1);  //sumo 1 día a la fecha final
            Calendar cInicial = Calendar.getInstance();
            cInicial.setTime(ParametrosGenerales.isoDateFormat.parse(dateS)); //fecha inicial
            if (cActual.getTimeInMillis() <= cFinal.getTimeInMillis() && cActual.getTimeInMillis() >= cInicial.getTimeInMillis()) //comprobación
                isDate = true;
            else
                isDate = false;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isDate;

    }
}
