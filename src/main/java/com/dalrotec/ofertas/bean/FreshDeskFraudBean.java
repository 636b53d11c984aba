/*
 * Groups the text fields of one fraud block event as Strings with getters and setters: store,
 * offer, block and product ids with their descriptions, plus a date. Only the default constructor
 * exists, so every field is null until set, and nothing checks the ids or the date format.
 */
package com.dalrotec.ofertas.bean;

public class FreshDeskFraudBean {

    private String idTienda;

    private String idOferta;

    private String descOferta;

    private String idBloqueo;

    private String descBloqueo;

    private String idProd;

    private String descProd;

    /**
     * Kept as a String with no parsing, so the value is whatever text the caller formatted.
     */
    private String fecha;

    public String getIdTienda() {
        return idTienda;
    }

    public void setIdTienda(String idTienda) {
        this.idTienda = idTienda;
    }

    public String getIdOferta() {
        return idOferta;
    }

    public void setIdOferta(String idOferta) {
        this.idOferta = idOferta;
    }

    public String getDescOferta() {
        return descOferta;
    }

    public void setDescOferta(String descOferta) {
        this.descOferta = descOferta;
    }

    public String getIdBloqueo() {
        return idBloqueo;
    }

    public void setIdBloqueo(String idBloqueo) {
        this.idBloqueo = idBloqueo;
    }

    public String getDescBloqueo() {
        return descBloqueo;
    }

    public void setDescBloqueo(String descBloqueo) {
        this.descBloqueo = descBloqueo;
    }

    public String getIdProd() {
        return idProd;
    }

    public void setIdProd(String idProd) {
        this.idProd = idProd;
    }

    public String getDescProd() {
        return descProd;
    }

    public void setDescProd(String descProd) {
        this.descProd = descProd;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }
}
