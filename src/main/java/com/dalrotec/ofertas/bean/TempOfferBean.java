/*
 * Holds one product, one offer and one associated product together in a mutable bean. The nested
 * TempOfferBeanList carries a list of such beans plus a completeness flag. Nothing here fills or
 * checks the fields.
 */
package com.dalrotec.ofertas.bean;

import com.dalrotec.ofertas.storage.Oferta;
import com.dalrotec.ofertas.storage.ProductoAsociado;

import java.util.List;

public class TempOfferBean {

    private Producto producto;
    private Oferta oferta;
    private ProductoAsociado productoAsociado;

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

    public ProductoAsociado getProductoAsociado() {
        return productoAsociado;
    }

    public void setProductoAsociado(ProductoAsociado productoAsociado) {
        this.productoAsociado = productoAsociado;
    }

    /**
     * Both fields start unset: the list is null until setTempOfferBeanList runs, and
     * isOfferComplete is false.
     */
    public static class TempOfferBeanList{

        private List<TempOfferBean> tempOfferBeanList;

        private boolean isOfferComplete;

        public List<TempOfferBean> getTempOfferBeanList() {
            return tempOfferBeanList;
        }

        public void setTempOfferBeanList(List<TempOfferBean> tempOfferBeanList) {
            this.tempOfferBeanList = tempOfferBeanList;
        }

        public boolean isOfferComplete() {
            return isOfferComplete;
        }

        /**
         * The parameter name drops the is prefix, but it writes the same field that
         * isOfferComplete reads.
         */
        public void setOfferComplete(boolean offerComplete) {
            isOfferComplete = offerComplete;
        }
    }
}
