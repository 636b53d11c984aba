/*
 * Plain data holder for one product tied to an offer: ids, quantities, prices, discount and refund
 * values. Its getters and setters store values as given and run no checks.
 */
package com.dalrotec.ofertas.storage;

public class ProductoAsociado {

    private long prodId;
	private long idOferta;
    private long odp;
    /**
     * Starts at 1, while every other numeric field here starts at 0, so a product whose quantity
     * is never set counts as one unit.
     */
    private long odpCantidad = 1;
	private long SKU;
	private long base;
	private double descuento;
	private long fabTicketId;
	private long forzar;
	private long nivel;
	private double precioSugerido;
	private double precioVenta;
	private double reembolso;
    /**
     * A separate field from prodId and idOferta; no setter derives one from another.
     */
    private long   id;
    /**
     * Held as an int, while the other ids are long.
     */
    private int tipoOferta;

	public long getOdp() {
		return odp;
	}

	public void setOdp(long odp) {
		this.odp = odp;
	}

	public long getSKU() {
		return SKU;
	}

	public void setSKU(long sKU) {
		SKU = sKU;
	}

	public long getBase() {
		return base;
	}

	/**
	 * base de la oferta; puede ser cero
	 */
	public void setBase(long base) {
		this.base = base;
	}

	public double getDescuento() {
		return descuento;
	}

	/**
	 * descuento a dar. Puede ser cero
	 */
	public void setDescuento(double descuento) {
		this.descuento = descuento;
	}

	public long getFabTicketId() {
		return fabTicketId;
	}

	public void setFabTicketId(long fabTicketId) {
		this.fabTicketId = fabTicketId;
	}

	public long getForzar() {
		return forzar;
	}

	public void setForzar(long forzar) {
		this.forzar = forzar;
	}

	public long getNivel() {
		return nivel;
	}

	public void setNivel(long nivel) {
		this.nivel = nivel;
	}

	public double getPrecioSugerido() {
		return precioSugerido;
	}

	public void setPrecioSugerido(double precioSugerido) {
		this.precioSugerido = precioSugerido;
	}

	public double getPrecioVenta() {
		return precioVenta;
	}

	public void setPrecioVenta(double precioVenta) {
		this.precioVenta = precioVenta;
	}

	public double getReembolso() {
		return reembolso;
	}

	public void setReembolso(double reembolso) {
		this.reembolso = reembolso;
	}

	public long getProdId() {
		return prodId;
	}

	/**
	 * Id del producto
	 */
	public void setProdId(long prodId) {
		this.prodId = prodId;
	}

	public long getIdOferta() {
		return idOferta;
	}

	/**
	 * Id de la oferta
	 */
	public void setIdOferta(long idOferta) {
		this.idOferta = idOferta;
	}

	public long getOdpCantidad() {
		return odpCantidad;
	}

	/**
	 * Cantidad a ofertar del producto
	 */
	public void setOdpCantidad(long odpCantidad) {
		// No range check: zero or negative quantities are stored as given and replace the default
		// of 1.
		this.odpCantidad = odpCantidad;
	}

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setTipoOferta(int tipoOferta) {
        this.tipoOferta = tipoOferta;
    }

    public int getTipoOferta() {
        return tipoOferta;
    }
}
