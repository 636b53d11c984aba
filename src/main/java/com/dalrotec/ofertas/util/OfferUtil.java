/*
 * Works out which units in the current sale list fall under an offer and groups them into complete
 * applications of it, and switches promotions and publicity on or off in the Firebase database.
 * getRefactorOfferList reads the shared cart from VentasUtilities and expands each matching entry
 * into one OfferProductBean per unit. It then hands the beans to getOfferProductBean or, for
 * combos, getOfferProductBeanToCombo; both look up level data through canBeAssociatedOrBase in the
 * shared PromocionesBean list. The beans, and the Producto objects they point to, are changed in
 * place. pauseOfferWithSameProduct decides which promotions to disable or enable, and every status
 * write goes through updateOffer.
 */
package com.dalrotec.ofertas.util;

import android.util.Log;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.dalrotec.ofertas.PluginOfertas;
import com.dalrotec.ofertas.bean.OfferProductBean;
import com.dalrotec.ofertas.bean.Producto;
import com.dalrotec.ofertas.bean.ProductoVentas;
import com.dalrotec.ofertas.bean.Promociones;
import com.dalrotec.ofertas.bean.PromocionesBean;
import com.dalrotec.ofertas.storage.Oferta;
import com.dalrotec.ofertas.storage.ProductoAsociado;
import com.dalrotec.ofertas.ventas.VentasUtilities;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OfferUtil {
    public static final String TAG = "Main";

    /**
     * Offer type codes compared against Oferta.getTipoId(); TIPO_COMBO makes getRefactorOfferList
     * use the combo grouping, and every other code uses getOfferProductBean.
     */
    public static final int TIPO_MISMO_PRODUCTO_DE_REGALO = 1;
    public static final int TIPO_OTRO_PRODUCTO_DE_REGALO = 2;
    public static final int TIPO_DESCUENTO = 3;
    public static final int TIPO_NUEVO_PRECIO = 4;
    public static final int TIPO_COMBO = 5;
    public static final int TIPO_REGALO_NUEVO_PRECIO = 6;

    /**
     * Values for the tipo argument of getRefactorOfferList; of these only MULTIPRESENTACION
     * changes its behaviour, by skipping the stock write-back.
     */
    public static final int NORMAL = 1;
    public static final int MULTISABOR = 2;
    public static final int MULTIPRESENTACION = 3;
    public static final int INTELIGENTE = 4;

    /**
     * Maps an offer type code to its display label; any code outside 1 to 6, for example 0,
     * matches no case and keeps "Sin descripcion".
     */
    public static String getOfferDescription(int tipoId){
        Log.i(TAG, "getOfferDescription " + tipoId);
        String description = "Sin descripcion";
        switch (tipoId) {
            case TIPO_MISMO_PRODUCTO_DE_REGALO: description = "Mismo producto de regalo.";
                break;
            case TIPO_OTRO_PRODUCTO_DE_REGALO: description = "Diferente producto de regalo.";
                break;
            case TIPO_DESCUENTO: description = "Porcentaje de Descuento.";
                break;
            case TIPO_NUEVO_PRECIO: description = "Rebaja de precio.";
                break;
            case TIPO_COMBO: description = "Combo";
                break;
            case TIPO_REGALO_NUEVO_PRECIO: description = "2o. Producto a menor precio.";
                break;
        }
        return description;
    }

    /**
     * Funcion que determina cuales productos de la lista actual caen en la oferta del producto dado.
     *
     * @param productoVentas   <br>Objeto producto con su respectiva oferta de la cual se va ha obtener
     *                         la lista.
     * @param lista_recorridos <br>Lista de niveles que debe cubrir cada aplicacion de la oferta.
     * @param maxOfferToApply  <br>Numero maximo de veces que se puede aplicar la oferta.
     * @param tipo             <br>Tipo de oferta; con MULTIPRESENTACION no se actualizan las existencias.
     * @return Lista con los grupos de OfferProductBean que cumplen con la promocion, o null si no hay ninguno.
     */
    public static List<List<OfferProductBean>> getRefactorOfferList(ProductoVentas productoVentas,List<String> lista_recorridos,
                                                      long maxOfferToApply,
                                                      int tipo) {
        Log.v(TAG, ".:getOfferList:.");
        // Collects one bean per unit of every cart entry that belongs to the offer; stays empty
        // when no cart entry carries this offer, which makes the method return null.
        List<OfferProductBean> tempListProductsCurrentShoppingCar = new LinkedList<>();
        // Set after the first cart entry with the same offer triggers the expansion, so later
        // entries of that offer do not add the units a second time.
        boolean productAleadyCheck = false;

        // Running total of getNumProdExistencia per product id, built across every cart entry,
        // whether or not it matches the offer.
        Map<String, Long> maptemp = new HashMap<>();

        // Walks the shared cart by index; the inner loop below walks the same list again from the
        // start.
        for(int j = 0; j < VentasUtilities.getListaActual().size(); j ++) {
            Producto tempProducto = VentasUtilities.getListaActual().get(j).getProducto();
            Log.i(TAG, "lista actual oferta is null PE " + VentasUtilities.getListaActual().get(j).getProducto().getNumProdExistencia() + "-" + VentasUtilities.getListaActual().get(j).getProducto().getNombre());
            if(maptemp.containsKey(tempProducto.getId())){
                maptemp.put(String.valueOf(tempProducto.getId()), ((long)tempProducto.getNumProdExistencia() + maptemp.get(tempProducto.getId())));
            }else {
                maptemp.put(String.valueOf(tempProducto.getId()), (long) tempProducto.getNumProdExistencia());
            }
            Log.i(TAG, "lista actual oferta is null " + (VentasUtilities.getListaActual().get(j).getOferta() == null));
            Log.i(TAG, "lista actual oferta is null 01 " + (VentasUtilities.getListaActual().get(j).getOferta() != null? VentasUtilities.getListaActual().get(j).getOferta().getTipoId() : "null"));
            // A cart entry qualifies only when its offer has both the same type and the same
            // oferdId as productoVentas' offer; productoVentas.getOferta() is dereferenced
            // whenever an entry has an offer of the same type.
            if (VentasUtilities.getListaActual().get(j).getOferta() != null && VentasUtilities.getListaActual().get(j).getOferta().getTipoId() == productoVentas.getOferta().getTipoId() && !productAleadyCheck) {
                if (VentasUtilities.getListaActual().get(j).getOferta().getOferdId() == productoVentas.getOferta().getOferdId()) {
                    for (int k = 0; k < VentasUtilities.getListaActual().size(); k++) {
                        // Checks every cart entry, not only the matching one, against
                        // productoVentas' own associated-product list by product id; entries whose
                        // product is not listed are skipped.
                        ProductoAsociado productoOfertaDetallistaBean = getAssociateOrBaseProduct(String.valueOf(productoVentas.getOferta().getOferdId()),
                                String.valueOf(VentasUtilities.getListaActual().get(k).getProducto().getId()),
                                productoVentas.getProductoAsociadoList());
                        if (productoOfertaDetallistaBean != null) {
                            // Adds one bean per unit: an entry with getNumProdExistencia 3 yields
                            // three beans that all point to the same Producto object, each
                            // carrying the offer id, odp, level and ProductoAsociado found above.
                            for(int m = 0; m < VentasUtilities.getListaActual().get(k).getProducto().getNumProdExistencia(); m++) {
                                tempProducto = VentasUtilities.getListaActual().get(k).getProducto();
                                Log.i(TAG, "Descuentooooooo " + VentasUtilities.getListaActual().get(k).getProducto().getDescuento());

                                OfferProductBean tempOfferBean = new OfferProductBean();
                                tempOfferBean.setProduct(tempProducto);
                                tempOfferBean.setIdOferta(String.valueOf(productoOfertaDetallistaBean.getIdOferta()));
                                tempOfferBean.setOdp(String.valueOf(productoOfertaDetallistaBean.getOdp()));
                                tempOfferBean.setProductoOfertaDetallistaBean(productoOfertaDetallistaBean);
                                tempOfferBean.setLevel(String.valueOf(productoOfertaDetallistaBean.getNivel()));
                                tempListProductsCurrentShoppingCar.add(tempOfferBean);
                            }
                        }
                    }
                    productAleadyCheck = true;
                }
            }
        }
        Log.i(TAG, "test escaneados antes: " + Arrays.toString(tempListProductsCurrentShoppingCar.toArray()));
        // Except for MULTIPRESENTACION, writes the count recorded in maptemp back into each bean's
        // product; several beans can share one Producto, so the same object may be set more than
        // once.
        if(tipo != MULTIPRESENTACION) {
            for (OfferProductBean productBean : tempListProductsCurrentShoppingCar) {
                Producto producto = productBean.getProduct();
                if (maptemp.containsKey(String.valueOf(producto.getId()))) {
                    producto.setNumProdExistencia(maptemp.get(producto.getId()));
                }
            }
        }

        Log.i(TAG, "test escaneados despues: " + Arrays.toString(tempListProductsCurrentShoppingCar.toArray()));

        // Combo offers go to the combo grouping and every other type goes to getOfferProductBean;
        // both start numbering groups at 1 because level 0 is passed.
        if (tempListProductsCurrentShoppingCar.size() > 0)
            return productoVentas.getOferta().getTipoId()  == TIPO_COMBO?
                    getOfferProductBeanToCombo(tempListProductsCurrentShoppingCar,productoVentas.getOferta(), lista_recorridos, 0,maxOfferToApply) :
                    getOfferProductBean(tempListProductsCurrentShoppingCar, productoVentas.getOferta(), lista_recorridos, 0, maxOfferToApply);

        // Null, not an empty list, means no cart unit belongs to the offer, so a caller iterating
        // the result has to check for it first.
        return null;
    }

    private static List<List<OfferProductBean>> getOfferProductBeanToCombo(List<OfferProductBean> tempListProductsCurrentShoppingCar,
                                                                           Oferta oferta, List<String> lista_recorridos,
                                                                           int level, long maxOfferToApply) {
        Log.i(TAG, "getOfferProductBean " + tempListProductsCurrentShoppingCar.size());
        // Groups completed so far; each inner list holds one bean per level of lista_recorridos.
        List<List<OfferProductBean>> listList = new LinkedList<>();
        List<OfferProductBean> tempOfferProductBeanList = new LinkedList<>();
        // Group number stamped into each assigned bean's number field; it starts at level + 1 so
        // that 0 keeps meaning unassigned.
        int indexListList = level + 1;
        // Levels already covered by the group being built.
        List<String> sList = new LinkedList<>();
        // Tally of matched beans per associated product, used after grouping to raise
        // productNumber.
        List<OfferProductBean> listBullList = new LinkedList<>();

        for(int i = 0; i < tempListProductsCurrentShoppingCar.size(); i++){
            for(int j = 0; j < lista_recorridos.size(); j++){
                // A bean is tried only while it is unassigned (number 0), and only against levels
                // the current group still lacks.
                if (!sList.contains(lista_recorridos.get(j)) && tempListProductsCurrentShoppingCar.get(i).getNumber() == 0){
                    // Looks up the associated-product record for this offer, product and level;
                    // null means the product does not take part at that level.
                    ProductoAsociado productoOfertaDetallistaBean = canBeAssociatedOrBase(String.valueOf(oferta.getOferdId()),
                            String.valueOf(tempListProductsCurrentShoppingCar.get(i).getProduct().getId()),
                            lista_recorridos.get(j));
                    if (productoOfertaDetallistaBean != null){
                        tempListProductsCurrentShoppingCar.get(i).setLevel(String.valueOf(productoOfertaDetallistaBean.getNivel()));
                        tempListProductsCurrentShoppingCar.get(i).setOdp(String.valueOf(productoOfertaDetallistaBean.getOdp()));
                        tempListProductsCurrentShoppingCar.get(i).setProductoOfertaDetallistaBean(productoOfertaDetallistaBean);
                        // Marks the bean as taken by the current group, so later passes skip it.
                        tempListProductsCurrentShoppingCar.get(i).setNumber(indexListList);
                        tempOfferProductBeanList.add(tempListProductsCurrentShoppingCar.get(i));
                        sList.add(lista_recorridos.get(j));

                        Log.v(TAG, "sListSize.size() " + sList.size() +" sList.size() "+ lista_recorridos.size()
                                + " maxOfferToApply " + maxOfferToApply + " listList.Size " + listList.size());

                        //Lleno la listBullList con la cantidad de productos por producto asociado.
                        if (listBullList.size() > 0) {
                            boolean exist = false;
                            for(int k = 0; k < listBullList.size(); k++) {
                                if(listBullList.get(k).getProductoOfertaDetallistaBean().equals(String.valueOf(productoOfertaDetallistaBean.getOdp()))){
                                    OfferProductBean offerProductBean = listBullList.get(k);
                                    offerProductBean.setNumber(offerProductBean.getNumber() + 1);
                                    listBullList.set(k, offerProductBean);
                                    exist = true;
                                }
                            }

                            if(!exist){
                                OfferProductBean offerProductBean = new OfferProductBean();
                                offerProductBean.setProductoOfertaDetallistaBean(productoOfertaDetallistaBean);
                                offerProductBean.setProductNumber(1);
                                listBullList.add(offerProductBean);
                            }

                        }else{
                            OfferProductBean offerProductBean1 = new OfferProductBean();
                            offerProductBean1.setProductoOfertaDetallistaBean(productoOfertaDetallistaBean);
                            offerProductBean1.setProductNumber(1);
                            listBullList.add(offerProductBean1);
                        }

                        // The group closes once it covers every level and fewer than
                        // maxOfferToApply groups exist; a fresh group and level set then start,
                        // the group number rises, and the outer index is reset so the scan resumes
                        // near the front. Once the cap is reached the level set stays full, so no
                        // further bean is assigned, and an unfinished last group is never
                        // returned.
                        if(sList.size() == lista_recorridos.size() && listList.size() < maxOfferToApply){
                            listList.add(tempOfferProductBeanList);
                            tempOfferProductBeanList = new LinkedList<>();
                            sList = new LinkedList<>();
                            indexListList = indexListList + 1;
                            i = 0;
                        }
                        // Stops at the first level that matched, so a bean joins at most one level
                        // per pass.
                        break;
                    }
                }
            }
        }

        // Adds to each grouped bean's productNumber the productNumber of every tally entry whose
        // associated product has the same odp.
        if(listList.size() > 0) {
            for (int i = 0; i < listList.size(); i++) {
                for (int j = 0; j < listList.get(i).size(); j++) {
                    Log.v(TAG, "listList ODP -> " + listList.get(i).get(j).getOdp());


                    //Si no vacia la lista entonces entra aqui
                    if (listBullList.size() > 0) {
                        //Recorro la listBullList con el numero total de elementos por producto
                        for(int n = 0; n < listBullList.size(); n++) {

                            if(listList.get(i).get(j).getOdp().equals(String.valueOf(listBullList.get(n).getProductoOfertaDetallistaBean().getOdp()))){
                                listList.get(i).get(j).setProductNumber(listList.get(i).get(j).getProductNumber() + listBullList.get(n).getProductNumber()) ;
                            }
                        }
                    }else {
                        Log.e(TAG, "listList tempOfferProductBeanList NULL | 0");
                    }
                }
            }
        }

        // Empty, not null, when no group was completed.
        return listList;
    }

    /**
     * Finds the associated-product record of offer idOferta whose product id and level both equal
     * the given strings, comparing each value in its string form. The break only leaves the inner
     * loop, so if several promotions share the offer id, the match from the last of them is
     * returned; returns null when nothing matches.
     */
    private static ProductoAsociado canBeAssociatedOrBase(String idOferta, String idProduct, String nivel) {
        Log.i(TAG + " canBeAssociated()", "idOferta " + idOferta + " idProduct " + idProduct);
        ProductoAsociado productoOfertaDetallistaBeanToReturn = null;
        for(int i = 0 ; i < PromocionesBean.getPromocionesBeanList().size(); i++){
            if (String.valueOf(PromocionesBean.getPromocionesBeanList().get(i).getOfertaDetallistaBean().getOferdId()).equals(idOferta)) {
                List<ProductoAsociado> productoOfertaDetallistaBeanList = PromocionesBean.getPromocionesBeanList().get(i).getProductoOfertaDetallistaBeanList();
                for(int j = 0; j < productoOfertaDetallistaBeanList.size(); j++){
                    ProductoAsociado currentProductoAsociado = productoOfertaDetallistaBeanList.get(j);
                    if (String.valueOf(currentProductoAsociado.getId()).equals(idProduct) && String.valueOf(currentProductoAsociado.getNivel()).equals(nivel)) {
                        productoOfertaDetallistaBeanToReturn = currentProductoAsociado;
                        break;
                    }
                }
            }
        }
        return productoOfertaDetallistaBeanToReturn;
    }

    /**
     * Este metodo se encarga de devolver la lista de lista de la Promociones que se pueden aplicar segun la carta de recorrido
     * de los productos
     */
    private static List<List<OfferProductBean>> getOfferProductBean(List<OfferProductBean> tempListProductsCurrentShoppingCar,
                                                                    Oferta oferta, List<String> lista_recorridos,
                                                                    int level, long maxOfferToApply) {
        Log.i(TAG, "getOfferProductBean " + tempListProductsCurrentShoppingCar.size());
        // Greedy grouping: walks the beans in list order, gives each unassigned bean to the first
        // missing level it qualifies for, and closes a group when all levels are covered. Example:
        // levels ["1","2"], cap 2, beans A, B, C, D with A and C at level 1 and B and D at level
        // 2. A and B get number 1 and form the first group; C and D get number 2 and form the
        // second; the result is [[A,B],[C,D]].
        List<List<OfferProductBean>> listList = new LinkedList<>();
        List<OfferProductBean> tempOfferProductBeanList = new LinkedList<>();
        int indexListList = level + 1;
        List<String> sList = new LinkedList<>();
        for(int i = 0; i < tempListProductsCurrentShoppingCar.size(); i++){
            for(int j = 0; j < lista_recorridos.size(); j++){
                if (!sList.contains(lista_recorridos.get(j)) && tempListProductsCurrentShoppingCar.get(i).getNumber() == 0){
                    ProductoAsociado productoOfertaDetallistaBean = canBeAssociatedOrBase(String.valueOf(oferta.getOferdId()),
                            String.valueOf(tempListProductsCurrentShoppingCar.get(i).getProduct().getId()),
                            lista_recorridos.get(j));
                    if (productoOfertaDetallistaBean != null){
                        // Level, odp and record are stored on the bean before the checks below,
                        // even if it is then not added.
                        tempListProductsCurrentShoppingCar.get(i).setLevel(String.valueOf(productoOfertaDetallistaBean.getNivel()));
                        tempListProductsCurrentShoppingCar.get(i).setOdp(String.valueOf(productoOfertaDetallistaBean.getOdp()));
                        tempListProductsCurrentShoppingCar.get(i).setProductoOfertaDetallistaBean(productoOfertaDetallistaBean);
                        // The bean is added only while still unassigned, and only if its level is
                        // not already in the current group.
                        if (tempListProductsCurrentShoppingCar.get(i).getLevel().equals(lista_recorridos.get(j)) && tempListProductsCurrentShoppingCar.get(i).getNumber() == 0 && !sList.contains(tempListProductsCurrentShoppingCar.get(i).getLevel())) {
                            tempListProductsCurrentShoppingCar.get(i).setNumber(indexListList);
                            tempOfferProductBeanList.add(tempListProductsCurrentShoppingCar.get(i));
                            sList.add(lista_recorridos.get(j));
                            Log.v(TAG, "sListSize.size() " + sList.size() +" sList.size() "+ lista_recorridos.size()
                                    + " maxOfferToApply " + maxOfferToApply + " listList.Size " + listList.size());
                            // Same closing rule as the combo grouping: every level covered and
                            // fewer than maxOfferToApply groups; beans in an unfinished group keep
                            // their number but are not returned.
                            if(sList.size() == lista_recorridos.size() && listList.size() < maxOfferToApply){
                                listList.add(tempOfferProductBeanList);
                                tempOfferProductBeanList = new LinkedList<>();
                                sList = new LinkedList<>();
                                indexListList = indexListList + 1;
                                i = 0;
                            }
                        }
                        // Leaves the level loop after the first record found for this bean,
                        // whether or not the bean was added.
                        break;
                    }
                }
            }
        }

        if(listList.size() > 0) {
            for (int i = 0; i < listList.size(); i++) {
                for (int j = 0; j < listList.get(i).size(); j++) {
                    Log.e(TAG, "listList ODP" + listList.get(i).get(j).getOdp());
                }
            }
        }
        // Empty, not null, when no group was completed.
        return listList;
    }



    /**
     * Metodo para obtener el registro de la información respecto al producto que se está queriendo verificar, ya sea del producto
     * principal o del padre asociado.
     */
    private static ProductoAsociado getAssociateOrBaseProduct(String oferdId, String id, List<ProductoAsociado> productoOfertaDetallistaBeanList) {
        // Linear search of the given list by product id only, returning the first record or null;
        // unlike canBeAssociatedOrBase it ignores oferdId and level.
        Log.i(TAG, "getAssociateOrBaseProduct|idOferta " + oferdId + " idProduct " + id);
        for(int i = 0 ; i < productoOfertaDetallistaBeanList.size(); i++) {
            ProductoAsociado tempProductoAsociado = productoOfertaDetallistaBeanList.get(i);
            if(String.valueOf(tempProductoAsociado.getId()).equals(id)){
                return tempProductoAsociado;
            }
        }
        return null;
    }

    /**
     * Si tipoOferta es true pausa las demas ofertas que comparten productos con la oferta id y activa su promocion;
     * si es false solo desactiva id.
     */
    public static void pauseOfferWithSameProduct(String id, boolean tipoOferta) {
        // With tipoOferta true, id is matched against oferdId values; with false it goes straight
        // to disableOffer, which matches it against promotion ids.
        if (tipoOferta) {
            Log.i(TAG, "pauseOfferWithSameProduct|indentificador " + id);
            List<String> idPromocionesAPausar = new LinkedList<>();
            List<ProductoAsociado> productosOferta = null;
            String thisPromi = null;
            // A null or empty promotion list leaves nothing to pause; thisPromi then stays null
            // and only error logs follow.
            if (PromocionesBean.getPromocionesBeanList() != null && PromocionesBean.getPromocionesBeanList().size() > 0) {
                for (int i = 0; i < PromocionesBean.getPromocionesBeanList().size(); i++) {
                    if (String.valueOf(PromocionesBean.getPromocionesBeanList().get(i).getOfertaDetallistaBean().getOferdId()).equals(id)) {
                        productosOferta = PromocionesBean.getPromocionesBeanList().get(i).getProductoOfertaDetallistaBeanList();
                        thisPromi = PromocionesBean.getPromocionesBeanList().get(i).getOfertaDetallistaBean().getPromociones().getIdPromociones();
                        Log.i(TAG, "pauseOfferWithSameProduct|promotionid " + thisPromi);
                        break;
                    }
                    // thisPromi is non-null afterwards only when the loop broke on the entry whose
                    // oferdId equals id.
                    thisPromi = null;
                }
                // Collects the product ids of that offer, then queues every other promotion that
                // lists any of them; a promotion is queued once per matching associated product,
                // so it may be disabled more than once.
                if (productosOferta != null && productosOferta.size() > 0) {
                    List<String> idProductos = new LinkedList<>();
                    for (ProductoAsociado productoOfertaDetallistaBean : productosOferta) {
                        idProductos.add(String.valueOf(productoOfertaDetallistaBean.getId()));
                    }
                    if (idProductos.size() > 0) {
                        for (int i = 0; i < PromocionesBean.getPromocionesBeanList().size(); i++) {
                            PromocionesBean tempPromocion = PromocionesBean.getPromocionesBeanList().get(i);
                            if (!String.valueOf(tempPromocion.getOfertaDetallistaBean().getOferdId()).equals(id)) {
                                for ( ProductoAsociado productoOfertaDetallistaBean : tempPromocion.getProductoOfertaDetallistaBeanList()) {
                                    for (String idProducto : idProductos) {
                                        if (String.valueOf(productoOfertaDetallistaBean.getId()).equals(idProducto)) {
                                            idPromocionesAPausar.add(tempPromocion.getOfertaDetallistaBean().getPromociones().getIdPromociones());
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // All disables are issued before the chosen promotion is enabled; each is a separate
            // write through updateOffer.
            if (idPromocionesAPausar.size() > 0) {
                for (String id_promocion : idPromocionesAPausar) {
                    disableOffer(id_promocion);
                }
            }else{
                Log.e(TAG, "No hay ofertas a pausar");
            }
            if (thisPromi != null) {
                enableOffer(thisPromi);
            }else{
                Log.e(TAG, "promotionid null");
            }
        }else{
            disableOffer(id);
        }
    }

    /**
     * Este metodo descativa una Oferta
     *
     * @param idPromotions
     */
    public static void disableOffer(String idPromotions){
        // Writes OFERTA_INACTIVA (4) as the promotion's status.
        updateOffer(idPromotions, ParametrosGenerales.OFERTA_INACTIVA);
    }

    public static void blockOffer(String idPromotions){
        // Writes OFERTA_BLOQUEADA (6) as the promotion's status.
        updateOffer(idPromotions, ParametrosGenerales.OFERTA_BLOQUEADA);
    }

    /**
     * Este metodo activa una Oferta
     *
     * @param idPromotions
     */
    public static void enableOffer(String idPromotions){
        // Writes OFERTA_ACTIVA (2) as the promotion's status.
        updateOffer(idPromotions, ParametrosGenerales.OFERTA_ACTIVA);
    }

    public static void updateOffer(String idPromotions, long status){
        Log.i(TAG, "updateOffer|idPromotions " + idPromotions + " status " + status);
        // Writes only when the database reference is set and idPromotions equals a promotion id in
        // Promociones.getPromocionesList(); an unknown id writes nothing and logs nothing.
        if (PluginOfertas.databaseReferenceTiendas != null) {
            if(Promociones.getPromocionesList() != null) {
                for (int i = 0; i < Promociones.getPromocionesList().size(); i++) {
                    Promociones promociones = Promociones.getPromocionesList().get(i);
                    if (promociones.getIdPromociones().equals(idPromotions)) {
                        Map<String, Object> dataToSave = new HashMap<>();
                        dataToSave.put("/st", status);
                        // updateChildren with the "/st" path changes only the st child under the
                        // promotion's node and leaves its other children as they are; the write
                        // completes asynchronously and is reported to
                        // PluginOfertas.completionListener.
                        PluginOfertas.databaseReferenceTiendas.child(idPromotions).updateChildren(dataToSave, PluginOfertas.completionListener);
                        // Stops after the first matching promotion.
                        return;
                    }
                }
            }
        }else{
            Log.e(TAG, "updateOffer|databaseReferenceTiendas null");
        }
    }

    /**
     * activate/deactivate publicities
     * @param idPromotions
     */
    public static void updatePublicity(List<String> idPromotions, boolean activate){
        // Each id is written separately; while the database reference is null, every id is skipped
        // without a log.
        for (String id : idPromotions) {
            if (PluginOfertas.databaseReferenceTiendas != null) {
                Log.i(TAG, "databaseReferenceTiendas parent " + String.valueOf(PluginOfertas.databaseReferenceTiendas.getParent()));
                // Activation writes OFERTA_ACTIVA (2); deactivation writes 0, not OFERTA_INACTIVA.
                long status = activate ? ParametrosGenerales.OFERTA_ACTIVA : 0;
                Map<String, Object> dataToSave = new HashMap<>();
                dataToSave.put("/st", status);
                // Publicity entries live in a "publicidad" node beside the tiendas node, under the
                // same parent; the result of each write is only logged.
                PluginOfertas.databaseReferenceTiendas.getParent().child("publicidad").child(id).updateChildren(dataToSave, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError != null) {
                            Log.e(TAG, "update publicity error " + databaseError.getMessage());
                        } else {
                            Log.e(TAG, "update publicity successfully.");
                        }
                    }
                });
            }
        }
    }
}
