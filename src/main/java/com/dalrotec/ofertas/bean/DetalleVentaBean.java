/*
 * Holds one line of a sale as plain mutable state: product identity and quantities, prices and
 * totals, offer, refund, commission and loyalty amounts, and ids that link the line to other
 * records. Each field is read and written only through its own getter and setter pair, with no
 * computation, validation or cross-field checks, so a total is whatever a caller stored and is
 * never recomputed from price and quantity. Numeric fields start at 0 and references at null until
 * set. The fields without a modifier can also be assigned directly by other classes in the same
 * package.
 */
package com.dalrotec.ofertas.bean;

public class DetalleVentaBean {
    /**
     * Fields with no access modifier, like this one through cantidad, are package-private, so code
     * in this package can assign them without going through the setters; the private fields
     * further down are reachable only through their accessors.
     */
    String id;
    String idVenta;
    String upc;
    int unidadMedidaProducto;
    double cantidadProducto;
    /**
     * The accessors are isAgranelProducto and setAgranelProducto, so bean-property tools see a
     * property named agranelProducto, while field-based serializers such as Gson would use
     * isAgranelProducto as the key.
     */
    boolean isAgranelProducto;
    String nombre;
    String descripcion;
    /**
     * None of the money fields relate to each other inside this class: setting precioVenta or
     * cantidad leaves total, subtotal and gananciaNeta exactly as they were.
     */
    double precioVenta;
    double total;
    double precioCompra;
    double gananciaNeta;

    double subtotal;
    double descuento;
    double comision;

    String cadenaOferta;
    String idOferta;
    /**
     * This is a double, whereas cantidadSobrantes is an int; moving a value from here to there
     * needs an explicit cast in Java, which drops the fraction, e.g. 2.75 becomes 2.
     */
    double cantidad;

    String idSalidaGranel;

    double reembolsoTotal;

    double totalComisionTarjeta;

    String tipoOferta;

    /**
     * This is an int here, while OfertaBean keeps numOfertas as a String, so copying between the
     * two needs parsing or formatting.
     */
    int numOfertas;

    /**
     * Private, unlike most earlier fields, so from outside the class only setCantidadSobrantes
     * changes it.
     */
    private int cantidadSobrantes;

    String nivel;

    String idProd;

    /**
     * Holds the very reference passed to setProducto, and the getter returns that same object, so
     * changes made through it are visible to every holder.
     */
    private Producto producto;

    private String fraudeId;
    private String idPaquete;
    private String detalleVentaProdId;
    private String detalleVentaExistencia;
    private String detalleVentaRotacion;

    /**
     * Package-private and defaulting to 0; nothing here tells an unset value apart from an
     * explicit zero.
     */
    int numeroReembolso;

    private int offerNumber;

    /**
     * Explicitly false, the same value a boolean field gets by default; the
     * isMultisabor/setMultisabor pair gives the bean property multisabor.
     */
    private boolean isMultisabor = false;
    private double totalLealtad;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdVenta() {
        return idVenta;
    }

