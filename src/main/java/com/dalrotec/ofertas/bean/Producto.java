/*
 * Holds one product's catalogue, stock, pricing and offer fields, and provides a static copier
 * that builds a new Producto from an existing one. Most members are plain getters and setters over
 * private fields. getProduct(product) delegates to getProduct(product, false, 0), which copies the
 * fields one by one, always clears hasOffer in the copy, and can replace the stock count with a
 * number the caller supplies. The copy starts from a fresh instance, so any field the copier does
 * not set keeps its Java default rather than the source's value.
 */
package com.dalrotec.ofertas.bean;

import com.dalrotec.ofertas.storage.ProductoAsociado;

public class Producto {
    private String id;
    private String idDistribuidorVM;
    private String idDistribuidorExterno;
    private String codigoBarras;
    private String nombre;
    private String descripcion;
    private int idSubcategoria;
    /**
     * The quantity fields are doubles, so they can hold fractional amounts.
     */
    private double cantidad;
    private int idFabricante;
    private int idUnidadDeMedida;
    /**
     * isAgranel and isMultiprod are independent booleans; their setters, setAgranel and
     * setMultiprod, drop the is prefix that the field names carry.
     */
    private boolean isAgranel;
    private boolean isMultiprod;
    /**
     * This is the only field that getProduct can replace: when isOnePc is true, the copy gets
     * numProd instead of this value.
     */
    private double numProdExistencia;
    private double cantidadProd;
    /**
     * precioVenta, precioCompra and precioOferta are independent doubles. No setter here derives
     * one from another, and aplicarPrecioOferta is only a flag stored alongside precioOferta.
     */
    private double precioVenta;
    private double precioCompra;
    private double precioOferta;
    private boolean forzarPrecio;
    private boolean aplicarPrecioOferta;
    private double newSalePrice;
    private boolean favorito;
    private double existenciaMinima;
    private double existenciaOptima;
    /**
     * aplicarDescuento and descuento are not carried over by getProduct, so a copy has false and
     * 0.0 for them.
     */
    private boolean aplicarDescuento;
    private double descuento;
    private String path;
    private String pathSmallBitmap;
    private int rotacion;
    /**
     * A long here, while ProductOfferListBean keeps its sobrantes as an int.
     */
    private long sobrantes;
    /**
     * Not copied by getProduct, so a copy has a null productoAsociado until setProductoAsociado is
     * called on it.
     */
    private ProductoAsociado productoAsociado;
    private int numOffer;
    private int fraudeId;
    /**
     * Read through both hasOffer() and isHasOffer(), which return this same field. getProduct
     * always sets it to false in the copy.
     */
    private boolean hasOffer;

    public double getCantidad() {
        return cantidad;
    }

    public void setCantidad(double cantidad) {
        this.cantidad = cantidad;
    }

    public String getCodigoBarras() {
        return codigoBarras;
    }

