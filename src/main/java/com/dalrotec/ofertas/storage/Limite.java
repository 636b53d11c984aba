package com.dalrotec.ofertas.storage;

import android.util.Log;

import com.dalrotec.ofertas.PluginOfertas;
import com.dalrotec.ofertas.bean.Dia;
import com.dalrotec.ofertas.bean.OfferLimitBean;
import com.dalrotec.ofertas.bean.ProductLimit;
import com.dalrotec.ofertas.task.OfferLimitTask;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Los límites de venta de una oferta de la tienda, tal como el motor los carga de
 * limitesPromociones (OfferLimitBean): sus productos con sus días. getByOfertaId devuelve null
 * cuando la oferta no tiene límites.
 */
public class Limite {

	public static final String TAG = Limite.class.getName();

	private String oferd_id;
	private List<ProductLimit> productLimits;

	private Limite(OfferLimitBean offerLimitBean) {
		oferd_id = offerLimitBean.getOferd_id();
		productLimits = offerLimitBean.getProductLimits();
	}

	public String getOferd_id() {
		return oferd_id;
	}

	public List<ProductLimit> getProductLimits() {
		return productLimits;
	}

	// Quita de limitesPromociones los límites de la oferta
	public static boolean delete(Limite tuplaLimite) {
		if (tuplaLimite == null || tuplaLimite.getOferd_id() == null || PluginOfertas.databaseReferenceLimites == null) {
			return false;
		}
		PluginOfertas.databaseReferenceLimites.updateChildren(Collections.<String, Object>singletonMap(tuplaLimite.getOferd_id(), null), PluginOfertas.completionListener);
		return true;
	}

	// Escribe en limitesPromociones cada día de cada producto de la oferta
	public static boolean update(Limite tuplaLimite) {
		if (tuplaLimite == null || tuplaLimite.getOferd_id() == null || tuplaLimite.getProductLimits() == null) {
			return false;
		}
		OfferLimitBean offerLimitBean = new OfferLimitBean();
		offerLimitBean.setOferd_id(tuplaLimite.getOferd_id());
		try {
			for (ProductLimit productLimit : tuplaLimite.getProductLimits()) {
				for (Dia dia : productLimit.getDias()) {
					ProductLimit productDay = new ProductLimit();
					productDay.setProd_id(productLimit.getProd_id());
					productDay.setCurrentDay(dia);
					new OfferLimitTask.UpdateOfferLimit(offerLimitBean, productDay).execute().get();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "update|Exception " + e);
			return false;
		}
		return true;
	}

	public static Limite getByOfertaId(String idOferta) {
		for (Limite limite : getAll()) {
			if (limite.getOferd_id().equals(idOferta)) {
				return limite;
			}
		}
		return null;
	}

	public static List<Limite> getAll() {
		List<Limite> limites = new LinkedList<>();
		for (OfferLimitBean offerLimitBean : OfferLimitBean.getOfferLimitBeanList()) {
			if (offerLimitBean != null) {
				limites.add(new Limite(offerLimitBean));
			}
		}
		return limites;
	}
}
