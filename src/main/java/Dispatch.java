import android.util.Log;

import com.alvinix.Encr;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that runs Encr on a string or a string array with a caller-given key and answers
 * through the callback.
 */
public class Dispatch extends CordovaPlugin {
    /**
     * 
     * Parametros iniciales para la configuración del plugin
     * 
     * cordova: interfaz de Cordova que da acceso a la actividad y al ciclo de vida de la aplicación.
     * 
     * webView: vista web de Cordova.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.v(null, "Init Plugins VM");
    }
    /**
     * 
     * El método execute es llamado cada vez que se usa el puente de javascript y el plugin (cordova.exec).
     * 
     * @param accion : Accion que se ejecuta en el plugin.
     * @param datos : Datos que necesita recibir para realizar la transaccion. requerido Data Array
     * @param callbackContext : A Callback id if the request needs to be used asynchronously.
     * @return : true si la accion es conocida, false en otro caso.
     */
    @Override
    public boolean execute(String accion, JSONArray datos, final CallbackContext callbackContext) throws JSONException {
        Log.i("PLUGIN EXECUTE SUCCESS", "execute funciton");
        // Action names are compared exactly, so the JavaScript side must send these spellings
        // unchanged.
        if(accion.equals("encriypt")){
        	Log.i("SUCCESS", "Encriptando la información Case");
			// A missing argument at index 0 or 1 makes getString throw JSONException out of
			// execute before any work starts.
			String texto = datos.getString(0);
			String key = datos.getString(1);
			this.encriptar(texto, key, callbackContext);
			return true;
		}else{
			if(accion.equals("decrypt")){
				Log.i("SUCCESS", "Desencriptando la información Case");
				String texto = datos.getString(0);
				String key = datos.getString(1);
				this.desencriptar(texto, key, callbackContext);
				return true;
			}else{
				if(accion.equals("encriyptArray")){
					Log.i("SUCCESS", "encriptarArray la información Case");
					// Index 0 must hold a JSON array here, not a string, or getJSONArray throws.
					JSONArray textos = datos.getJSONArray(0);
					String key = datos.getString(1);
					Log.i("SUCCESS", "encriptarArray enviando al metodo");
					this.encriptarArray(textos, key, callbackContext);
					return true;
				}else{
					if(accion.equals("decryptArray")){
						Log.i("SUCCESS", "desencriptarArray la información Case");
						JSONArray textos = datos.getJSONArray(0);
						String key = datos.getString(1);
						Log.i("SUCCESS", "desencriptarArray enviando al metodo");
						this.desencriptarArray(textos, key, callbackContext);
						return true;
					}else{
						//Si recibe una acción que no comproende entra aqui y regresa ERROR.
						Log.e("Error", "function Note Fond!");
						// No callback is sent for an unknown action; only the false return reports
						// it.
						return false;
					}
				}
			}
		}
    }

	/*********************************************************
	 ***********METODOS PRIVADOS
	 *********************************************************/
	
