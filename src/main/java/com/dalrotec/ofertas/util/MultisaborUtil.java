/*
 * Works out how many multi-flavour promotions a sale list earns and marks the list's products with
 * discounts, leftovers and offer prices. getOfferMultisabor gathers the list's level-1 products
 * for an offer, divides their pooled stock by the units one offer needs and caps the count. It
 * then either spreads those offers over the products or, for other-product-gift offers, also picks
 * a level-2 gift product and limits the offers by gift stock. It reads and fills
 * VentasUtilities.mapOffer, which records offers already handled. getOfferTypeFiveAndSix instead
 * turns the per-offer product groups built by OfferUtil into one entry per product.
 */
package com.dalrotec.ofertas.util;

import android.util.Log;

import com.dalrotec.ofertas.bean.OfferBean;
import com.dalrotec.ofertas.bean.OfferProductBean;
import com.dalrotec.ofertas.bean.ProductOfferListBean;
import com.dalrotec.ofertas.bean.Producto;
import com.dalrotec.ofertas.bean.ProductoVentas;
import com.dalrotec.ofertas.bean.PromocionesBean;
import com.dalrotec.ofertas.storage.Oferta;
import com.dalrotec.ofertas.storage.ProductoAsociado;
import com.dalrotec.ofertas.ventas.VentasUtilities;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MultisaborUtil {

    public static final String TAG = "Main";

    /**
     * Returns null when the offer id is already in mapOffer, when no eligible level-1 product is
     * in listaActual, when the capped count is 0, or when a gift offer finds no gift product or no
     * whole gift. Otherwise it returns an OfferBean whose refund is the offer count times
     * reembolso. Products of listaActual are changed through their setters along the way.
     */
    public static OfferBean getOfferMultisabor(ProductoVentas productoVentas, long ofertasPermitidas, List<ProductoVentas> listaActual) {

        Log.v(TAG, "getOfferMultisabor|maps contains key " + productoVentas.getOferta().getOferdId() + "? " + VentasUtilities.mapOffer.containsKey(String.valueOf(productoVentas.getOferta().getOferdId())) );

        OfferBean offerBean = null;

        // The key check runs before getOfferProductInSameList, which adds keys itself, so once an
        // offer id is recorded, later calls for it stop here with null.
        if(VentasUtilities.mapOffer.containsKey(String.valueOf(productoVentas.getOferta().getOferdId()))){
            return offerBean;
        } else {

            // Besides collecting products, this call records offer ids in mapOffer, even when no
            // offer ends up being built.
            List<Producto> productosInList = getOfferProductInSameList(productoVentas, listaActual);
            if(productosInList != null && productosInList.size() > 0){

                long totalProducts = 0;

                // Stock of every eligible product is pooled, so flavours mix freely: 2 units of
                // one flavour and 4 of another count as 6.
                for(int i = 0; i < productosInList.size(); i++){
                    totalProducts += productosInList.get(i).getNumProdExistencia();
                }
                Log.w(TAG, "totalProducts " + totalProducts);

                Log.w(TAG, "comprar " + getTotalOffer(productoVentas.getOferta()));
                Log.w(TAG, "regalar " + productoVentas.getOferta().getRegalar());

                // Only whole offers count. With comprar 2 on a same-product-gift offer, each offer
                // needs 3 units, so 7 pooled units give 2 offers. If the units per offer are 0,
                // this long division throws ArithmeticException.
                long offerToApply = totalProducts / getTotalOffer(productoVentas.getOferta());
                Log.w(TAG, "offerToApply preview " + offerToApply);

                // The count is capped by ofertasPermitidas: 2 offers with 1 allowed become 1, and
                // a cap of 0 or less leads to no offer below.
                Log.w(TAG, "ofertasPermitidas " + ofertasPermitidas);
                //Limitar la cantidad de ofertas a las ofertas permitidas
                if(offerToApply > ofertasPermitidas){
                    offerToApply = ofertasPermitidas;
                } else {
                    Log.e(TAG, "offerToApply " + offerToApply);
                }

                // Offers whose gift is another product take the second branch, which must also
                // find a gift item; every other type only spreads the offers over the pooled
                // products.
                if((int)productoVentas.getOferta().getTipoId() != OfferUtil.TIPO_OTRO_PRODUCTO_DE_REGALO){
                    if(offerToApply > 0){

                        // The units to consume are the offer count times the units per offer, for
                        // example 2 offers of 3 units give 6, and no product is excluded as a
                        // gift.
                        offerBean = new OfferBean();
                        //Aplicación de ofertas a las cantidades disponibles del producto.
                        List<Producto> productList = getOfferProductList(productoVentas, listaActual, productosInList, offerToApply * getTotalOffer(productoVentas.getOferta()), null, offerToApply);
                        //Descripción de la oferta.
                        offerBean.setOfferDescription(OfferUtil.getOfferDescription((int)productoVentas.getOferta().getTipoId()));
                        offerBean.setMultisabor(true);
                        //Cantidad de ofertas detectadas.
                        offerBean.setOfferToApply(offerToApply);
                        //Tipo de oferta.
                        offerBean.setOfferType(productoVentas.getOferta());
                        //Cantidad total de reembolsos para la oferta.
                        offerBean.setTotalDiscount(offerToApply * productoVentas.getOferta().getReembolso());
                        offerBean.setProductos(productList);
                    } else {
                        Log.e(TAG, "default offerToApply 0");
                    }
                } else {
                    //en la oferta 2 compras y se te regala.
                    //se tiene la cantidad de ofertas que se pueden aplicar offerToApply
                    if(offerToApply > 0){
                        //Elección de producto para regalo.
                        Producto giftProductType2 = getGiftProduct(listaActual,productoVentas.getProductoAsociadoList());
                        // Without a level-2 product in listaActual, no OfferBean is created and
                        // the method returns null.
                        if(giftProductType2 != null) {
                            // The gift's associated entry is tagged with this offer's type id.
                            if (giftProductType2.getProductoAsociado() != null)
                                giftProductType2.getProductoAsociado().setTipoOferta((int) productoVentas.getOferta().getTipoId());
                            // giftNumber is how many whole gifts the gift product's stock covers:
                            // stock 5 with regalar 2 gives 2.
                            offerBean = new OfferBean();
                            //Número de ofertas tipo 2 que se pueden aplicar para el detallista.
                            long giftNumber = ((long) giftProductType2.getNumProdExistencia() / (productoVentas.getOferta().getRegalar()));
                            Log.e(TAG, "giftNumber type2" + giftNumber);
                            // The first two branches keep offerToApply; only the last one lowers
                            // it.
                            if (giftNumber > offerToApply) {
                                Log.e(TAG, "MultisaborUtil.getTotalOffer(productoVentas.getOferta()) type2" + MultisaborUtil.getTotalOffer(productoVentas.getOferta()));
                                // The gift units do not reach the bought products, because
                                // getProductList recomputes its unit count from comprar and the
                                // offer count it receives.
                                long totalProductsWithGift = (MultisaborUtil.getTotalOffer(productoVentas.getOferta()) + giftNumber) * offerToApply;
                                Log.e(TAG, "giftNumber type2" + giftNumber);
                                offerBean.setProductos(getProductList(productoVentas, listaActual, productosInList, totalProductsWithGift, giftProductType2, offerToApply));
                            } else if (giftNumber == offerToApply) {
                                long totalProductsWithGift = offerToApply * (MultisaborUtil.getTotalOffer(productoVentas.getOferta()) + productoVentas.getOferta().getRegalar());
                                offerBean.setProductos(getProductList(productoVentas, listaActual, productosInList, totalProductsWithGift, giftProductType2, offerToApply));
                            } else {
                                // Fewer gifts than offers: the offer count drops to giftNumber,
                                // e.g. 3 offers with 2 gifts give 2; without one whole gift there
                                // is no offer.
                                if (giftNumber == 0)
                                    return null;
                                long totalProductsWithGift = giftNumber * (MultisaborUtil.getTotalOffer(productoVentas.getOferta()) + productoVentas.getOferta().getRegalar());
                                // giftNumber is passed instead of offerToApply, so discounts and
                                // units follow the reduced count: 3 offers with stock for 2 gifts
                                // and comprar 2 consume 4 bought units.
                                offerBean.setProductos(getProductList(productoVentas, listaActual, productosInList, totalProductsWithGift, giftProductType2, giftNumber));
                                // Set after the product pass so that the count and refund stored
                                // below reflect the reduced number of offers.
                                offerToApply = giftNumber;
                            }
                            offerBean.setOfferDescription(OfferUtil.getOfferDescription((int) productoVentas.getOferta().getTipoId()));
                            offerBean.setMultisabor(true);
                            offerBean.setOfferToApply(offerToApply);
                            offerBean.setOfferType(productoVentas.getOferta());
                            offerBean.setTotalDiscount(offerToApply * productoVentas.getOferta().getReembolso());
                            // The gift product is kept apart from the bought products, which skip
                            // it by id.
                            offerBean.setGiftProduct(giftProductType2);
                        } else {
                            Log.e(TAG, "giftProduct null");
                        }
                    } else {
                        Log.e(TAG, "offerToApply 0");
                    }
                }

            } else {
                Log.e(TAG, "productosInList " + (productosInList != null ? productosInList.size() : "null"));
            }

        }

        return offerBean;
    }

    //obtener la oferta para los posibles casos : OFERTA TIPO 5 y TIPO 6 según la cantidad máxima de nivel encontrada en los productos enviados por la LISTA
    public static OfferBean getOfferTypeFiveAndSix(ProductoVentas productoVentas, long ofertasPermitidas, List<ProductoVentas> listaActual){

        // The level list derived from the highest associated level is passed, with the cap, to
        // OfferUtil.getRefactorOfferList; each inner list it returns is read as one complete
        // offer.
        Log.v(TAG, ".:getOfferTypeFiveAndSix:.");

        //Obtención de nivel máximo de los productos asociados a la oferta.
        long maxLevel = PromocionesBean.getMaxLevelAssociate(productoVentas.getProductoAsociadoList());

        //Obtención de cada uno de los niveles posibles hasta el máximo obtenido anteriormente.
        List<String> levels = PromocionesBean.getLevels(maxLevel);

        Log.i(TAG,"maxLevel " + maxLevel);
        Log.i(TAG,"maxLevel " + Arrays.toString(levels.toArray()));

        List<List<OfferProductBean>> listList = OfferUtil.getRefactorOfferList(productoVentas, levels ,ofertasPermitidas, (int)maxLevel);

        // A null or empty listList leaves this null, and the method returns it.
        OfferBean offerBean = null;

        if(listList != null && listList.size() > 0) {

            Log.i(TAG, "getOfferTypeFiveAndSix|listList " + listList.size());

            // The bean is created as soon as listList has any entry, so the result is non-null
            // even when every inner list is null or empty and no product is added.
            offerBean = new OfferBean();
            // One flat list collects the entries of all offers and is set on the bean again after
            // each offer, so in the end the bean holds every offer's products.
            List<ProductOfferListBean> productOfferListBeanList = new LinkedList<>();

            for (int index = 0; index < listList.size(); index++) {
                if(listList.get(index) != null && listList.get(index).size() > 0) {

                    for (int j = 0; j < listList.get(index).size(); j++){
                        Log.w(TAG, "LEVELS: " + listList.get(index).get(j).getLevel() + " NUMBER " + listList.get(index).get(j).getNumber() + "Descuento" + listList.get(index).get(j).getProduct().getDescuento() + " idOffer " + listList.get(index).get(j).getIdOferta() + "Producto" + listList.get(index).get(j).getProduct() + " ODP: " + listList.get(index).get(j).getOdp() + " productNumber " + listList.get(index).get(j).getProductNumber());
                        ProductoAsociado productoOfertaDetallistaBean = listList.get(index).get(j).getProductoOfertaDetallistaBean();
                        ProductOfferListBean productOfferListBean = new ProductOfferListBean();
                        productOfferListBean.setIdOferta(String.valueOf(productoVentas.getOferta().getOferdId()));
                        productOfferListBean.setLevel(listList.get(index).get(j).getLevel());
                        productOfferListBean.setProducto(listList.get(index).get(j).getProduct());
                        // Each entry is recorded as one unit with no leftovers, whatever
                        // productNumber the OfferProductBean carries.
                        productOfferListBean.setProductNumber(1);
                        productOfferListBean.setSobrantes(0);
                        productOfferListBean.setOferta(productoVentas.getOferta());
                        productOfferListBean.setHasOffer(true);
                        productOfferListBean.setProductoOfertaDetallistaBean(productoOfertaDetallistaBean);
                        // The Producto from the OfferProductBean is linked to the same associated
                        // entry, so that shared product object changes too.
                        productOfferListBean.getProducto().setProductoAsociado(productoOfertaDetallistaBean);
                        Log.v("productOfferListBean", "-->" + productOfferListBean.getProducto());
                        productOfferListBeanList.add(productOfferListBean);
                    }

                    offerBean.setOfferType(productoVentas.getOferta());
                    // Each non-empty inner list counts one offer, and the refund is reembolso per
                    // offer; null or empty inner lists are not counted.
                    offerBean.setOfferToApply(offerBean.getOfferToApply() + 1);
                    offerBean.setTotalDiscount(productoVentas.getOferta().getReembolso() * offerBean.getOfferToApply());
                    // The combo type gets the combo text; every other type gets the
                    // other-product-with-discount text.
                    offerBean.setOfferDescription(productoVentas.getOferta().getTipoId() == OfferUtil.TIPO_COMBO ? "Oferta Tipo Combo " : "Otro Producto con Descuento");
                    offerBean.setProductOfferListBeanList(productOfferListBeanList);

                } else {
                    Log.e(TAG, "getOfferTypeFiveAndSix|listList.get(index) " + (listList.get(index) != null ? listList.get(index).size() : "null"));
                }
            }
        } else {
            Log.e(TAG, "listList " + (listList != null ? listList.size() : 0) );
        }
        return offerBean;
    }


    /**
     * Returns the listaActual products that have no offer yet and whose id, compared as a string,
     * matches a level-1 associated product of this offer. For each match it also records that
     * associated entry's offer id in mapOffer. A product that matches two level-1 entries is added
     * twice, and the result is empty rather than null when nothing matches.
     */
    private static List<Producto> getOfferProductInSameList(ProductoVentas productoVentas, List<ProductoVentas> listaActual){

        Log.w(TAG, ".:getOfferProductInSameList:.");

        List<Producto> productosInList = new LinkedList<>();


        Log.i(TAG, "getOfferProductInSameList| listaActual size " + listaActual.size());
        Log.i(TAG, "getOfferProductInSameList| ProductoAsociadoList size " + productoVentas.getProductoAsociadoList().size());


        //Recorrido de la lista actual seleccionada por la vista
        for(int i = 0; i < listaActual.size(); i++){
            //Recorrido de los productos asociados a cada productoVentas.
            for(int j = 0; j < productoVentas.getProductoAsociadoList().size(); j++){

                Log.e(TAG, "listaActual id " + listaActual.get(i).getProducto().getId());
                Log.e(TAG, "asociado id " + productoVentas.getProductoAsociadoList().get(j).getId());

                //Si el producto en la lista actual es igual al ProductoAsociado en productoventas y no tiene oferta anterior, siga
                if(listaActual.get(i).getProducto().getId().equals(String.valueOf(productoVentas.getProductoAsociadoList().get(j).getId())) && !listaActual.get(i).getProducto().hasOffer()){

                    //Si el ProductoAsociado en productoventas es de nivel 1 siga
                    if(productoVentas.getProductoAsociadoList().get(j).getNivel() == 1){

                        //Agregar el producto asociado en la lista actual de acuerdo al resultado anterior
                        productosInList.add(listaActual.get(i).getProducto());

                        //Validar que oferta no este mapeada
                        if(!VentasUtilities.mapOffer.containsKey(String.valueOf(productoVentas.getProductoAsociadoList().get(j).getIdOferta()))){

                            //mapear la oferta
                            VentasUtilities.mapOffer.put(String.valueOf(productoVentas.getProductoAsociadoList().get(j).getIdOferta()), true);

                        }



                    }

                }

            }

        }
        return productosInList;
    }


    /**
     * Walks listaActual in order. For each product that is also in productosInList, has no offer
     * and is not giftProduct, it first hands out offers and then takes units from totalProducts.
     * Every such product reached while units remain is marked as offered, gets its discount and
     * offer price, and is returned.
     */
    private static List<Producto> getOfferProductList(ProductoVentas productoVentas, List<ProductoVentas> listaActual, List<Producto> productosInList, long totalProducts, Producto giftProduct, long offerToApply){

        Log.i(TAG, "getProductList|productosInList size " + productosInList.size());

        boolean offerApplyToOne = false;
        List<Producto> productList = new LinkedList<>();

        Log.v(TAG, "getProductList|offerToApply " + offerToApply);
        Log.v(TAG, "getProductList|totalProducts " + totalProducts);

        //Recorrido de la lista actual de ProductoVentas.
        for(int i = 0; i < listaActual.size(); i++){
            //Recorrido de la lista de productos seleccionados por el detallista.
            for(int j = 0; j < productosInList.size(); j++){
                if(listaActual.get(i).getProducto().getId().equals(productosInList.get(j).getId())
                        && !listaActual.get(i).getProducto().hasOffer()
                        && !listaActual.get(i).getProducto().getId().equals(giftProduct != null ? giftProduct.getId() : "0")){
                    Producto producto = listaActual.get(i).getProducto();
                    if(totalProducts > 0){
                        double descuento = 0;

                        //si la oferta no se le ha aplicado a uno solo y es mayor a 0
                        if(!offerApplyToOne && offerToApply > 0){

                            // Offers go to products in list order. A product with at least as much
                            // stock as the remaining offers takes all of them; a smaller one takes
                            // one offer per unit. For 2 offers at reembolso 10 over stocks 1 and
                            // 5, the first gets discount 10 and leaves 1 offer, then the second
                            // gets discount 10 and sets the flag.
                            if(producto.getNumProdExistencia() > offerToApply){
                                offerApplyToOne = true;
                                descuento = offerToApply * productoVentas.getOferta().getReembolso();
                            } else if(producto.getNumProdExistencia() != offerToApply){
                                descuento = productoVentas.getOferta().getReembolso() * producto.getNumProdExistencia();
                                offerToApply -= (long) producto.getNumProdExistencia();
                            } else {
                                offerApplyToOne = true;
                                descuento = offerToApply * productoVentas.getOferta().getReembolso();
                            }

                        } else {
                            // Once all offers are handed out, later products get a discount of 0
                            // and a numOffer of 0.
                            offerToApply = 0;
                        }

                        // numOffer receives the count left after this product's step, so a product
                        // that took only part of the offers records what remains for the others.
                        producto.setNumOffer((int)offerToApply);

                        // Units are then used up: with 6 units, stocks 1 and 5 leave 5 and then 0,
                        // so neither has leftovers, while a final stock of 8 would give sobrantes
                        // 3. The stock itself is not changed here.
                        if(producto.getNumProdExistencia() > totalProducts){
                            long sobrantes = ((long) producto.getNumProdExistencia() - totalProducts);
                            producto.setSobrantes(sobrantes);
                            producto.setHasOffer(true);
                            producto.setDescuento(descuento);
                            producto.setAplicarDescuento(true);
                            producto.setPrecioOferta(getAssociatePrice(producto, productoVentas.getProductoAsociadoList()));
                            totalProducts = 0;
                        } else if(producto.getNumProdExistencia() == totalProducts){
                            producto.setSobrantes(0);
                            producto.setHasOffer(true);
                            producto.setDescuento(descuento);
                            producto.setAplicarDescuento(true);
                            producto.setPrecioOferta(getAssociatePrice(producto, productoVentas.getProductoAsociadoList()));
                            totalProducts = 0;
                        } else {
                            producto.setSobrantes(0);
                            producto.setHasOffer(true);
                            producto.setDescuento(descuento);
                            producto.setAplicarDescuento(true);
                            producto.setPrecioOferta(getAssociatePrice(producto, productoVentas.getProductoAsociadoList()));
                            totalProducts -= ((long) producto.getNumProdExistencia());
                        }

                        productList.add(producto);
                    } else {
                        // Products reached after the units run out are left unchanged and are not
                        // returned.
                        Log.e(TAG, "totalProducts " + totalProducts);
                    }
                }
            }
        }

        return productList;
    }


    //Aplicación de sobrantes y descuento.
    private static List<Producto> getProductList(ProductoVentas productoVentas, List<ProductoVentas> listaActual, List<Producto> productosInList, long totalProducts, Producto giftProduct, long offerToApply){

        // Uses the same distribution as getOfferProductList, with two differences: the unit count
        // is recomputed from comprar, and a product with more stock than needed has its stock cut
        // to the needed amount, with the excess stored in sobrantes.
        Log.i(TAG, "getProductList|productosInList size " + productosInList.size());

        boolean offerApplyToOne = false;
        List<Producto> productList = new LinkedList<>();

        Log.v(TAG, "getProductList|offerToApply " + offerToApply);
        // The totalProducts argument is overwritten, so only comprar and offerToApply set the
        // units, for example comprar 2 and 3 offers give 6 whatever the caller passed.
        totalProducts = productoVentas.getOferta().getComprar() * offerToApply;
        Log.v(TAG, "getProductList|totalProducts " + totalProducts);

        //Recorrido de la lista actual de ProductoVentas.
        for(int i = 0; i < listaActual.size(); i++){
            //Recorrido de la lista de productos seleccionados por el detallista.
            for(int j = 0; j < productosInList.size(); j++){
                if(listaActual.get(i).getProducto().getId().equals(productosInList.get(j).getId())
                        && !listaActual.get(i).getProducto().hasOffer()
                        && !listaActual.get(i).getProducto().getId().equals(giftProduct != null ? giftProduct.getId() : "0")){
                    Producto producto = listaActual.get(i).getProducto();
                    if(totalProducts > 0){
                        double descuento = 0;

                        //si la oferta no se le ha aplicado a uno solo y es mayor a 0
                        if(!offerApplyToOne && offerToApply > 0){

                            if(producto.getNumProdExistencia() > offerToApply){
                                offerApplyToOne = true;
                                descuento = offerToApply * productoVentas.getOferta().getReembolso();
                            } else if(producto.getNumProdExistencia() != offerToApply){
                                descuento = productoVentas.getOferta().getReembolso() * producto.getNumProdExistencia();
                                offerToApply -= (long) producto.getNumProdExistencia();
                            } else {
                                offerApplyToOne = true;
                                descuento = offerToApply * productoVentas.getOferta().getReembolso();
                            }

                        } else {
                            offerToApply = 0;
                        }

                        producto.setNumOffer((int)offerToApply);

                        //totalProducts -> es la cantidad a comprar * offerToApply
                        Log.e(TAG, "totalProducts " + totalProducts + " numProdExistencia " + producto.getNumProdExistencia());

                        //si es mayor a mas producto de los que entraron en la formula , eso quiere decir que el sobrante del producto con oferta.
                        if(producto.getNumProdExistencia() > totalProducts){
                            // With 5 in stock and 4 needed, the stock becomes 4 and sobrantes
                            // becomes 1, so the product's stock now shows only the units inside
                            // the offer.
                            long sobrantes = (long) producto.getNumProdExistencia() - totalProducts;
                            //Se ajusta la existencia del producto a la cantidad total de la oferta
                            producto.setNumProdExistencia(totalProducts);
                            producto.setSobrantes(sobrantes);
                            Log.w(TAG, " numProdExistencia " + producto.getNumProdExistencia() + " sobrantes " + producto.getSobrantes());
                            producto.setHasOffer(true);
                            producto.setDescuento(descuento);
                            producto.setAplicarDescuento(true);
                            producto.setPrecioOferta(getAssociatePrice(producto, productoVentas.getProductoAsociadoList()));
                            totalProducts = 0;
                        } else if(producto.getNumProdExistencia() == totalProducts){
                            producto.setSobrantes(0);
                            producto.setHasOffer(true);
                            producto.setDescuento(descuento);
                            producto.setAplicarDescuento(true);
                            producto.setPrecioOferta(getAssociatePrice(producto, productoVentas.getProductoAsociadoList()));
                            totalProducts = 0;
                        } else {
                            producto.setSobrantes(0);
                            producto.setHasOffer(true);
                            producto.setDescuento(descuento);
                            producto.setAplicarDescuento(true);
                            producto.setPrecioOferta(getAssociatePrice(producto, productoVentas.getProductoAsociadoList()));
                            totalProducts -= ((long) producto.getNumProdExistencia());
                        }

                        productList.add(producto);
                    } else {
                        Log.e(TAG, "totalProducts " + totalProducts);
                    }
                }
            }
        }

        return productList;
    }


    /**
     * Finds a listaActual product whose id matches a level-2 associated entry and attaches that
     * entry to it. The break leaves only the inner loop, so with several matching list entries the
     * last one is returned and each match has its entry attached. Products that already have an
     * offer are not skipped.
     */
    private static Producto getGiftProduct(List<ProductoVentas> productVentasList, List<ProductoAsociado> productoAsociadoList){
        Producto giftProduct = null;
        for(int i = 0; i < productVentasList.size(); i++){
            for(int j = 0; j < productoAsociadoList.size(); j++){
                if(productVentasList.get(i).getProducto().getId().equals(""+productoAsociadoList.get(j).getId())
                        && productoAsociadoList.get(j).getNivel() == 2){
                    giftProduct = productVentasList.get(i).getProducto();
                    giftProduct.setProductoAsociado(productoAsociadoList.get(j));
                    break;
                }

            }

        }

        return giftProduct;

    }


    /**
     * The offer price is the product's sale price, unless an associated entry with the same id has
     * forzar 1; then that entry's precioSugerido is used instead. The first such entry wins, and
     * either value is cast to long.
     */
    private static long getAssociatePrice(Producto producto, List<ProductoAsociado> productoAsociadoList){

        long precio = (long) producto.getPrecioVenta();

        for(int i = 0; i < productoAsociadoList.size(); i++){

            if(("" +productoAsociadoList.get(i).getId()).equals(producto.getId())
                    && productoAsociadoList.get(i).getForzar() == 1){

                precio = (long) productoAsociadoList.get(i).getPrecioSugerido();
                break;

            }

        }

        return precio;
    }


    /**
     * Gives the units one offer uses. For the same-product-gift type the free unit is counted, so
     * comprar 2 gives 3; any other type uses comprar alone. getOfferMultisabor divides pooled
     * stock by this value.
     */
    private static long getTotalOffer(Oferta ofertas){
        long offer = 0;
        if(ofertas.getTipoId() == OfferUtil.TIPO_MISMO_PRODUCTO_DE_REGALO){
            offer = (ofertas.getComprar() + 1);
        } else {
            offer = ofertas.getComprar();
        }
        return offer;
    }

}
