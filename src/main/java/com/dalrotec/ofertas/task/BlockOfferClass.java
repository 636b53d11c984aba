/*
 * Two background tasks act on offers through OfferUtil. BlockOffer looks up each given promotion
 * id in PromocionesBean and blocks that offer's promotion. UpdateBlockOffer scans all loaded
 * promotions for blocked offers that have not yet ended and passes each offer id to
 * OfferUtil.pauseOfferWithSameProduct with true. Both read the shared PromocionesBean list, so it
 * must be loaded before they run.
 */
package com.dalrotec.ofertas.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalrotec.ofertas.bean.PromocionesBean;
import com.dalrotec.ofertas.storage.Oferta;
import com.dalrotec.ofertas.util.OfferUtil;
import com.dalrotec.ofertas.util.ParametrosGenerales;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class BlockOfferClass {
	public static final String TAG = "main";

	public static class BlockOffer extends AsyncTask<Void, Void, Void> {

		private List<String> idPromotions;

	    public BlockOffer(List<String> idPromotions) {
	    	this.idPromotions = idPromotions;
	    }
	    
		@Override
		protected Void doInBackground(Void... params) {
			
			for (int i = 0; i < idPromotions.size(); i++) {
				Oferta oferta = PromocionesBean.getOfferById(idPromotions.get(i));
				
				if (oferta != null) {
					// Blocks by the id of the offer's Promociones, not by the id passed in. Ids
					// with no matching offer are logged and skipped.
					OfferUtil.blockOffer(oferta.getPromociones().getIdPromociones());
				} else {
					Log.e(TAG, "BlockOffer|oferta null");
				}
			}
			
			return null;
		}
	}

	/**
	 * Runs on the calling task's background thread, making one OfferUtil call per id in list
	 * order; an empty list does nothing.
	 */
	private static void executeUpdate(List<String> list) {
		for (int i = 0; i < list.size(); i++) {
			OfferUtil.pauseOfferWithSameProduct(list.get(i), true);
		}
	}

	public static class UpdateBlockOffer extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			List<String> list = new LinkedList<>();

			if(PromocionesBean.getPromocionesBeanList() != null && PromocionesBean.getPromocionesBeanList().size() > 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());

				for (int i = 0; i < PromocionesBean.getPromocionesBeanList().size(); i++) {
					String strFechaFin = PromocionesBean.getPromocionesBeanList().get(i).getOfertaDetallistaBean().getFechaFin();

					try {
						Calendar calendarFechaFin = Calendar.getInstance();
						// A date that fails to parse throws ParseException, which is caught below,
						// so only this entry is skipped and the scan goes on.
						calendarFechaFin.setTime(ParametrosGenerales.isoDateFormat.parse(strFechaFin));

						Log.i(TAG, "calendar " + calendar.getTime().toString());
						Log.i(TAG, "calendarFechaFin " + calendarFechaFin.getTime().toString());

						// Keeps an offer only if now is strictly before its end date and its st
						// equals OFERTA_BLOQUEADA. For example, a blocked offer ending tomorrow is
						// kept, but one that ended an hour ago is not.
						if (calendar.getTime().getTime() < calendarFechaFin.getTime().getTime()
								&& PromocionesBean.getPromocionesBeanList().get(i).getOfertaDetallistaBean().getPromociones().getSt() == ParametrosGenerales.OFERTA_BLOQUEADA) {

							list.add(String.valueOf(PromocionesBean.getPromocionesBeanList().get(i).getOfertaDetallistaBean().getOferdId()));
						}

					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			} else {
				Log.e(TAG, "doInBackground promotions list" + (PromocionesBean.getPromocionesBeanList() == null ? "null":PromocionesBean.getPromocionesBeanList().size()));
			}

			executeUpdate(list);

			return null;
		}

	}
}
