/*
 * Checks each product in a sale against per-offer sale limits and marks it with a fraud code.
 * evaluateSale builds a sale record from the products and hands it to verificarVentaConOferta,
 * which matches each sale line to a limit in the shared static OfferLimitBean list.
 * getSaleTypeLimit applies the per-ticket, daily and frequency checks, and getNewLimit updates the
 * limit's status and daily counter in place. Each matched limit is sent to an update task. A
 * status of 1 shows a warning toast, and any higher status reports the breach and queues the offer
 * for one block request. The resulting fraud codes are then copied back onto the products by id.
 */
package com.dalrotec.ofertas.ventas;

import android.util.Log;

import com.dalrotec.ofertas.bean.DetalleVentaBean;
import com.dalrotec.ofertas.bean.FreshDeskFraudBean;
import com.dalrotec.ofertas.bean.OfferLimitBean;
import com.dalrotec.ofertas.bean.ProductLimit;
import com.dalrotec.ofertas.bean.Producto;
import com.dalrotec.ofertas.bean.PromocionesBean;
import com.dalrotec.ofertas.bean.SalidasVenta;
import com.dalrotec.ofertas.storage.Oferta;
import com.dalrotec.ofertas.task.BlockOfferClass;
import com.dalrotec.ofertas.task.FreshDeskTask;
import com.dalrotec.ofertas.task.OfferLimitTask;
import com.dalrotec.ofertas.util.AlertDialogUtility;
import com.dalrotec.ofertas.util.ParametrosGenerales;

