/*
 * Plain data holder with no behaviour: each field is written and read only through its own setter
 * and getter, and nothing here checks, converts or derives a value.
 */
package com.dalrotec.ofertas.bean;

public class PromotionBean {
    private long ofertasAsignadas;
    private long ofertasDisponibles;
    private long st;
    /**
     * Two separate string ids declared on one line; the class keeps them independent and never
     * relates one to the other.
     */
    private String id, idPromotion;

    private int offerNumber;

    private String offerDescription;
    /**
     * Being a double, the amount carries binary floating-point rounding, and no scale or rounding
     * is applied here.
     */
    private double totalDiscount;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public int getOfferNumber() {
        return offerNumber;
    }

    public void setOfferNumber(int offerNumber) {
        this.offerNumber = offerNumber;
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

    public void setOfertasAsignadas(long ofertasAsignadas) {
        this.ofertasAsignadas = ofertasAsignadas;
    }

    public long getOfertasAsignadas() {
        return ofertasAsignadas;
    }

    public long getOfertasDisponibles() {
        return ofertasDisponibles;
    }

    public void setOfertasDisponibles(long ofertasDisponibles) {
        this.ofertasDisponibles = ofertasDisponibles;
    }

    public long getSt() {
        return st;
    }

    public void setSt(long st) {
        this.st = st;
    }

    public String getIdPromotion() {
        return idPromotion;
    }

    public void setIdPromotion(String idPromotion) {
        this.idPromotion = idPromotion;
    }
}
