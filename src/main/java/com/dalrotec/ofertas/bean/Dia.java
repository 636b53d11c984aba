/*
 * Carries one record of limits and counters through plain getters and setters: a daily sales limit
 * and its counter, a per-ticket product limit, frequency values, a status and a fraud id. The
 * class compares nothing, so a counter above its limit is stored as given and any enforcement
 * lives with the callers. toString flattens every field into one space-separated line for logging.
 */
package com.dalrotec.ofertas.bean;

public class Dia {
    private int dia_id;
    private int limite_ventas_diario;
    private int limite_prod_x_ticket;
    /**
     * Both frequency fields are free-form Strings with no format check.
     */
    private String frecuencia;
    private String ultima_frecuencia;
    private int ventas_x_frecuencia;
    /**
     * Stored separately from limite_ventas_diario; nothing here increments it or checks it against
     * the limit, e.g. a counter of 12 with a limit of 10 is kept as is.
     */
    private int limite_ventas_diario_contador;
    private int prod_estatus;
    private String fraudeId;


    public int getDia_id() {
        return dia_id;
    }

    public void setDia_id(int dia_id) {
        this.dia_id = dia_id;
    }

    public int getLimite_ventas_diario() {
        return limite_ventas_diario;
    }

    public void setLimite_ventas_diario(int limite_ventas_diario) {
        this.limite_ventas_diario = limite_ventas_diario;
    }

    public int getLimite_ventas_diario_contador() {
        return limite_ventas_diario_contador;
    }

    public void setLimite_ventas_diario_contador(int limite_ventas_diario_contador) {
        this.limite_ventas_diario_contador = limite_ventas_diario_contador;
    }

    public int getLimite_prod_x_ticket() {
        return limite_prod_x_ticket;
    }

    public void setLimite_prod_x_ticket(int limite_prod_x_ticket) {
        this.limite_prod_x_ticket = limite_prod_x_ticket;
    }
    
    public String getFrecuencia() {
        return frecuencia;
    }

    public void setFrecuencia(String frecuencia) {
        this.frecuencia = frecuencia;
    }

    public String getUltima_frecuencia() {
        return ultima_frecuencia;
    }

    public void setUltima_frecuencia(String ultima_frecuencia) {
        this.ultima_frecuencia = ultima_frecuencia;
    }

    public int getVentas_x_frecuencia() {
        return ventas_x_frecuencia;
    }

    public void setVentas_x_frecuencia(int ventas_x_frecuencia) {
        this.ventas_x_frecuencia = ventas_x_frecuencia;
    }

    public int getProd_estatus() {
        return prod_estatus;
    }

    public void setProd_estatus(int prod_estatus) {
        this.prod_estatus = prod_estatus;
    }

    public String getFraudeId() {
        return fraudeId;
    }

    public void setFraudeId(String fraudeId) {
        this.fraudeId = fraudeId;
    }

    @Override
    public String toString() {
        // Prints each field name followed by its value, separated by single spaces, e.g. dia_id 3
        // limite_ventas_diario 10 and so on; unset String fields appear as the text null and ints
        // as 0.
        return  "dia_id " + dia_id +
                " limite_ventas_diario " + limite_ventas_diario +
                " limite_ventas_diario_contador " + limite_ventas_diario_contador +
                " limite_prod_x_ticket " + limite_prod_x_ticket +
                " frecuencia " + frecuencia +
                " ultima_frecuencia " + ultima_frecuencia +
                " ventas_x_frecuencia " + ventas_x_frecuencia +
                " prod_estatus " + prod_estatus +
                " fraudeId " + fraudeId;
    }
}