import java.sql.Time;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class LimitUtilities {

    public static final String TAG = "main";
    /**
     * Step by which getNewLimit raises a limit's prod_estatus after a breach.
     */
    public static final int INCREMENT = 1;
    public static final String URL_LIMIT_PROD = "http://op.example:8094/asesor360/app/resource/callme/autoventa";
    public static final String URL_LIMIT_QA = "http://203.0.113.10:8094/asesor360/app/resource/callme/autoventa";
    public static boolean isProd;

    /**
     * Mutates and returns the same list. Products with no matching sale line keep their previous
     * fraudeId, except bulk products, which getSalidasVentaBySalesBean resets to 0.
     */
    public static List<Producto> evaluateSale(List<Producto> productoList) {
        SalidasVenta salidasVenta = getSalidasVentaBySalesBean(productoList);
        if (salidasVenta != null) {
            for (int i = 0; i < salidasVenta.getDetalles().size(); i++) {
                final DetalleVentaBean detalleVentaBean = salidasVenta.getDetalles().get(i);
                for (int j = 0; j < productoList.size(); j++) {
                    // Lines and products are matched by product id, so if two lines share an id,
                    // the later line's code is the one that remains.
                    if (detalleVentaBean.getDetalleVentaProdId().equals(productoList.get(j).getId())) {
                        Producto producto = productoList.get(j);
                        int fraudId = 0;
                        if (detalleVentaBean.getFraudeId() != null) {
                            String s = detalleVentaBean.getFraudeId();
                            // Only "1" and "2" carry over as codes. Any other value, such as the
                            // daily-limit code "3", or a null value leaves the product at 0.
                            if (s.equals("2"))
                                fraudId = 2;
                            else if (s.equals("1"))
                                fraudId = 1;
                        }
                        producto.setFraudeId(fraudId);
                    }
                }
            }
        } else {
            Log.e(TAG, "evaluateSale|salidasVenta null");
        }
        return productoList;
    }

    /**
     * Stamps the sale with the current time. A product becomes a line only if it is not bulk, has
     * an associated product, and that product's offer id resolves to a stored offer. Every other
     * product is left out of the limit checks.
     */
    private static SalidasVenta getSalidasVentaBySalesBean(List<Producto> productoList) {
        SalidasVenta salidasVenta = new SalidasVenta();
        salidasVenta.setFechaHora(new Date());
        List<DetalleVentaBean> detalleVentaBeanList = new LinkedList<>();
        for (int i = 0; i < productoList.size(); i++) {
            if (!productoList.get(i).isAgranel()) {
                DetalleVentaBean detalleVentaBean = new DetalleVentaBean();
                detalleVentaBean.setCantidad(productoList.get(i).getCantidad());
                detalleVentaBean.setDetalleVentaProdId(productoList.get(i).getId());
                detalleVentaBean.setDescripcion(productoList.get(i).getDescripcion());
                if (productoList.get(i).getProductoAsociado() != null) {
                    // The associated product's offer id is turned into a String because the offer
                    // lookup is keyed by text.
                    Oferta oferta = PromocionesBean.getOfferById(String.valueOf(productoList.get(i).getProductoAsociado().getIdOferta()));
                    if (oferta != null) {
                        String cadena = "";
                        if (oferta != null)
                            cadena += oferta.getCadena();
                        detalleVentaBean.setCadenaOferta(cadena);
                        detalleVentaBean.setIdOferta(String.valueOf(oferta.getOferdId()));
                        detalleVentaBeanList.add(detalleVentaBean);
                    } else {
                        //oferta is null
                        Log.e(TAG, "getSalidasVentaBySalesBean|oferta null");
                    }
                }
            } else {
                Log.w(TAG, "El producto es a granel, no se evaluaran limites.");
                productoList.get(i).setFraudeId(0);
            }
        }
        salidasVenta.setDetalles(detalleVentaBeanList);
        return verificarVentaConOferta(salidasVenta);
    }

    /**
     * For each sale line, scans the global offer limit list until it finds a limit with both the
     * same product id and the same offer id as the line. Only that first match is evaluated.
     * Offers to block are gathered across all lines and sent once at the end.
     */
    private static SalidasVenta verificarVentaConOferta(SalidasVenta salidasVenta) {
        Log.v(TAG, "verificarVentaConOferta " + salidasVenta.getDetalles().size());
        List<String> idOffers = new LinkedList<>();
        ProductLimit productLimitOut;
        Date dateSale = salidasVenta.getFechaHora();
        for (int i = 0; i < salidasVenta.getDetalles().size(); i++) {
            DetalleVentaBean detalleVentaBean = salidasVenta.getDetalles().get(i);
            // once a matching product limit is found, the remaining offers are not checked
            offerLoop:
            for (int j = 0; j < OfferLimitBean.getOfferLimitBeanList().size(); j++) {
                OfferLimitBean offerLimitBean = OfferLimitBean.getOfferLimitBeanList().get(j);
                for (int k = 0; k < offerLimitBean.getProductLimits().size(); k++) {
                    ProductLimit productLimit = offerLimitBean.getProductLimits().get(k);
                    Log.i(TAG, "detalle venta id: " + detalleVentaBean.getDetalleVentaProdId());
                    Log.i(TAG, "prod limit id: " + productLimit.getProd_id());
                    Log.i(TAG, "prod id and venta id are equals? " + detalleVentaBean.getDetalleVentaProdId().equals(productLimit.getProd_id()));
                    Log.i(TAG, "idOffer " + detalleVentaBean.getIdOferta());
                    if ((detalleVentaBean.getDetalleVentaProdId().equals(productLimit.getProd_id())) && (detalleVentaBean.getIdOferta() != null && detalleVentaBean.getIdOferta().equals(offerLimitBean.getOferd_id()))) {
                        Log.v(TAG, "verificarVentaConOferta");
                        // getSaleTypeLimit updates productLimit's current day in place and returns
                        // that same object. This is why the update task below sends the updated
                        // values.
                        productLimitOut = getSaleTypeLimit(detalleVentaBean.getDetalleVentaProdId(), detalleVentaBean.getCantidad(), dateSale, productLimit);
                        // When the status is 0 the line is forced to code "0", even if an earlier
                        // code was left on the limit.
                        if (productLimitOut.getCurrentDay().getProd_estatus() != 0) {
                            detalleVentaBean.setFraudeId(productLimitOut.getCurrentDay().getFraudeId());
                        } else {
                            detalleVentaBean.setFraudeId("0");
                        }
                        // The last-sale time is updated after the check and whatever its outcome.
                        // The next sale's frequency window therefore starts from this sale.
                        productLimitOut.getCurrentDay().setUltima_frecuencia(ParametrosGenerales.fh.format(salidasVenta.getFechaHora()));
                        new OfferLimitTask.UpdateOfferLimit(offerLimitBean, productLimit).execute();
                        if (productLimitOut.getCurrentDay().getProd_estatus() == 0) {
                            Log.v(TAG, "Estatus normal de la oferta");
                            break offerLoop;
                        } else if (productLimitOut.getCurrentDay().getProd_estatus() == 1) {
                            //estatus de advertencia
                            Log.v(TAG, "La oferta se cambio a advertencia");
                            // Posts the warning toast to the context activity's UI thread through
                            // runOnUiThread.
                            VentasUtilities.getContext().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialogUtility.mostrartoastpersonalizado(VentasUtilities.getContext());
                                }
                            });
                            break offerLoop;
                        } else {
                            //se bloquea la oferta
                            Log.v(TAG, "id de oferta a bloquear " + offerLimitBean.getOferd_id() + " estatus " + productLimitOut.getCurrentDay().getProd_estatus());
                            // This branch covers any status other than 0 or 1, which getNewLimit
                            // produces as 2 or 3. The same offer id is added again if several
                            // lines breach it.
                            idOffers.add(offerLimitBean.getOferd_id());
                            //call freshdesk here
                            FreshDeskFraudBean fraudBean = new FreshDeskFraudBean();
                            fraudBean.setIdTienda(VentasUtilities.getIdTienda());
                            fraudBean.setIdOferta(offerLimitBean.getOferd_id());
                            fraudBean.setDescOferta(detalleVentaBean.getCadenaOferta());
                            fraudBean.setIdBloqueo(productLimitOut.getCurrentDay().getFraudeId());
                            // Maps the fraud code to its description: "1" means sale frequency,
                            // "2" means per-ticket quantity, and any other code falls back to the
                            // daily limit.
                            fraudBean.setDescBloqueo(productLimitOut.getCurrentDay().getFraudeId().equals("1") ? "Frecuencia de venta" :
                                    productLimitOut.getCurrentDay().getFraudeId().equals("2") ? "Producto por ticket" : "Limite de venta diario");
                            fraudBean.setIdProd(detalleVentaBean.getDetalleVentaProdId());
                            fraudBean.setDescProd(detalleVentaBean.getDescripcion());
                            fraudBean.setFecha(ParametrosGenerales.fh.format(dateSale));
                            new FreshDeskTask.SendAutoVentaInfo(fraudBean).execute();
                            Log.v(TAG, "idOffers " + idOffers.toString());
                            break offerLoop;
                        }

                    }
                }
            }
        }
        // Sends one block request holding every offer id collected from all lines.
        if (idOffers.size() > 0) {
            blockOffer(idOffers);
        } else {
            Log.e(TAG, "idOffers to block null ");
        }
        return salidasVenta;
    }

    /**
     * Checks run in a fixed order: first the per-ticket limit (code 2), then the daily total (code
     * 3), then the frequency window (code 1 or 0). Example: counter 4, quantity 3, per-ticket
     * limit 5 and daily limit 6 pass the ticket check (3 ≤ 5) but fail the daily check (7 > 6),
     * giving code 3.
     */
    private static ProductLimit getSaleTypeLimit(String idProd, double cantidad, Date dateSale, ProductLimit productLimit) {
        Log.v(TAG, "getSaleTypeLimit idProd " + productLimit.getProd_id() + " prod " + idProd);
        // The quantity is truncated, so 2.7 units count as 2 for every limit.
        int numeroProductos = (int) cantidad;
        int newCount = (productLimit.getCurrentDay().getLimite_ventas_diario_contador() + numeroProductos);
        Log.v(TAG, "getLimite_prod_x_ticket " + productLimit.getCurrentDay().getLimite_prod_x_ticket());
        Log.v(TAG, "numeroProductos " + numeroProductos);
        Log.v(TAG, "newCount " + newCount);
        if (numeroProductos <= productLimit.getCurrentDay().getLimite_prod_x_ticket()) {
            //cumple con el limite por ticket
            Log.v(TAG, "Esta dentro del limite por ticket");
            if (newCount <= productLimit.getCurrentDay().getLimite_ventas_diario()) {
                Log.v(TAG, "Esta dentro del limite diario");
                Date frecuencia = null, ultimaFrecuencia = null;
                Calendar c = Calendar.getInstance();
                try {
                    ultimaFrecuencia = ParametrosGenerales.fh.parse(productLimit.getCurrentDay().getUltima_frecuencia());
                    // The stored frequency is a time of day. It is joined to today's date so fh
                    // can parse it, then reformatted into a Time to get its hours, minutes and
                    // seconds as a duration.
                    String date = ParametrosGenerales.f.format(new Date()) + " " + productLimit.getCurrentDay().getFrecuencia();
                    frecuencia = ParametrosGenerales.fh.parse(date);
                    Time time = Time.valueOf(ParametrosGenerales.simpleDateFormatTime.format(frecuencia));
                    // The window ends at the last sale time plus that duration. Example: last sale
                    // at 10:00:00 with frequency 00:30:00 gives 10:30:00, so a sale at 10:20 falls
                    // inside the window.
                    c.setTime(ultimaFrecuencia);
                    c.add(Calendar.MINUTE, time.getMinutes());
                    c.add(Calendar.SECOND, time.getSeconds());
                    c.add(Calendar.HOUR, time.getHours());
                    Log.w(TAG, "time " + c.getTime());
                } catch (ParseException pe) {
                    Log.e(TAG, "getSaleTypeLimit|ParseException " + pe);
                    pe.printStackTrace();
                }
                if (ultimaFrecuencia != null) {
                    if (frecuencia != null) {
                        // A sale strictly after the window end counts as normal and resets the
                        // code to "0".
                        if (c.getTime().getTime() < dateSale.getTime()) {
                            Log.v(TAG, "Frecuencia valida, venta normal");
                            productLimit.getCurrentDay().setFraudeId("0");
                            return getNewLimit(productLimit, 0, newCount);
                        } else {
                            Log.i(TAG, "newCount " + newCount + " ventas_x_frecuencia " + productLimit.getCurrentDay().getVentas_x_frecuencia());
                            //esta vendiendo dentro de la misma frecuencia
                            if (newCount > productLimit.getCurrentDay().getVentas_x_frecuencia()) {
                                //si supera cantidad de productos dentro de la misma frecuencia
                                Log.v(TAG, "Vendio en la misma frecuencia y el numero es mayor al permitido");
                                productLimit.getCurrentDay().setFraudeId("1");
                                return getNewLimit(productLimit, 1, newCount);
                            } else {
                                //No supera cantidad de productos dentro de la misma frecuencia
                                Log.v(TAG, "Vendio en la misma frecuencia sin superar el numero permitido");
                                productLimit.getCurrentDay().setFraudeId("0");
                                return getNewLimit(productLimit, 0, newCount);
                            }
                        }
                    } else {
                        //frecuencia is null
                        Log.e(TAG, "frecuencia NULL");
                    }
                } else {
                    //ultimaFrecuencia is null
                    Log.e(TAG, "ultimaFrecuencia NULL");
                }
            } else {
                //no cumple con la limite diario
                Log.v(TAG, "Llego al limite de ventas diarias");
                productLimit.getCurrentDay().setFraudeId("3");
                return getNewLimit(productLimit, 3, newCount);
            }
        } else {
            //No cumple limite por ticket
            Log.v(TAG, "Excedio el limite por ticket");
            productLimit.getCurrentDay().setFraudeId("2");
            return getNewLimit(productLimit, 2, newCount);
        }
        // Reached only when a date could not be parsed, so the limit comes back untouched.
        return productLimit;
    }

    /**
     * On a breach, the status moves from 0 to 1, then 1 to 2, and any other value becomes 3. No
     * breach resets the status to 0. The daily counter takes newCount in both cases, so quantities
     * that breach a limit still count toward the day's total.
     */
    private static ProductLimit getNewLimit(ProductLimit productLimit, int fraudId, int newCount) {
        if (fraudId != 0) {
            productLimit.getCurrentDay().setProd_estatus(
                    productLimit.getCurrentDay().getProd_estatus() == 0 ?
                            productLimit.getCurrentDay().getProd_estatus() + INCREMENT :
                            (productLimit.getCurrentDay().getProd_estatus() == 1 ?
                                    productLimit.getCurrentDay().getProd_estatus() + INCREMENT : 3));
            productLimit.getCurrentDay().setLimite_ventas_diario_contador(newCount);
        } else {
            productLimit.getCurrentDay().setProd_estatus(0); // 0 = normal
            productLimit.getCurrentDay().setLimite_ventas_diario_contador(newCount);
        }
        return productLimit;
    }



    /*
    * Aqui se debe mandar a llamar el servicio encargado de bloquear la oferta
    * */
    private static void blockOffer(List<String> idOffers) {
        new BlockOfferClass.BlockOffer(idOffers).execute();
    }

    /*
    * 1=domingo, 2=lunes, ..., 7=sabado
    * */
    public static int getActualDay() {
        // Reads the day of the week from a Calendar in the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek;
    }
}