    public void setCodigoBarras(String codigoBarras) {
        this.codigoBarras = codigoBarras;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public double getExistenciaMinima() {
        return existenciaMinima;
    }

    public void setExistenciaMinima(double existenciaMinima) {
        this.existenciaMinima = existenciaMinima;
    }

    public double getExistenciaOptima() {
        return existenciaOptima;
    }

    public void setExistenciaOptima(double existenciaOptima) {
        this.existenciaOptima = existenciaOptima;
    }

    public boolean isFavorito() {
        return favorito;
    }

    public void setFavorito(boolean favorito) {
        this.favorito = favorito;
    }

    public boolean isForzarPrecio() {
        return forzarPrecio;
    }

    public void setForzarPrecio(boolean forzarPrecio) {
        this.forzarPrecio = forzarPrecio;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdDistribuidorExterno() {
        return idDistribuidorExterno;
    }

    public void setIdDistribuidorExterno(String idDistribuidorExterno) {
        this.idDistribuidorExterno = idDistribuidorExterno;
    }

    public String getIdDistribuidorVM() {
        return idDistribuidorVM;
    }

    public void setIdDistribuidorVM(String idDistribuidorVM) {
        this.idDistribuidorVM = idDistribuidorVM;
    }

    public int getIdFabricante() {
        return idFabricante;
    }

    public void setIdFabricante(int idFabricante) {
        this.idFabricante = idFabricante;
    }

    public int getIdSubcategoria() {
        return idSubcategoria;
    }

    public void setIdSubcategoria(int idSubcategoria) {
        this.idSubcategoria = idSubcategoria;
    }

    public int getIdUnidadDeMedida() {
        return idUnidadDeMedida;
    }

    public void setIdUnidadDeMedida(int idUnidadDeMedida) {
        this.idUnidadDeMedida = idUnidadDeMedida;
    }

    public boolean isAgranel() {
        return isAgranel;
    }

    public void setAgranel(boolean agranel) {
        isAgranel = agranel;
    }

    public boolean isMultiprod() {
        return isMultiprod;
    }

    public void setMultiprod(boolean multiprod) {
        isMultiprod = multiprod;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public double getNumProdExistencia() {
        return numProdExistencia;
    }

    public void setNumProdExistencia(double numProdExistencia) {
        this.numProdExistencia = numProdExistencia;
    }

    public double getCantidadProd() {
        return cantidadProd;
    }

    public void setCantidadProd(double cantidadProd) {
        this.cantidadProd = cantidadProd;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPathSmallBitmap() {
        return pathSmallBitmap;
    }

    public void setPathSmallBitmap(String pathSmallBitmap) {
        this.pathSmallBitmap = pathSmallBitmap;
    }

    public double getPrecioCompra() {
        return precioCompra;
    }

    public void setPrecioCompra(double precioCompra) {
        this.precioCompra = precioCompra;
    }

    public double getPrecioVenta() {
        return precioVenta;
    }

    public void setPrecioVenta(double precioVenta) {
        this.precioVenta = precioVenta;
    }

    public int getRotacion() {
        return rotacion;
    }

    public void setRotacion(int rotacion) {
        this.rotacion = rotacion;
    }

    public void setNewSalePrice(double newSalePrice) {
        this.newSalePrice = newSalePrice;
    }

    public double getNewSalePrice() {
        return newSalePrice;
    }

    public void setDescuento(double descuento) {
        this.descuento = descuento;
    }

    public double getDescuento() {
        return descuento;
    }

    public void setAplicarDescuento(boolean aplicarDescuento) {
        this.aplicarDescuento = aplicarDescuento;
    }

    public boolean isAplicarDescuento() {
        return aplicarDescuento;
    }

    public void setHasOffer(boolean hasOffer) {
        this.hasOffer = hasOffer;
    }

    public boolean hasOffer() {
        return hasOffer;
    }

    public void setSobrantes(long sobrantes) {
        this.sobrantes = sobrantes;
    }

    public long getSobrantes() {
        return sobrantes;
    }

    /**
     * Copies without the stock override, so numProdExistencia is taken from the source unchanged.
     */
    public static Producto getProduct(Producto product) {
        return getProduct(product, false, 0);
    }

    public void setProductoAsociado(ProductoAsociado productoAsociado) {
        this.productoAsociado = productoAsociado;
    }

    public ProductoAsociado getProductoAsociado() {
        return productoAsociado;
    }

    public void setNumOffer(int numOffer) {
        this.numOffer = numOffer;
    }

    public int getNumOffer() {
        return numOffer;
    }

    public void setFraudeId(int fraudeId) {
        this.fraudeId = fraudeId;
    }

    public int getFraudeId() {
        return fraudeId;
    }

    /**
     * Returns the same field as hasOffer().
     */
    public boolean isHasOffer() {
        return hasOffer;
    }

    public double getPrecioOferta() {
        return precioOferta;
    }

    public void setPrecioOferta(double precioOferta) {
        this.precioOferta = precioOferta;
    }

    public boolean aplicarPrecioOferta() {
        return aplicarPrecioOferta;
    }

    public void setAplicarPrecioOferta(boolean aplicarPrecioOferta) {
        this.aplicarPrecioOferta = aplicarPrecioOferta;
    }

    /**
     * Builds a new Producto and copies the source's fields one by one; a null product throws
     * NullPointerException at the first read. With isOnePc true, numProdExistencia becomes numProd
     * widened to a double: copying a product with 12.0 in stock using (true, 1) gives a copy with
     * 1.0, while the source keeps 12.0. With isOnePc false, numProd is ignored.
     */
    public static Producto getProduct(Producto product, boolean isOnePc, long numProd) {
        Producto newProduct = new Producto();
        newProduct.setCantidad(product.getCantidad());
        newProduct.setCodigoBarras(product.getCodigoBarras());
        newProduct.setDescripcion(product.getDescripcion());
        newProduct.setExistenciaMinima(product.getExistenciaMinima());
        newProduct.setExistenciaOptima(product.getExistenciaOptima());
        newProduct.setFavorito(product.isFavorito());
        newProduct.setForzarPrecio(product.isForzarPrecio());
        newProduct.setId(product.getId());
        newProduct.setIdDistribuidorExterno(product.getIdDistribuidorExterno());
        newProduct.setIdDistribuidorVM(product.getIdDistribuidorVM());
        newProduct.setIdFabricante(product.getIdFabricante());
        newProduct.setIdSubcategoria(product.getIdSubcategoria());
        newProduct.setIdUnidadDeMedida(product.getIdUnidadDeMedida());
        // Reads the private fields directly, which Java allows because the source is the same
        // class; isAgranel() and isMultiprod() would return the same values.
        newProduct.setAgranel(product.isAgranel);
        newProduct.setMultiprod(product.isMultiprod);
        newProduct.setNombre(product.getNombre());
        newProduct.setNumProdExistencia(isOnePc ? numProd : product.getNumProdExistencia());
        newProduct.setCantidadProd(product.getCantidadProd());
        newProduct.setPath(product.getPath());
        newProduct.setPathSmallBitmap(product.getPathSmallBitmap());
        newProduct.setPrecioCompra(product.getPrecioCompra());
        newProduct.setPrecioVenta(product.getPrecioVenta());
        newProduct.setRotacion(product.getRotacion());
        newProduct.setNewSalePrice(product.getNewSalePrice());
        // The copy never inherits the offer flag, whatever the source had, so a caller must set it
        // again if the copy is meant to carry an offer.
        newProduct.setHasOffer(false);
        // sobrantes and numOffer are copied as they are, unlike hasOffer, so a copy keeps the
        // source's values for them while hasOffer reads false.
        newProduct.setSobrantes(product.getSobrantes());
        newProduct.setNumOffer(product.getNumOffer());
        newProduct.setFraudeId(product.getFraudeId());
        newProduct.setPrecioOferta(product.getPrecioOferta());
        newProduct.setAplicarPrecioOferta(product.aplicarPrecioOferta());
        // Every field copied here is a primitive or a String, so later changes to the source's
        // fields do not reach the copy.
        return newProduct;
    }
}
