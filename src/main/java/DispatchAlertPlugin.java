import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.text.Html;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatchAlertPlugin extends CordovaPlugin {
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
        Log.v(null, "Init Plugins AlertPlugin");
    }
    /**
     * 
     * El método execute es llamado cada vez que se usa el puente de javascript y el plugin (cordova.exec).
     * 
     * @param action : Accion que se ejecuta en el plugin.
     * @param args : Datos que necesita recibir para realizar la transaccion. requerido Data Array
     * @param callbackContext : A Callback id if the request needs to be used asynchronously.
     * @return : true si la accion es conocida, false en otro caso.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.i("PLUGIN EXECUTE SUCCESS", "execute funciton");
        if ("showAlert".equals(action)) {
        	Log.i("SUCCESS", "showAlert");
        	String title = args.getString(0);
        	String msg = args.getString(1);
        	String color = args.getString(2);
            // execute runs on the bridge's thread: the dialog is built and shown on the UI thread.
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() { showAlert( title , msg, color); }
            });
            // Success is sent once the dialog is asked for, without waiting for a button.
            callbackContext.success();
            return true;
        }
        else if ("showConfirm".equals(action)) {
        	String title = args.getString(0);
        	String msg = args.getString(1);
        	String color = args.getString(2);
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() { showConfirm( title , msg, color); }
            });
            callbackContext.success();
            return true;
        }
        else if ("controlVolum".equals(action)){
        	JSONObject datos = args.getJSONObject(0);
        	Integer vol = datos.getInt("vol");
        	Integer type = datos.getInt("type");
        	// Type 1 and 2 map to alarm and DTMF; 3 to 6 map to music, notification,
        	// ring and system; any other value maps to voice call.
        	int stream = (type.equals(1))?AudioManager.STREAM_ALARM:(type.equals(2)?AudioManager.STREAM_DTMF:(type.equals(3)?AudioManager.STREAM_MUSIC:(type.equals(4)?AudioManager.STREAM_NOTIFICATION:
        		(type.equals(5)?AudioManager.STREAM_RING:(type.equals(6)?AudioManager.STREAM_SYSTEM:AudioManager.STREAM_VOICE_CALL)))));
			AudioManager manager=(AudioManager)cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
			int max = manager.getStreamMaxVolume(stream);
			if(vol == 0){
				vol=0;
			}else{
				// vol is a percentage of the stream maximum, truncated: with a maximum of 15, 50
				// gives 7. Values over 100 ask for more than the maximum.
				vol=(int)(max*(vol/100.0));
			}
			try{
				// FLAG_REMOVE_SOUND_AND_VIBRATE keeps the change itself from playing a sound or
				// vibrating.
				manager.setStreamVolume(stream, vol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				callbackContext.success("Exito");
			}catch (SecurityException e) {
				callbackContext.error(e.getMessage());
			}
			return true;
        }
        else {
        	//Si recibe una acción que no comproende entra aqui y regresa ERROR.
        	callbackContext.error("AlertPlugin." + action + " not found !");        	
        	return false;
        }
    }

	/*********************************************************
	 ***********METODOS PRIVADOS
	 *********************************************************/
	
	/**
	 * Dialogo con un solo botón.
	 * @param tittle: titulo de la alerta
	 * @param message: mensaje de la alerta
	 * @param color: color del titulo
	 */
    private void showAlert(String tittle, String message, String color) {
    	Log.i("PLUGIN EXECUTE SUCCESS - ", "showAlert runOnUiThread, color:" + color);
        AlertDialog.Builder dlg = new AlertDialog.Builder(cordova.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        // The color argument only picks between two title colors: the exact text "false" selects
        // #fa8027, anything else #32acd0.
        color=(color.equals("false"))?"#fa8027":"#32acd0";
        // The title is placed into the HTML as is, so markup inside it is rendered.
        dlg.setTitle(Html.fromHtml("<font color='"+color+"'>" + tittle + "</font>"));
        dlg.setMessage(message);
        // The OK listener does nothing beyond letting the dialog close.
        dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dlg.show();
    }
    
    /**
     * Dialogo con botones aceptar y cancelar
     * @param tittle: titulo de la alerta
     * @param message: mensaje de la alerta
     * @param color: color del titulo
     */
    private void showConfirm(String tittle, String message, String color) {
    	Log.i("PLUGIN EXECUTE SUCCESS - ", "showAlert runOnUiThread, color:" + color);
    	AlertDialog.Builder dlg = new AlertDialog.Builder(cordova.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    	// The color argument is ignored; the title always uses #32acd0.
    	color="#32acd0";
    	dlg.setTitle(Html.fromHtml("<font color='"+color+"'>" + tittle + "</font>"));
    	dlg.setMessage(message);
    	dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    		}
    	});
    	// Neither button reports back to JavaScript, so the caller cannot tell which one was
    	// pressed.
    	dlg.setNegativeButton("cancelar", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    		}
    	});
    	dlg.show();
    }
 

}
