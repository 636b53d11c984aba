/*
 * Pairs a list of extra products with a list of product sales records so the two travel together;
 * the setters store the given list references, so the getters return those same lists, or null
 * before any set.
 */
package com.dalrotec.ofertas.bean;

import java.util.List;

public class ExtraProductBean {

    private List<Producto> extraProducts;

    private List<ProductoVentas> productoVentasList;

    public List<Producto> getExtraProducts() {
        return extraProducts;
    }

    public void setExtraProducts(List<Producto> extraProducts) {
        this.extraProducts = extraProducts;
    }

    public List<ProductoVentas> getProductoVentasList() {
        return productoVentasList;
    }

    public void setProductoVentasList(List<ProductoVentas> productoVentasList) {
        this.productoVentasList = productoVentasList;
    }

}
