/*
 * Keeps a process-wide list of promotions and coordinates it with the bean list held by
 * PromocionesBean. addPromotions stores or replaces an entry by oferdId, and for a newly appended
 * entry it subscribes a Firebase query so that later database changes reach
 * PluginOfertas.evaluateQuerySnapshot. isPromotionOk and lookForOwnPromotion count an entry as
 * usable only when its st is above zero. PromocionesBean.addPromotionBeanToList depends on this
 * through lookForOwnPromotion, so a promotion has to be stored here before its bean can be kept.
 * The removal methods clear matching entries from one or both lists.
 */
package com.dalrotec.ofertas.bean;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dalrotec.ofertas.PluginOfertas;
import com.dalrotec.ofertas.query.QueryPromotions;

import java.util.ArrayList;
import java.util.List;

public class Promociones {
    public static final String TAG = "Main";
    private String idPromociones;
    private long oferdId;
    private long ofertasAsignadas;
    private long ofertasDisponibles;
    private long ofertasRestantes;
    /**
     * Compared against zero by isPromotionOk and lookForOwnPromotion; only a value above zero
     * makes this entry count as usable.
     */
    private long st;
    private long reembolsoId;
    /**
     * Static, so one list is shared by every caller in the process; setPromocionesList swaps the
     * whole reference, and addPromotions recreates it when it has been set to null.
     */
    private static List<Promociones> promocionesList = new ArrayList<>();
    private String campaniaId;
    private List<String> publicidad;
    private boolean statusReto;

    public String getIdPromociones() {
        return idPromociones;
    }

    public void setIdPromociones(String idPromociones) {
        this.idPromociones = idPromociones;
    }

    public long getOferdId() {
        return oferdId;
    }

    public void setOferdId(long oferdId) {
        this.oferdId = oferdId;
    }

    public long getOfertasAsignadas() {
        return ofertasAsignadas;
    }

    public void setOfertasAsignadas(long ofertasAsignadas) {
        this.ofertasAsignadas = ofertasAsignadas;
    }

    public long getOfertasDisponibles() {
        return ofertasDisponibles;
    }

    public void setOfertasDisponibles(long ofertasDisponibles) {
        this.ofertasDisponibles = ofertasDisponibles;
    }

    public long getSt() {
        return st;
    }

    public void setSt(long st) {
        this.st = st;
    }

    /**
     * Replaces the shared list without registering any listener for its entries; only
     * addPromotions subscribes a query per promotion.
     */
    public static void setPromocionesList(List<Promociones> promocionesList) {
        Promociones.promocionesList = promocionesList;
    }

    public static List<Promociones> getPromocionesList() {
        return promocionesList;
    }

    public void setCampaniaId(String campaniaId) {
        this.campaniaId = campaniaId;
    }

    public String getCampaniaId() {
        return campaniaId;
    }

    public void setOfertasRestantes(long ofertasRestantes) {
        this.ofertasRestantes = ofertasRestantes;
    }

    public long getOfertasRestantes() {
        return ofertasRestantes;
    }

    public void setPublicidad(List<String> publicidad) {
        this.publicidad = publicidad;
    }

    public List<String> getPublicidad() {
        return publicidad;
    }

    public void setReembolsoId(long reembolsoId) {
        this.reembolsoId = reembolsoId;
    }

    public long getReembolsoId() {
        return reembolsoId;
    }

    public void setStatusReto(boolean statusReto) {
        this.statusReto = statusReto;
    }

    public boolean isStatusReto() {
        return statusReto;
    }