	/**
	 * 
	 * Metodo que recibe una cadena de texto y una clave y la encripta, regresando el valor encriptado. 
	 * En Caso de no consegruirlo regresa un ERROR
	 * @param texto: texto a encriptar
	 * @param key: clave de encriptacion
	 * @param callbackContext A Callback id if the request needs to be used asynchronously.
	 */
	private void encriptar(final String texto, final String key, final CallbackContext callbackContext) {
		Log.i("PLUGIN EXECUTE SUCCESS - ", "encriptar funciton");
		// Work runs on the UI thread, so execute returns true before the result is sent.
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Empty text or key is answered with an error and Encr is never built.
				if(texto.length()>0 && key.length()>0)
				{
					try{
						// The key becomes bytes in the platform default charset, so encrypting and
						// decrypting need the same key text under the same charset.
						Encr encriptador = new Encr(key.getBytes());
						
						callbackContext.success(encriptador.encryptToHexString(texto));
					}
					catch (Exception e) 
					{
						// The error message is a space followed by the exception's toString.
						callbackContext.error(" "+e);
					}
				}
				else{
					callbackContext.error("No se tiene toda la información para realizar el proceso");
				}
			}
		});
	}

	/**
	 * 
	 * Metodo que recibe una cadena de texto y una clave y la desencripta, regresando el valor desencriptado. 
	 * En Caso de no consegruirlo regresa un ERROR
	 * @param texto: texto encriptado en hexadecimal
	 * @param key: clave de encriptacion
	 * @param callbackContext A Callback id if the request needs to be used asynchronously.
	 */
	private void desencriptar(final String texto, final String key, final CallbackContext callbackContext) {
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if(texto.length()>0 &&  key.length()>0)
				{
					try{
						Encr encriptador = new Encr(key.getBytes());
						callbackContext.success(encriptador.decrytFromHexString(texto));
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
	
	/**
	 * 
	 * Metodo que recibe un ARRAY de texto y una clave y la encripta, regresando el valor encriptado
	 * NOTA: regresa los valores del array separados por ",_,"
	 * En Caso de no consegruirlo regresa un ERROR
	 * @param textos: textos a encriptar
	 * @param key: clave de encriptacion
	 * @param callbackContext A Callback id if the request needs to be used asynchronously.
	 */
	private void encriptarArray(final JSONArray textos, final String key, final CallbackContext callbackContext) {
		Log.i("PLUGIN EXECUTE SUCCESS - ", "encriptarArray funciton");
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if(textos.length() > 0 && key.length()>0)
				{
					String encrypt_array="";
					// One Encr instance is shared by all elements of the array.
					Encr encriptador = new Encr(key.getBytes());
					for(int i=0; i<textos.length(); i++){
						try {
							// Example: elements encrypting to AB and CD build "AB,_,CD,_," before
							// the trailing separator is cut.
							encrypt_array += encriptador.encryptToHexString(textos.getString(i))+",_,";
						} catch (Exception e) {
							// A failing element is reported through error and left out of the
							// joined result.
							callbackContext.error(" "+e);
						}
					}
					// Quita el ultimo separador
					if(encrypt_array.length()>0){
						// Removes exactly the three characters of the last ",_,"; the string is
						// empty only when no element succeeded.
						encrypt_array=encrypt_array.substring(0,encrypt_array.length()-3);
					}
					callbackContext.success(encrypt_array);
				}
				else{
					callbackContext.error("No se tiene toda la información para realizar el proceso");
				}
			}
		});
	}
	
	/**
	 * 
	 * Metodo que recibe un ARRAY de texto y una clave y la dencripta, regresando el valor dencriptado
	 * NOTA: regresa los valores del array separados por ",_,"
	 * En Caso de no consegruirlo regresa un ERROR
	 * @param textos: textos encriptados en hexadecimal
	 * @param key: clave de encriptacion
	 * @param callbackContext A Callback id if the request needs to be used asynchronously.
	 */
	private void desencriptarArray(final JSONArray textos, final String key, final CallbackContext callbackContext) {
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if(textos.length()>0 &&  key.length()>0)
				{
					String decrypt_array="";
					Encr desencriptador = new Encr(key.getBytes());
					for(int i=0; i<textos.length(); i++){
						try {
							// Plain texts that themselves contain ",_," cannot be split back apart
							// from the joined result.
							decrypt_array += desencriptador.decrytFromHexString(textos.getString(i))+",_,";
						} catch (Exception e) {
							callbackContext.error(" "+e);
						}
					}
					// Quita el ultimo separador
					if(decrypt_array.length()>0){
						decrypt_array=decrypt_array.substring(0,decrypt_array.length()-3);
					}
					callbackContext.success(decrypt_array);
				}
				else{
					callbackContext.error("No se tiene toda la información para realizar el proceso");
				}
			}
		});
	}


}
