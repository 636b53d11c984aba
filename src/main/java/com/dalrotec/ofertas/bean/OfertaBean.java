/*
 * Holds an offer id with its count and refund, all as Strings, each set one by one; numeric
 * meaning is left to callers, since numOfertas is text here while DetalleVentaBean keeps it as an
 * int.
 */
package com.dalrotec.ofertas.bean;

public class OfertaBean {
    private String id;
    private String numOfertas;
    private String reembolso;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumOfertas() {
        return numOfertas;
    }

    public void setNumOfertas(String numOfertas) {
        this.numOfertas = numOfertas;
    }

    public String getReembolso() {
        return reembolso;
    }

    public void setReembolso(String reembolso) {
        this.reembolso = reembolso;
    }
}
