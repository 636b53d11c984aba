/*
 * Mutable holder that ties a Producto to an offer id and its ProductoAsociado record, along with
 * the strings odp and level and three int counters. It has only getters and setters. Object fields
 * stay null and counters stay 0 until they are set, and referenced objects are stored as given
 * rather than copied.
 */
package com.dalrotec.ofertas.bean;

import com.dalrotec.ofertas.storage.ProductoAsociado;

public class OfferProductBean {

    /**
     * number and productNumber are separate fields, so setting one leaves the other unchanged.
     */
    private int number;
    private Producto product;
    /**
     * Held as a String, the same type ProductOfferListBean uses for its idOferta.
     */
    private String idOferta;
    private String odp;
    private String level;
    private ProductoAsociado productoOfertaDetallistaBean;
    private int numeroReembolso;
    private int productNumber;

    public Producto getProduct() {
        return product;
    }

    public void setProduct(Producto product) {
        this.product = product;
    }

    public String getIdOferta() {
        return idOferta;
    }

    public void setIdOferta(String idOferta) {
        this.idOferta = idOferta;
    }

    public String getOdp() {
        return odp;
    }

    public void setOdp(String odp) {
        this.odp = odp;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public ProductoAsociado getProductoOfertaDetallistaBean() {
        return productoOfertaDetallistaBean;
    }

    public void setProductoOfertaDetallistaBean(ProductoAsociado productoOfertaDetallistaBean) {
        this.productoOfertaDetallistaBean = productoOfertaDetallistaBean;
    }

    public int getNumeroReembolso() {
        return numeroReembolso;
    }

    public void setNumeroReembolso(int numeroReembolso) {
        this.numeroReembolso = numeroReembolso;
    }

    public int getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(int productNumber) {
        this.productNumber = productNumber;
    }
}
