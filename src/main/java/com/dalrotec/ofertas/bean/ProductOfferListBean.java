/*
 * Describes one product's place in an offer list: the Producto, the offer id and its Oferta
 * record, the ProductoAsociado detail, a level string, a hasOffer flag, and int counters for
 * productNumber, sobrantes and offerToApply. It is a passive holder with no checks. hasOffer is
 * stored independently of oferta, and nothing here derives one from the other.
 */
package com.dalrotec.ofertas.bean;

import com.dalrotec.ofertas.storage.Oferta;
import com.dalrotec.ofertas.storage.ProductoAsociado;

public class ProductOfferListBean {

    private Producto producto;
    private String idOferta;
    private ProductoAsociado productoOfertaDetallistaBean;
    private int productNumber;
    private boolean hasOffer;
    private String level;
    private Oferta oferta;
    /**
     * An int here, while Producto stores sobrantes as a long, so moving a value from a Producto
     * into this bean needs a narrowing cast.
     */
    private int sobrantes;
    /**
     * An int here, where OfferBean keeps offerToApply as a long.
     */
    private int offerToApply;

    public int getOfferToApply() {
        return offerToApply;
    }

    public void setOfferToApply(int offerToApply) {
        this.offerToApply = offerToApply;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public Producto getProducto() {
        return producto;
    }

    public void setProducto(Producto producto) {
        this.producto = producto;
    }

    public String getIdOferta() {
        return idOferta;
    }

    public void setIdOferta(String idOferta) {
        this.idOferta = idOferta;
    }

    public ProductoAsociado getProductoOfertaDetallistaBean() {
        return productoOfertaDetallistaBean;
    }

    public void setProductoOfertaDetallistaBean(ProductoAsociado productoOfertaDetallistaBean) {
        this.productoOfertaDetallistaBean = productoOfertaDetallistaBean;
    }

    public int getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(int productNumber) {
        this.productNumber = productNumber;
    }

    public boolean isHasOffer() {
        return hasOffer;
    }

    public void setHasOffer(boolean hasOffer) {
        this.hasOffer = hasOffer;
    }

    public void setOferta(Oferta oferta) {
        this.oferta = oferta;
    }

    public Oferta getOferta() {
        return oferta;
    }

    public void setSobrantes(int sobrantes) {
        this.sobrantes = sobrantes;
    }

    public int getSobrantes() {
        return sobrantes;
    }
}
