/*
 * Pairs a promotion id and an offer id with a list of ProductLimit entries, and keeps one static
 * list of such beans shared by the whole process. setOfferLimitBeanList replaces that list,
 * logging each entry or an error when the new list is null or empty. addOfferLimitToList first
 * drops every entry with the same oferd_id and then appends the bean, so the list holds at most
 * one bean per offer id.
 */
package com.dalrotec.ofertas.bean;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class OfferLimitBean {
    public static final String TAG = OfferLimitBean.class.getName();

    private String idPromotion, oferd_id;

    private List<ProductLimit> productLimits;

    /**
     * Shared by all instances and callers. It starts as an empty LinkedList, but
     * setOfferLimitBeanList can replace it with any list, including null.
     */
    private static List<OfferLimitBean> offerLimitBeanList = new LinkedList<>();

    public OfferLimitBean() {
    }

    public void setIdPromotion(String idPromotion) {
        this.idPromotion = idPromotion;
    }

    public String getIdPromotion() {
        return idPromotion;
    }

    public void setOferd_id(String oferd_id) {
        this.oferd_id = oferd_id;
    }

    public String getOferd_id() {
        return oferd_id;
    }

    public void setProductLimits(List<ProductLimit> productLimits) {
        this.productLimits = productLimits;
    }

    public List<ProductLimit> getProductLimits() {
        return productLimits;
    }

    public static void setOfferLimitBeanList(List<OfferLimitBean> offerLimitBeanList) {
        if (offerLimitBeanList != null && offerLimitBeanList.size() > 0) {
            for (int i = 0; i < offerLimitBeanList.size(); i++) {
                Log.i(TAG, "values --> " + offerLimitBeanList.get(i).toString());
            }
        } else {
            Log.e(TAG, "offerLimitBeanList NULL | 0");
        }
        OfferLimitBean.offerLimitBeanList = offerLimitBeanList;
    }

    public static List<OfferLimitBean> getOfferLimitBeanList() {
        return offerLimitBeanList;
    }

    public static void addOfferLimitToList(OfferLimitBean offerLimitBean) {
        //verificamos si oferlimitbean existe previamente y lo actualizamos
        if (offerLimitBean != null) {
            for (int i = 0; i < offerLimitBeanList.size(); i++) {
                if (offerLimitBeanList.get(i).getOferd_id().equals(offerLimitBean.getOferd_id())) {
                    offerLimitBeanList.remove(i);
                    // Restarts the scan from the front after each removal, since i = -1 becomes 0
                    // on the next i++, so every match is removed. Example: [A:"1", B:"2", C:"1"]
                    // plus D:"1" ends as [B, D].
                    i = -1;
                }
            }
        }
        offerLimitBeanList.add(offerLimitBean);
    }

    @Override
    public String toString() {
        // Prints the size of productLimits rather than its contents, or the word null when no list
        // is set.
        return "oferd_id " + oferd_id + " productLimits " + (productLimits != null ? productLimits.size() : "null");
    }
}
