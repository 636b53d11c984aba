/*
 * Groups a Producto with its Oferta, a list of ProductoAsociado records, the applyMulti flag, a
 * sobrantes count and an offer description. It is a passive holder: nothing is validated or
 * derived, the list is kept as the reference passed in, and fields that are not set stay null,
 * false or 0.
 */
package com.dalrotec.ofertas.bean;

import com.dalrotec.ofertas.storage.Oferta;
import com.dalrotec.ofertas.storage.ProductoAsociado;

import java.util.List;

public class ProductoVentas {

    private Producto producto;
    private Oferta oferta;
    private List<ProductoAsociado> productoAsociadoList;
    private boolean applyMulti;
    /**
     * A long, matching Producto's sobrantes rather than the int used in ProductOfferListBean.
     */
    private long numeroSobrantes;
    private String offerDescription;

    public Producto getProducto() {
        return producto;
    }

    public void setProducto(Producto producto) {
        this.producto = producto;
    }

    public Oferta getOferta() {
        return oferta;
    }

    public void setOferta(Oferta oferta) {
        this.oferta = oferta;
    }

    public void setProductoAsociadoList(List<ProductoAsociado> productoAsociadoList) {
        this.productoAsociadoList = productoAsociadoList;
    }

    public List<ProductoAsociado> getProductoAsociadoList() {
        return productoAsociadoList;
    }

    public boolean isApplyMulti() {
        return applyMulti;
    }

    public void setApplyMulti(boolean applyMulti) {
        this.applyMulti = applyMulti;
    }

    public void setNumeroSobrantes(long numeroSobrantes) {
        this.numeroSobrantes = numeroSobrantes;
    }

    public long getNumeroSobrantes() {
        return numeroSobrantes;
    }

    public void setOfferDescription(String offerDescription) {
        this.offerDescription = offerDescription;
    }

    public String getOfferDescription() {
        return offerDescription;
    }
}
