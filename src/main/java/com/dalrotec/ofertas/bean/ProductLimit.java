package com.dalrotec.ofertas.bean;

import java.util.List;

/**
 * Los límites de venta de un producto en una oferta: sus días (limitesPromociones) y el de hoy.
 */
public class ProductLimit {

    private String prod_id;

    private List<Dia> dias;

    private Dia currentDay;

    public String getProd_id() {
        return prod_id;
    }

    public void setProd_id(String prod_id) {
        this.prod_id = prod_id;
    }

    public List<Dia> getDias() {
        return dias;
    }

    public void setDias(List<Dia> dias) {
        this.dias = dias;
    }

    public Dia getCurrentDay() {
        return currentDay;
    }

    public void setCurrentDay(Dia currentDay) {
        this.currentDay = currentDay;
    }
}
