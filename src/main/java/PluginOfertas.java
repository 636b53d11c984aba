/*
 * A Cordova plugin that exposes offer limits, promotions, offer state and sales lookups to
 * JavaScript through named actions. execute picks the branch by the exact action string. It passes
 * positional arguments on to Limite, Oferta, OfferUtil and VentasUtilities, and answers with
 * Gson-serialized JSON strings. Only descargaImagenes leaves the bridge thread: it runs the
 * per-promotion downloads one after another on Cordova's thread pool. Every recognised action
 * returns true and unknown ones return false.
 */
import android.util.Log;

import com.google.gson.Gson;
import com.dalrotec.ofertas.bean.Producto;
import com.dalrotec.ofertas.bean.PromocionesBean;
import com.dalrotec.ofertas.storage.Limite;
import com.dalrotec.ofertas.storage.Oferta;
import com.dalrotec.ofertas.task.DowloadFileTask;
import com.dalrotec.ofertas.util.OfferUtil;
import com.dalrotec.ofertas.ventas.VentasUtilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class PluginOfertas extends CordovaPlugin {

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		Log.v(null, "Init Plugins Ofertas VM");
	}

	@Override
	public boolean execute(String accion, JSONArray datos, final CallbackContext callbackContext) throws JSONException {
		Log.i("PLUGIN OFERTAS EXECUTE SUCCESS", "execute function: "+accion);
		if(accion.equals("limiteGetAll")){
			// The answer is a JSON string, not a JSONObject, so JavaScript receives text to parse.
			callbackContext.success(new Gson().toJson(Limite.getAll()));
		}else if(accion.equals("limiteGetByOfertaId")){
			execGetLimite(datos.getString(0), callbackContext);
		}else if (accion.equals("limiteUpdate")) {
			// The argument is one offer's limits, in the JSON that limiteGetByOfertaId answers.
			Limite limite = new Gson().fromJson(datos.getString(0), Limite.class);
			// On success the parsed Limite is sent back serialized, so the caller sees exactly
			// what Gson read from its argument.
			if (Limite.update(limite)) {
				callbackContext.success(new Gson().toJson(limite));
			} else {
				callbackContext.error("No se pudo actualizar el límite");
			}
		}else if (accion.equals("descargaImagenes")) {
			execDescargaImagenes(callbackContext);
		}else if (accion.equals("initPlugin")) {
			Log.i("PLUGIN OFERTAS", "initPlugin");
			try {
				Log.i("PLUGIN OFERTAS", "initPlugin 1");
				// Arguments 0 and 1 go to VentasUtilities.initPlugin unchanged. If it throws, the
				// stack trace is printed and no answer is sent.
				VentasUtilities.initPlugin(this.cordova.getActivity(), datos.getString(0), datos.getString(1));
				Log.i("PLUGIN OFERTAS", "initPlugin 2");
				callbackContext.success("success");
			} catch(Exception e) {
				Log.i("PLUGIN OFERTAS", "initPlugin 3");
				e.printStackTrace();
			}
		}else if (accion.equals("getOfferList")) {
			execGetOfferList(datos, callbackContext);
		}else if (accion.equals("getAllPromotions")) {
			Log.i("PLUGIN OFERTAS EXECUTE SUCCESS", "LOG-1");
			execGetAllPromotions(callbackContext);
		}else if (accion.equals("enableOffer")) {
			// enableOffer and disableOffer call the same method and differ only in the boolean
			// flag.
			OfferUtil.pauseOfferWithSameProduct(datos.getString(0),  true);
		}else if (accion.equals("disableOffer")) {
			OfferUtil.pauseOfferWithSameProduct(datos.getString(0),  false);
		}else if (accion.equals("blockOffer")) {
			OfferUtil.blockOffer(datos.getString(0));
		}else if (accion.equals("update")) {
			// The four update arguments are passed by position: idPromocion, ofertasAsignadas, ofertasDisponibles, st.
			execUpdateOffer(datos.getString(0), datos.getString(1), datos.getString(2), datos.getString(3));
		}else if (accion.equals("enablePublicity")) {
			updatePublicity(datos, true);
		}else if (accion.equals("disablePublicity")) {
			updatePublicity(datos,  false);
		}else {
			// Returning false makes Cordova answer "invalid action".
			return false;
		}
		return true;
	}

	/**
	 * A null from getByOfertaId becomes an error that names the requested id.
	 */
	private void execGetLimite(String idOferta, CallbackContext callbackContext) {
		Limite limite = Limite.getByOfertaId(idOferta);
		if (limite != null) {
			callbackContext.success(new Gson().toJson(limite));
		} else {
			callbackContext.error("La oferta " + idOferta + " no tiene límites");
		}
	}

	/**
	 * Downloads the files of each of the store's promotions and answers, once all are done, which
	 * offers got them: {"oferdId": true|false}.
	 */
	private void execDescargaImagenes(final CallbackContext callbackContext) {
		// Each task's get() blocks until that download ends, so the loop runs on the pool rather
		// than the bridge thread, and the downloads are sequential.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				// LinkedHashMap keeps the JSON keys in the order the promotions were returned.
				Map<String, Boolean> descargadas = new LinkedHashMap<String, Boolean>();
				List<PromocionesBean> promociones = Oferta.getAllPromotions();
				try {
					// A null promotion list is treated as empty, so the answer is "{}".
					for (PromocionesBean promocion : promociones != null ? promociones : new ArrayList<PromocionesBean>()) {
						// If two promotions share an oferdId, the later result overwrites the
						// earlier one.
						descargadas.put(String.valueOf(promocion.getOfertaDetallistaBean().getOferdId()),
								new DowloadFileTask(promocion, cordova.getActivity()).execute().get());
					}
					callbackContext.success(new Gson().toJson(descargadas));
				} catch (Exception e) {
					// One failing download ends the loop, and the results already collected are
					// not sent.
					callbackContext.error("descargaImagenes: " + e);
				}
			}
		});
	}

	private void execGetAllPromotions(CallbackContext callbackContext) {
		Log.i("PLUGIN OFERTAS EXECUTE SUCCESS", "LOG-2");
		List<PromocionesBean> promocionesBeanList = Oferta.getAllPromotions();
    	Log.i("PLUGIN OFERTAS EXECUTE SUCCESS", "LOG-3");
    	Gson gson = new Gson();
    	Log.i("PLUGIN OFERTAS EXECUTE SUCCESS", "LOG-4");
    	// Gson serializes a null list as the text "null".
    	String resultado = gson.toJson(promocionesBeanList);
    	Log.i("PLUGIN OFERTAS EXECUTE SUCCESS", "LOG-5");
		callbackContext.success(resultado);
	}

	private void execGetOfferList(JSONArray datos, CallbackContext callbackContext) {
		List<Producto> cartList = new ArrayList<Producto>();
    	Gson gson = new Gson();
    	try {
			// Argument 0 must be a JSONArray of product objects. Each element is turned back into
			// text and parsed by Gson as a Producto.
			for (int i = 0; i < ((JSONArray) datos.get(0)).length(); i++) {
				cartList.add(gson.fromJson(((JSONArray) datos.get(0)).get(i).toString(), Producto.class));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// If any element fails, the cart is reset to empty, so offers are computed for no
			// products rather than for a partial cart.
			cartList = new ArrayList<Producto>();
		}
        String resultado = gson.toJson(VentasUtilities.getOfferList(cartList));
        callbackContext.success(resultado);
	}

	private void execUpdateOffer(String idPromocion, String ofertasAsignadas, String ofertasDisponibles, String st){		
		Oferta.update(idPromocion, ofertasAsignadas, ofertasDisponibles, st);
	}

	private void updatePublicity(JSONArray args, boolean publicity){
		Log.i("PluginOfertas", "updatePublicity|args " + args);
		List<String> ids = new ArrayList<String>();
		try {
			String aux = args.toString();
			// Strips the outer brackets so that args [["1","2"]] becomes ["1","2"]. Args of
			// ["1","2"] become "1","2", which fails to parse, so nothing is updated.
			aux = aux.substring(1, aux.length() - 1);
			JSONArray array = new JSONArray(aux);
			Log.i("PluginOfertas", "array " + array);
			Log.i("PluginOfertas", "updatePublicity|array " + array);
			for (int i = 0; i < array.length(); i++) {
				Log.i("PluginOfertas", "array " + array.get(i).toString());
				// Elements are stored as strings, so the number 12 becomes "12".
				ids.add(array.get(i).toString());
			}
			// This is reached only after every id was read; a parse failure skips the update
			// entirely.
			OfferUtil.updatePublicity(ids, publicity);
		} catch (JSONException e) {
			Log.e("PluginOfertas", "JSONException " + e);
			e.printStackTrace();
		}
	}

}
