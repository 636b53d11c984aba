/*
 * Data holder for one sale record: totals, payment details, the line items, a timestamp and flags,
 * with a getter and setter per field and no other logic. The fields have package access rather
 * than private, so other classes in this package can read or write them directly without the
 * accessors. The no-argument constructor leaves every field at its Java default: null references,
 * zero numbers and false flags.
 */
package com.dalrotec.ofertas.bean;

import java.util.Date;
import java.util.List;

public class SalidasVenta {

    String id, idCajero;
    /**
     * Money values are doubles, so sums of them carry floating-point rounding; nothing here
     * relates total, pago and cambio to one another.
     */
    double total, pago, cambio, ganancia, comision;
    int tipoPago, contador;
    /**
     * java.util.Date is mutable and the setter stores the reference it receives, so the caller and
     * this record share one object.
     */
    Date fechaHora;
    List<DetalleVentaBean> detalles;
    int numIntentos;

    boolean uploaded;
    boolean tieneOfertas;

    int generoEdad_id;

    String idShopper, idMecanicaLealtad;
    long idTransaccion;
    /**
     * Because the field name starts with "is", its accessors are isVentaGanador() and
     * setVentaGanador(), the same shape used for isNewList below.
     */
    boolean isVentaGanador, noTeHagasGuey;

    List<OfferBean>  offerBeanList;

    List<ProductoVentas>  listToPrint;

    /**
     * The explicit false equals the default value, so a new record starts with isNewList false
     * either way.
     */
    boolean isNewList  = false;

    public SalidasVenta() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdCajero() {
        return idCajero;
    }

    public void setIdCajero(String idCajero) {
        this.idCajero = idCajero;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public int getTipoPago() {
        return tipoPago;
    }

    public void setTipoPago(int tipoPago) {
        this.tipoPago = tipoPago;
    }

    public Date getFechaHora() {
        return fechaHora;
    }

    public void setFechaHora(Date fechaHora) {
        this.fechaHora = fechaHora;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public double getCambio() {
        return cambio;
    }

    public void setCambio(double cambio) {
        this.cambio = cambio;
    }

    public double getPago() {
        return pago;
    }

    public void setPago(double pago) {
        this.pago = pago;
    }

    public double getGanancia() {
        return ganancia;
    }

    public void setGanancia(double ganancia) {
        this.ganancia = ganancia;
    }

    public double getComision() {
        return comision;
    }

    public void setComision(double comision) {
        this.comision = comision;
    }

    public List<DetalleVentaBean> getDetalles() {
        return detalles;
    }

    public void setDetalles(List<DetalleVentaBean> detalles) {
        this.detalles = detalles;
    }

    public int getNumIntentos() {
        return numIntentos;
    }

    public void setNumIntentos(int numIntentos) {
        this.numIntentos = numIntentos;
    }

    public boolean isTieneOfertas() {
        return tieneOfertas;
    }

    public void setTieneOfertas(boolean tieneOfertas) {
        this.tieneOfertas = tieneOfertas;
    }

    public int getGeneroEdad_id() {
        return generoEdad_id;
    }

    public void setGeneroEdad_id(int generoEdad_id) {
        this.generoEdad_id = generoEdad_id;
    }

    public long getIdTransaccion() {
        return idTransaccion;
    }

    public void setIdTransaccion(long idTransaccion) {
        this.idTransaccion = idTransaccion;
    }

    public String getIdShopper() {
        return idShopper;
    }

    public void setIdShopper(String idShopper) {
        this.idShopper = idShopper;
    }

    public String getIdMecanicaLealtad() {
        return idMecanicaLealtad;
    }

    public void setIdMecanicaLealtad(String idMecanicaLealtad) {
        this.idMecanicaLealtad = idMecanicaLealtad;
    }

    public int getContador() {
        return contador;
    }

    public void setContador(int contador) {
        this.contador = contador;
    }

    public boolean isVentaGanador() {
        return isVentaGanador;
    }

    public void setVentaGanador(boolean ventaGanador) {
        isVentaGanador = ventaGanador;
    }

    public boolean isNoTeHagasGuey() {
        return noTeHagasGuey;
    }

    public void setNoTeHagasGuey(boolean noTeHagasGuey) {
        this.noTeHagasGuey = noTeHagasGuey;
    }

    public List<OfferBean> getOfferBeanList() {
        return offerBeanList;
    }

    public void setOfferBeanList(List<OfferBean> offerBeanList) {
        this.offerBeanList = offerBeanList;
    }

    public List<ProductoVentas> getListToPrint() {
        return listToPrint;
    }

    public void setListToPrint(List<ProductoVentas> listToPrint) {
        this.listToPrint = listToPrint;
    }

    public boolean isNewList() {
        return isNewList;
    }

    public void setNewList(boolean newList) {
        isNewList = newList;
    }

    public double getTotalLealtad() {
        return totalLealtad;
    }

    public void setTotalLealtad(double totalLealtad) {
        this.totalLealtad = totalLealtad;
    }

    /**
     * Declared after its accessors, which Java allows because field order inside a class does not
     * affect access; it starts at 0.0 like the other doubles.
     */
    private double totalLealtad;
}
