import android.util.Log;

import com.google.gson.Gson;
import com.dalrotec.ofertas.bean.Producto;
import com.dalrotec.ofertas.bean.PromocionesBean;
import com.dalrotec.ofertas.storage.Limite;
import com.dalrotec.ofertas.storage.Oferta;
import com.dalrotec.ofertas.util.OfferUtil;
import com.dalrotec.ofertas.ventas.VentasUtilities;

import java.util.ArrayList;
import java.util.List;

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
			// The Limite actions return true but send no callback.
			Limite.getAll();
			return true;
		}else if(accion.equals("limiteGetByOfertaId")){
			Limite.getByOfertaId(datos.getString(0));
			return true;
		}else if (accion.equals("limiteUpdate")) {
			Limite.getByOfertaId(datos.getString(0));
			return true;
		}else if (accion.equals("descargaImagenes")) {
		}else if (accion.equals("initPlugin")) {
			Log.i("PLUGIN OFERTAS", "initPlugin");
			try {
				Log.i("PLUGIN OFERTAS", "initPlugin 1");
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
			OfferUtil.pauseOfferWithSameProduct(datos.getString(0),  true);
		}else if (accion.equals("disableOffer")) {
			OfferUtil.pauseOfferWithSameProduct(datos.getString(0),  false);
		}else if (accion.equals("blockOffer")) {
			OfferUtil.blockOffer(datos.getString(0));
		}else if (accion.equals("update")) {
			// The four update arguments are passed by position: start, end, id, tiendas.
			execUpdateOffer(datos.getString(0), datos.getString(1), datos.getString(2), datos.getString(3));
		}else if (accion.equals("enablePublicity")) {
			updatePublicity(datos, true);
		}else if (accion.equals("disablePublicity")) {
			updatePublicity(datos,  false);
		}
		// Every branch except the three Limite ones ends here and returns false, including those
		// that already sent a callback.
		return false;
	}

	private void execGetAllPromotions(CallbackContext callbackContext) {
		Log.i("PLUGIN OFERTAS EXECUTE SUCCESS", "LOG-2");
		List<PromocionesBean> promocionesBeanList = Oferta.getAllPromotions();
    	Log.i("PLUGIN OFERTAS EXECUTE SUCCESS", "LOG-3");
    	Gson gson = new Gson();
    	Log.i("PLUGIN OFERTAS EXECUTE SUCCESS", "LOG-4");
    	String resultado = gson.toJson(promocionesBeanList);
    	Log.i("PLUGIN OFERTAS EXECUTE SUCCESS", "LOG-5");
		callbackContext.success(resultado);
	}

	private void execGetOfferList(JSONArray datos, CallbackContext callbackContext) {
		List<Producto> cartList = new ArrayList<Producto>();
    	Gson gson = new Gson();
    	try {
			// Index 0 must be a JSON array of product objects; each element is turned back into
			// JSON text and parsed by Gson into Producto.
			for (int i = 0; i < ((JSONArray) datos.get(0)).length(); i++) {
				cartList.add(gson.fromJson(((JSONArray) datos.get(0)).get(i).toString(), Producto.class));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// On a JSON error the list is reset, so getOfferList gets no products rather than a
			// partial list.
			cartList = new ArrayList<Producto>();
		}
        String resultado = gson.toJson(VentasUtilities.getOfferList(cartList));
        callbackContext.success(resultado);
	}

	private void execUpdateOffer(String start, String end, String id, String tiendas){		
		Oferta.update(start, end, id, tiendas);
	}

	private void updatePublicity(JSONArray args, boolean publicity){
		Log.i("PluginOfertas", "updatePublicity|args " + args);
		List<String> ids = new ArrayList<String>();
		new Gson();
		try {
			String aux = args.toString();
			// Strips the outer brackets of the argument array: [["1","2"]] becomes ["1","2"], so
			// the ids must arrive wrapped in one inner array.
			aux = aux.substring(1, aux.length() - 1);
			JSONArray array = new JSONArray(aux);
			Log.i("PluginOfertas", "array " + array);
			Log.i("PluginOfertas", "updatePublicity|array " + array);
			for (int i = 0; i < array.length(); i++) {
				Log.i("PluginOfertas", "array " + array.get(i).toString());
				// Each element is kept as its toString text, so the number 7 becomes "7".
				ids.add(array.get(i).toString());
			}
			// Reached only when parsing succeeds; on a JSON error nothing is updated.
			OfferUtil.updatePublicity(ids, publicity);
		} catch (JSONException e) {
			Log.e("PluginOfertas", "JSONException " + e);
			e.printStackTrace();
		}
	}

}
