/*
 * Mutable holder that groups the data for one offer: the Oferta record, an offerToApply number, a
 * description, a total discount, the per-product ProductOfferListBean entries, the
 * OfferMultisaborBean entries, a Producto list and a gift Producto. It has no logic of its own.
 * Values are written through setters by the code that builds it and read back unchanged. Lists are
 * stored and returned as the same references, so changes a caller makes through a getter show up
 * in this bean.
 */
package com.dalrotec.ofertas.bean;

import com.dalrotec.ofertas.storage.Oferta;

import java.util.List;

public class OfferBean {

    /**
     * Held as a long here, while ProductOfferListBean keeps its offerToApply as an int, so moving
     * a value from this bean into that one needs a narrowing cast.
     */
    private long offerToApply;
    private Oferta offerType;
    private String offerDescription;
    private double totalDiscount;
    private List<ProductOfferListBean> productOfferListBeanList;
    /**
     * Defaults to false until setMultisabor is called; nothing here sets it from the contents of
     * offerMultisaborBeanList.
     */
    private boolean isMultisabor = false;
    private List<OfferMultisaborBean> offerMultisaborBeanList;
    /**
     * Null until setProductos is called, because no list is created for it at construction.
     */
    private List<Producto> productos;
    private Producto giftProduct;

    public long getOfferToApply() {
        return offerToApply;
    }

    public void setOfferToApply(long offerToApply) {
        this.offerToApply = offerToApply;
    }

    public Oferta getOfferType() {
        return offerType;
    }

    public void setOfferType(Oferta offerType) {
        this.offerType = offerType;
    }

    public String getOfferDescription() {
        return offerDescription;
    }

    public void setOfferDescription(String offerDescription) {
        this.offerDescription = offerDescription;
    }

    public double getTotalDiscount() {
        return totalDiscount;
    }

    public void setTotalDiscount(double totalDiscount) {
        this.totalDiscount = totalDiscount;
    }

    public List<ProductOfferListBean> getProductOfferListBeanList() {
        return productOfferListBeanList;
    }

    public void setProductOfferListBeanList(List<ProductOfferListBean> productOfferListBeanList) {
        this.productOfferListBeanList = productOfferListBeanList;
    }

    public boolean isMultisabor() {
        return isMultisabor;
    }

    public void setMultisabor(boolean multisabor) {
        isMultisabor = multisabor;
    }

    public List<OfferMultisaborBean> getOfferMultisaborBeanList() {
        return offerMultisaborBeanList;
    }

    public void setOfferMultisaborBeanList(List<OfferMultisaborBean> offerMultisaborBeanList) {
        this.offerMultisaborBeanList = offerMultisaborBeanList;
    }

    public void setProductos(List<Producto> productos) {
        this.productos = productos;
    }

    public List<Producto> getProductos() {
        return productos;
    }

    public void setGiftProduct(Producto giftProduct) {
        this.giftProduct = giftProduct;
    }

    public Producto getGiftProduct() {
        return giftProduct;
    }
}