    /**
     * A null argument is ignored. A null list is replaced by an empty one first. Every stored
     * entry with the same oferdId is replaced by the argument, and the argument is appended only
     * when nothing matched. After that, for a promotion not stored before, a value listener is
     * registered on the query built for this promotion; a stored one keeps the listener it has.
     */
    public static void addPromotions(final Promociones promociones){
        if(promociones == null){
            Log.i(Promociones.TAG, ".:CRASH REPORT 137. promociones ==null");
            return;
        }

        if(promocionesList == null){
            promocionesList = new ArrayList<>();
            Log.i(Promociones.TAG, ".:CRASH REPORT 137. Promociones.promocionesList ==null");
        }
        Log.i(Promociones.TAG, ".:CRASH REPORT 148. 0"+promocionesList.size());
        // Set when at least one stored entry shares the offer id; it decides both whether to
        // append and whether a listener is registered further down.
        boolean isSimilar = false;
        if(promocionesList.size() > 0) {
            Log.i(Promociones.TAG, ".:CRASH REPORT 148.".concat(promocionesList + ""));
            // replace every entry with the same offer id, append if none matched
            for (int i = promocionesList.size() - 1; i >= 0; i--) {
                long idFile= 0;
                long idUp = 0;

                // Null slots are skipped, so a null entry is never compared or replaced.
                if (promocionesList.get(i) != null) {
                    idFile = promocionesList.get(i).getOferdId();
                    idUp = promociones.getOferdId();
                    Log.i(Promociones.TAG, ".:CRASH REPORT 137. " + promocionesList.size() + " Promociones.promocionesList.get(" + i + ").getOferdId()" + idFile);
                    Log.i(Promociones.TAG, ".:CRASH REPORT 137.  promociones.getOferdId()" + idUp);

                    // Example: with stored ids [5, 7, 5] and an argument with id 5, positions 2
                    // and 0 are replaced, 7 is left alone, and nothing is appended.
                    if (idFile == idUp) {
                        promocionesList.set(i, promociones);
                        isSimilar = true;

                    }
                }
            }

            if (!isSimilar)
                promocionesList.add(promociones);
        }else{
            promocionesList.add(promociones);
        }

        Log.i(Promociones.TAG, ".:promocionesBean:.");
        // A replacement returns here, so only an appended promotion reaches the query below.
        if(isSimilar)
            return;
        // QueryPromotions builds the query from this promotion; a null result leaves the promotion
        // stored but with no subscription.
        Query query =  new QueryPromotions().getQuery(promociones);
        if(query != null){
            query.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Snapshots with no value are logged and not passed on, so
                    // evaluateQuerySnapshot only receives data that exists.
                    if(dataSnapshot.getValue() != null) {
                        Log.v(Promociones.TAG, "dataSnapshot value " + dataSnapshot);
                        PluginOfertas.evaluateQuerySnapshot(dataSnapshot);
                    } else {
                        Log.e(Promociones.TAG, "dataSnapshot value " + dataSnapshot.getValue());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }else{
            Log.e(Promociones.TAG, "query null");
        }
    }

    /**
     * Swaps the Promociones attached to the first bean whose attached promotion has the same
     * idPromociones, and leaves later matches alone. A null or empty bean list makes this a no-op,
     * and the shared promotion list is not touched.
     */
    public static void updatePromotions(Promociones promociones) {
       if(PromocionesBean.getPromocionesBeanList() == null || PromocionesBean.getPromocionesBeanList().size() <=0)
           return;
        for (int i = 0; i < PromocionesBean.getPromocionesBeanList().size(); i++) {
            if (PromocionesBean.getPromocionesBeanList().get(i).getOfertaDetallistaBean().getPromociones().getIdPromociones().equals(promociones.getIdPromociones())) {
                PromocionesBean.getPromocionesBeanList().get(i).getOfertaDetallistaBean().setPromociones(promociones);
                break;
            }
        }
    }

    /**
     * Removes every bean whose attached promotion has the same idPromociones, without touching the
     * shared promotion list; walking from the end lets remove(i) run without shifting entries
     * still to be checked.
     */
    public static void removeCampainFromListIfExist(Promociones promociones) {
        if (PromocionesBean.getPromocionesBeanList() != null && PromocionesBean.getPromocionesBeanList().size()>0) {
            for (int i = PromocionesBean.getPromocionesBeanList().size() - 1; i >= 0; i--) {
                if (PromocionesBean.getPromocionesBeanList().get(i).getOfertaDetallistaBean().getPromociones().getIdPromociones().equals(promociones.getIdPromociones())) {
                    PromocionesBean.getPromocionesBeanList().remove(i);
                }
            }
        }
    }

    /**
     * Removes every stored promotion with the same idPromociones. It then removes beans by the
     * argument's oferdId on every call, including when the promotion list was null or empty and
     * only the error log ran.
     */
    public static void removeFromListIfExist(Promociones promociones){
        Log.w(Promociones.TAG, ".:removeFromListIfExist:.");
        if(getPromocionesList()!= null && getPromocionesList().size()>0){
            for (int i = getPromocionesList().size()-1; i >=0; i--) {
                if (getPromocionesList().get(i).getIdPromociones().equals(promociones.getIdPromociones())) {
                    promocionesList.remove(i);
                }
            }
        }else{
            Log.e(Promociones.TAG, "removeFromListIfExist|promotion list "+((getPromocionesList() != null)? getPromocionesList().size() : "null"));
        }

        PromocionesBean.removeFromListIfExist(promociones.getOferdId());
    }

    /**
     * Matches by idPromociones against the bean's attached promotion and returns true on the first
     * stored entry that also has st above zero; a null or empty list gives false.
     */
    public static boolean isPromotionOk(PromocionesBean pb){
        if(Promociones.promocionesList !=  null && Promociones.promocionesList.size() > 0){
            for (int i = 0; i < Promociones.promocionesList.size(); i++) {
                if (Promociones.promocionesList.get(i).getIdPromociones().equals(pb.getOfertaDetallistaBean().getPromociones().getIdPromociones()) && Promociones.promocionesList.get(i).getSt() > 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Matches the bean's Oferta oferdId against each stored promotion's oferdId and returns the
     * first match whose st is above zero; a match at zero or below is passed over and the search
     * continues. Example: stored [(id 9, st 0), (id 9, st 2)] returns the second.
     */
    public static Promociones lookForOwnPromotion(PromocionesBean pb){
        if(getPromocionesList()!= null){
            for (int i = 0; i < getPromocionesList().size(); i++) {
                long promotionId = pb.getOfertaDetallistaBean().getOferdId();
                long promotionId2 = getPromocionesList().get(i).getOferdId();
                if (promotionId == promotionId2) {
                   if(getPromocionesList().get(i).getSt() > 0) {
                       return getPromocionesList().get(i);
                   }
                 }
            }
        }

        return null;
    }

    /**
     * With no break in the loop, the last bean with the same oferdId wins. st is not checked here,
     * and null comes back when nothing matches or the bean list is null.
     */
    public static PromocionesBean lookForOwnPromotionBean(Promociones promocion){
        PromocionesBean promocionesBeanTmp = null;
        if(PromocionesBean.getPromocionesBeanList()!= null){
            for (int i = 0; i < PromocionesBean.getPromocionesBeanList().size(); i++) {
                long promotionId = promocion.getOferdId();
                long promotionId2 = PromocionesBean.getPromocionesBeanList().get(i).getOfertaDetallistaBean().getOferdId();
                if(promotionId == promotionId2)
                    promocionesBeanTmp =  PromocionesBean.getPromocionesBeanList().get(i);
            }
        }
        return promocionesBeanTmp;
    }

    /**
     * Walks backwards so that remove(i) leaves the indices still to be visited valid; each removal
     * also drops beans whose attached promotion has the same id, through
     * PromocionesBean.removeIfExist.
     */
    public static void removePromotionIfExist(String idPromotion){
        if(getPromocionesList()!= null){
            for (int i =  getPromocionesList().size()-1; i>=0; i--) {
                Log.i(TAG, "listIdPromotion "+ promocionesList.get(i).getIdPromociones()+" vs "+ idPromotion);
                if(promocionesList.get(i).getIdPromociones().equals( idPromotion)){
                    promocionesList.remove(i);
                    PromocionesBean.removeIfExist(idPromotion);
                }
            }

        } else
            Log.e(TAG, "promotions list null");

        Log.i(Promociones.TAG, ""+((getPromocionesList() != null)? getPromocionesList().size() : "null"));
    }

    /**
     * Compares the argument with each stored promotion's campaniaId, not its idPromociones, and
     * returns true on the first equal one.
     */
    public static boolean existCampain(String idPromotion){
        if(getPromocionesList()!= null){
            for (int i = 0; i< getPromocionesList().size(); i++) {
                if(promocionesList.get(i).getCampaniaId().equals(idPromotion))
                    return true;
            }
        }
        else
            Log.e(TAG, "promotions list null");

        return false;
    }
}
