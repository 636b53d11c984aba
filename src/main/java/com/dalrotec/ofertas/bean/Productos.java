/*
 * Wraps a list of maps from String keys to ProductoAsociado records. The constructor starts it as
 * an empty LinkedList, and setProductos can replace it with any list, including null.
 */
package com.dalrotec.ofertas.bean;

import com.dalrotec.ofertas.storage.ProductoAsociado;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Productos {

    private List<Map<String, ProductoAsociado>> productos;

    public Productos() {
        productos = new LinkedList<>();
    }

    public void setProductos(List<Map<String, ProductoAsociado>> productos) {
        this.productos = productos;
    }

    public List<Map<String, ProductoAsociado>> getProductos() {
        return productos;
    }
}
