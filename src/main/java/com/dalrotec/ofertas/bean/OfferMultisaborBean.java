/*
 * Plain mutable holder for one entry of an offer: a Producto, its ProductoAsociado record, an
 * optional gift given as an OfferProductBean, a flag saying whether the discount applies, a
 * discount total and two counters. It performs no computation. Each getter returns what the
 * matching setter last stored, and fields that were never set keep the Java defaults of null,
 * false or 0.
 */
package com.dalrotec.ofertas.bean;

import com.dalrotec.ofertas.storage.ProductoAsociado;

public class OfferMultisaborBean {

    private double totalDiscount;
    private Producto producto;
    private ProductoAsociado productoOfertaDetallistaBean;
    private OfferProductBean giftProduct;
    private boolean applyDiscount;
    /**
     * Held as a long here, while OfferProductBean holds numeroReembolso as an int, so copying a
     * value from this bean into that one needs a narrowing cast.
     */
    private long numeroReembolso;
    private long discountNumber;

    public double getTotalDiscount() {
        return totalDiscount;
    }

    public void setTotalDiscount(double totalDiscount) {
        this.totalDiscount = totalDiscount;
    }

    public Producto getProducto() {
        return producto;
    }

    public void setProducto(Producto producto) {
        this.producto = producto;
    }

    public ProductoAsociado getProductoOfertaDetallistaBean() {
        return productoOfertaDetallistaBean;
    }

    public void setProductoOfertaDetallistaBean(ProductoAsociado productoOfertaDetallistaBean) {
        this.productoOfertaDetallistaBean = productoOfertaDetallistaBean;
    }

    public OfferProductBean getGiftProduct() {
        return giftProduct;
    }

    public void setGiftProduct(OfferProductBean giftProduct) {
        this.giftProduct = giftProduct;
    }

    public boolean isApplyDiscount() {
        return applyDiscount;
    }

    public void setApplyDiscount(boolean applyDiscount) {
        this.applyDiscount = applyDiscount;
    }

    public long getNumeroReembolso() {
        return numeroReembolso;
    }

    public void setNumeroReembolso(long numeroReembolso) {
        this.numeroReembolso = numeroReembolso;
    }

    public long getDiscountNumber() {
        return discountNumber;
    }

    public void setDiscountNumber(long discountNumber) {
        this.discountNumber = discountNumber;
    }
}
