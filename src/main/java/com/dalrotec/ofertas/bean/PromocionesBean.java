/*
 * Holds a process-wide list of offer beans, each pairing an Oferta with its associated products
 * and a level, plus helpers that read that list. addPromotionBeanToList first removes any bean
 * with the same oferdId. It then adds the new bean only when Promociones.lookForOwnPromotion finds
 * a stored promotion with st above zero, and attaches that promotion to the bean's Oferta. The
 * removal methods match on offer id, campaign id or promotion id, and the level helpers classify a
 * selected offer's products by their nivel values.
 */
package com.dalrotec.ofertas.bean;

import android.util.Log;

import com.dalrotec.ofertas.storage.Oferta;
import com.dalrotec.ofertas.storage.ProductoAsociado;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PromocionesBean {
    private Oferta ofertaDetallistaBean;
    private List<ProductoAsociado> productoOfertaDetallistaBeanList;
    private long nivel;
    public static final String TAG = PromocionesBean.class.getName();
    /**
     * Static LinkedList shared by every caller, and setPromocionesBeanList replaces the whole
     * reference. Because get(i) on a LinkedList walks from one end, the index loops below cost
     * more per step as the list grows.
     */
    private static List<PromocionesBean> promocionesBeanList = new LinkedList<>();

    public void setOfertaDetallistaBean(Oferta ofertaDetallistaBean) {
        this.ofertaDetallistaBean = ofertaDetallistaBean;
    }

    public Oferta getOfertaDetallistaBean() {
        return ofertaDetallistaBean;
    }

    public void setProductoOfertaDetallistaBeanList(List<ProductoAsociado> productoOfertaDetallistaBeanList) {
        this.productoOfertaDetallistaBeanList = productoOfertaDetallistaBeanList;
    }

    public List<ProductoAsociado> getProductoOfertaDetallistaBeanList() {
        return productoOfertaDetallistaBeanList;
    }

    public void setNivel(long nivel) {
        this.nivel = nivel;
    }

    public long getNivel() {
        return nivel;
    }

    public static void setPromocionesBeanList(List<PromocionesBean> promocionesBeanList) {
        Log.v(TAG, "set promotions");
        PromocionesBean.promocionesBeanList = promocionesBeanList;
    }

    public static List<PromocionesBean> getPromocionesBeanList() {
        return promocionesBeanList;
    }


    /**
     * Returns the strings "1" up to value, so 3 gives ["1","2","3"]; zero or a negative value
     * gives an empty list.
     */
    public static List<String> getLevels(long value){
        List<String> listLevels = new LinkedList<String>();
        for(int i = 0; i<value; i++){
            listLevels.add((i+1)+"");
        }

        return listLevels;
    }


    /**
     * Returns the nivel of the first bean whose Oferta has this oferdId, or 0 when none does.
     */
    public static long getMaxLevel(long promotionSelected){
        for (int i = 0; i < getPromocionesBeanList().size(); i++) {
            if(getPromocionesBeanList().get(i).getOfertaDetallistaBean().getOferdId() == promotionSelected)
                return getPromocionesBeanList().get(i).getNivel();
        }

        return 0;
    }


    /**
     * The first element seeds the set, and any later add that succeeds means a value not seen
     * before, so the result is false. An empty or one-element list gives true. Example: ["2","2"]
     * gives true and ["1","2"] gives false.
     */
    public static boolean isListOfSameElements(List<? extends Object> list)
    {
        Set<Object> s = new HashSet<Object>(list.size());

        for(Object p : list)
        {
            if(s.isEmpty())
            {
                s.add(p);
            }
            else
            {
                if(s.add(p))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Starts from 0, so an empty list, or one whose levels are all zero or negative, gives 0.
     */
    public static long getMaxLevelAssociate(List<ProductoAsociado> pl){
        long max = 0;
        for(int i = 0; i<pl.size(); i++){
            if(max < pl.get(i).getNivel())
                max = pl.get(i).getNivel();
        }

        return max;
    }

    /**
     * 0 Otro escenario, 1 Escalera Normal, 2 Escalera Variante o 3 sin opciones
     */
    public static String[] getLevelTypeAndBase(long promotionSelected){
        boolean baseWithError = false;
        // The default 3 survives when all levels agree but none is "1", including when no bean has
        // this id and the map stays empty.
        int responseType = 3;
        String identifierBase = null;

        Map<String, String> mProductos = new HashMap<>();
        for (PromocionesBean promotionsBeanTmp : getPromocionesBeanList()) {
            if(promotionsBeanTmp.getOfertaDetallistaBean().getOferdId() == promotionSelected){

                int x = 0;
                // The first product's id becomes the base. A repeated id sets baseWithError, and
                // its later nivel overwrites the earlier one in the map.
                for(ProductoAsociado pa:promotionsBeanTmp.getProductoOfertaDetallistaBeanList()){
                    if(x==0)
                        identifierBase = String.valueOf(pa.getId());

                    if(mProductos.containsKey(pa.getId()+""))
                        baseWithError = true;
                    mProductos.put(pa.getId()+"", pa.getNivel()+"");
                    x++;
                }
                break;
            }
        }
        String[] responseArray = new String[2];

        List<String> aProductos = new ArrayList<>();
        for (Map.Entry< String, String > entry : mProductos.entrySet())
        {
            aProductos.add(entry.getValue());
        }

        // Examples: levels 1,1 with distinct ids give 1; levels 1,2 give 0; ids A,A both at level
        // 1 collapse to one entry with the error flag and give 2; levels 2,2 give 3.
        boolean equals = isListOfSameElements(aProductos);
        if(!equals)
            responseType = 0;
        else if(aProductos.contains("1")){

            if(!baseWithError)
                responseType = 1;
            else
                responseType = 2;
        }

        // Element 0 is the type as text and element 1 is the base id, which is null when no bean
        // matched or the matched bean had no products.
        responseArray[0] = responseType+"";
        responseArray[1] = identifierBase;

        return responseArray;
    }

    public static void addPromotionBeanToList(PromocionesBean pb) {
        if (promocionesBeanList != null) {
            for (int i = 0; i < promocionesBeanList.size(); i++) {
                long idFile = promocionesBeanList.get(i).getOfertaDetallistaBean().getOferdId();
                long idUp = pb.getOfertaDetallistaBean().getOferdId();

                if (idFile == idUp) {
                    promocionesBeanList.remove(i);
                    // Setting i to -1 restarts the scan at 0 after the loop increment, so shifted
                    // entries are checked again and every earlier bean with this id is gone before
                    // the lookup below.
                    i = -1;
                }
            }
        }

        // When no stored promotion with st above zero matches, the new bean is dropped, and the
        // beans removed above stay removed.
        Promociones promocion = Promociones.lookForOwnPromotion(pb);
        if(promocion != null) {
            pb.getOfertaDetallistaBean().setPromociones(promocion);
            promocionesBeanList.add(pb);
        }
    }

    public static void removeFromListIfExist(long offerId) {
        if (PromocionesBean.getPromocionesBeanList() != null && PromocionesBean.getPromocionesBeanList().size()>0) {
            for (int i = 0; i < PromocionesBean.getPromocionesBeanList().size(); i++) {
                if (PromocionesBean.getPromocionesBeanList().get(i).getOfertaDetallistaBean().getOferdId() == offerId) {
                    PromocionesBean.getPromocionesBeanList().remove(i);
                    i = -1;
                }
            }
        }
    }

    /**
     * Matches on the campaniaId of each bean's attached promotion rather than on an offer id.
     */
    public static void removeFromListIfExist(String idCampain) {
        if (PromocionesBean.getPromocionesBeanList() != null && PromocionesBean.getPromocionesBeanList().size()>0) {
            for (int i = 0; i < PromocionesBean.getPromocionesBeanList().size(); i++) {
                if (PromocionesBean.getPromocionesBeanList().get(i).getOfertaDetallistaBean().getPromociones().getCampaniaId().equals(idCampain)) {
                    PromocionesBean.getPromocionesBeanList().remove(i);
                    // restart the scan from the first element
                    i = -1;
                }
            }
        }
    }

    public static void removeIfExist(String idPromocion) {
        if (PromocionesBean.getPromocionesBeanList() != null && PromocionesBean.getPromocionesBeanList().size()>0) {
            for (int i = 0; i < PromocionesBean.getPromocionesBeanList().size(); i++) {
                if (PromocionesBean.getPromocionesBeanList().get(i).getOfertaDetallistaBean().getPromociones().getIdPromociones().equals(idPromocion)) {
                    PromocionesBean.getPromocionesBeanList().remove(i);
                    // restart the scan from the first element
                    i = -1;
                }
            }
        }
    }


    /**
     * Compares the text id with the decimal form of the attached promotion's oferdId, so "42"
     * matches 42 but "042" does not; the first matching bean's Oferta is returned, otherwise null.
     */
    public static Oferta getOfferById(String id){

        if(PromocionesBean.getPromocionesBeanList() != null && PromocionesBean.getPromocionesBeanList().size()>0){
            for (int i = 0; i < PromocionesBean.getPromocionesBeanList().size(); i++) {
                if (id.equals(String.valueOf(PromocionesBean.getPromocionesBeanList().get(i).getOfertaDetallistaBean().getPromociones().getOferdId())))
                    return PromocionesBean.getPromocionesBeanList().get(i).getOfertaDetallistaBean();
            }

        }

        return null;

    }
 }