    public void setIdVenta(String idVenta) {
        this.idVenta = idVenta;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    public void setUnidadMedidaProducto(int unidadMedidaProducto) {
        this.unidadMedidaProducto = unidadMedidaProducto;
    }

    public int getUnidadMedidaProducto() {
        return unidadMedidaProducto;
    }

    public double getCantidadProducto() {
        return cantidadProducto;
    }

    public void setCantidadProducto(double cantidadProducto) {
        this.cantidadProducto = cantidadProducto;
    }

    public boolean isAgranelProducto() {
        return isAgranelProducto;
    }

    public void setAgranelProducto(boolean agranelProducto) {
        isAgranelProducto = agranelProducto;
    }

    public double getCantidad() {
        return cantidad;
    }

    public void setCantidad(double cantidad) {
        this.cantidad = cantidad;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public double getPrecioVenta() {
        return precioVenta;
    }

    public void setPrecioVenta(double precioVenta) {
        this.precioVenta = precioVenta;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getPrecioCompra() {
        return precioCompra;
    }

    public void setPrecioCompra(double precioCompra) {
        this.precioCompra = precioCompra;
    }

    public double getGananciaNeta() {
        return gananciaNeta;
    }

    public void setGananciaNeta(double gananciaNeta) {
        this.gananciaNeta = gananciaNeta;
    }

    public String getIdOferta() {
        return idOferta;
    }

    public void setIdOferta(String idOferta) {
        this.idOferta = idOferta;
    }

    public double getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(double subtotal) {
        this.subtotal = subtotal;
    }

    public double getDescuento() {
        return descuento;
    }

    public void setDescuento(double descuento) {
        this.descuento = descuento;
    }

    public double getComision() {
        return comision;
    }

    public void setComision(double comision) {
        this.comision = comision;
    }

    public String getCadenaOferta() {
        return cadenaOferta;
    }

    public void setCadenaOferta(String cadenaOferta) {
        this.cadenaOferta = cadenaOferta;
    }

    public double getTotalComisionTarjeta() {
        return totalComisionTarjeta;
    }

    public void setTotalComisionTarjeta(double totalComisionTarjeta) {
        this.totalComisionTarjeta = totalComisionTarjeta;
    }

    public String getIdSalidaGranel() {
        return idSalidaGranel;
    }

    public void setIdSalidaGranel(String idSalidaGranel) {
        this.idSalidaGranel = idSalidaGranel;
    }

    public int getNumOfertas() {
        return numOfertas;
    }

    public void setNumOfertas(int numOfertas) {
        this.numOfertas = numOfertas;
    }

    public String getIdProd() {
        return idProd;
    }

    public void setIdProd(String idProd) {
        this.idProd = idProd;
    }

    public String getNivel() {
        return nivel;
    }

    public void setNivel(String nivel) {
        this.nivel = nivel;
    }

    public String getTipoOferta() {
        return tipoOferta;
    }

    public void setTipoOferta(String tipoOferta) {
        this.tipoOferta = tipoOferta;
    }

    public double getReembolsoTotal() {
        return reembolsoTotal;
    }

    public void setReembolsoTotal(double reembolsoTotal) {
        this.reembolsoTotal = reembolsoTotal;
    }

    public int getNumeroReembolso() {
        return numeroReembolso;
    }

    public void setNumeroReembolso(int numeroReembolso) {
        this.numeroReembolso = numeroReembolso;
    }

    public int getCantidadSobrantes() {
        return cantidadSobrantes;
    }

    public void setCantidadSobrantes(int cantidadSobrantes) {
        this.cantidadSobrantes = cantidadSobrantes;
    }

    public Producto getProducto() {
        return producto;
    }

    public void setProducto(Producto producto) {
        this.producto = producto;
    }

    public String getFraudeId() {
        return fraudeId;
    }

    public void setFraudeId(String fraudeId) {
        this.fraudeId = fraudeId;
    }

    public String getIdPaquete() {
        return idPaquete;
    }

    public void setIdPaquete(String idPaquete) {
        this.idPaquete = idPaquete;
    }

    public String getDetalleVentaProdId() {
        return detalleVentaProdId;
    }

    /**
     * The parameter name differs from the field, but the value is stored unchanged in
     * detalleVentaProdId.
     */
    public void setDetalleVentaProdId(String dvpId) {
        this.detalleVentaProdId = dvpId;
    }

    public String getDetalleVentaExistencia() {
        return detalleVentaExistencia;
    }

    public void setDetalleVentaExistencia(String detalleVentaExistencia) {
        this.detalleVentaExistencia = detalleVentaExistencia;
    }

    public String getDetalleVentaRotacion() {
        return detalleVentaRotacion;
    }

    public void setDetalleVentaRotacion(String detalleVentaRotacion) {
        this.detalleVentaRotacion = detalleVentaRotacion;
    }

    public int getOfferNumber() {
        return offerNumber;
    }

    public void setOfferNumber(int offerNumber) {
        this.offerNumber = offerNumber;
    }

    public boolean isMultisabor() {
        return isMultisabor;
    }

    public void setMultisabor(boolean multisabor) {
        isMultisabor = multisabor;
    }

    public double getTotalLealtad() {
        return totalLealtad;
    }

    public void setTotalLealtad(double totalLealtad) {
        this.totalLealtad = totalLealtad;
    }
}
