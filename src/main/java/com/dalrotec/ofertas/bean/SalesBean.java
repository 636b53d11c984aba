/*
 * Groups the lists and totals of one sale result with no logic of its own. The setters keep the
 * exact list references they are given, so later changes a caller makes to those lists show
 * through the getters.
 */
package com.dalrotec.ofertas.bean;

import java.util.List;

public class SalesBean {
    private List<OfertaBean> oferta;
    private List<ProductoVentas> productoVentasList;
    private List<PromotionBean> promotionBeanList;
    private double totalDicount;
    /**
     * An int count kept apart from the lists; nothing here keeps it in step with their sizes.
     */
    private int totalOfferToApply;

    public void setTotalOfferToApply(int totalOfferToApply) {
        this.totalOfferToApply = totalOfferToApply;
    }

    public int getTotalOfferToApply() {
        return totalOfferToApply;
    }

    public void setTotalDicount(double totalDicount) {
        this.totalDicount = totalDicount;
    }

    public double getTotalDicount() {
        return totalDicount;
    }

    public void setPromotionBeanList(List<PromotionBean> promotionBeanList) {
        this.promotionBeanList = promotionBeanList;
    }

    public List<PromotionBean> getPromotionBeanList() {
        return promotionBeanList;
    }

    public List<ProductoVentas> getProductoVentasList() {
        return productoVentasList;
    }

    public void setProductoVentasList(List<ProductoVentas> productoVentasList) {
        this.productoVentasList = productoVentasList;
    }

    public void setOferta(List<OfertaBean> oferta) {
        this.oferta = oferta;
    }

    public List<OfertaBean> getOferta() {
        return oferta;
    }
}
