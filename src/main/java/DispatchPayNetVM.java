/*
 * A Cordova plugin that handles "getPayNetKey" by generating a reference from an issuer and a
 * mobile user and returning it to JavaScript as a plain string. execute reads the two values from
 * positions 0 and 1 and hands them to getPayNetKey. getPayNetKey does the check and the generation
 * in a Runnable on the UI thread, so execute returns before any answer is sent. An empty issuer or
 * user gets a fixed error message. An exception from RUGenerator is sent as error text. Any other
 * action is logged and returns false.
 */
import android.util.Log;

import mx.belnozo.paynet.rugen.RUGenerator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class DispatchPayNetVM  extends CordovaPlugin {
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		Log.v(null, "Init Plugins payNetVM");
	}

	@Override
	public boolean execute(String accion, JSONArray datos, final CallbackContext callbackContext) throws JSONException {
		Log.i("PLUGIN EXECUTE SUCCESS", "execute funciton");
		// The action name must match exactly, case included. A missing argument makes getString
		// throw a JSONException, which execute passes on to Cordova.
		if(accion.equals("getPayNetKey")){
			Log.i("SUCCESS", "getPayNetKey");
			String issuer = datos.getString(0);
			String userMovil = datos.getString(1);
			this.getPayNetKey(issuer,userMovil, callbackContext);
			return true;
		}else{
			//Si recibe una acción que no comproende entra aqui y regresa ERROR.
			Log.e("Error", "function Note Fond!");
			return false;
		}
	}


	/**
	 * Genera la referencia PayNet para el emisor y el usuario.
	 * @param issuer emisor
	 * @param userMovil usuario movil
	 * @param callbackContext contexto para regresar el resultado
	 */
	private void getPayNetKey(final String issuer, final String userMovil, final CallbackContext callbackContext) {
		Log.i("PLUGIN EXECUTE SUCCESS - ", "getPayNetKey runOnUiThread");
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// The length check runs inside the Runnable, so even the empty-input error is
				// delivered asynchronously. For example, issuer "" gives the fixed error message
				// and createRU is not called.
				if(issuer.length()>0 && userMovil.length()>0)
				{
					try{
						RUGenerator ruGenerator = new RUGenerator();
						String ruNumber = ruGenerator.createRU(issuer, userMovil);
						// The generated reference is written to the verbose log before it is
						// returned.
						Log.v("PayNet", "getPayNetKey() ruGenerator: " + ruNumber);
						callbackContext.success(ruNumber);
					}
					catch (Exception e) 
					{
						callbackContext.error(" "+e);
					}
				}
				else{
					callbackContext.error("No se tiene toda la información para realizar el proceso");
				}
			}
		});
	}

}
