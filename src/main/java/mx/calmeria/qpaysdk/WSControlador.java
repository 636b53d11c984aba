/*
 * Sends one JSON request per task to a server by HTTP POST and turns the reply into maps for a
 * listener, using seven AsyncTask subclasses built the same way. In each task, doInBackground
 * reads six positional arguments, checks the key, sends the body on a worker thread and returns
 * the parsed reply. When the reply body holds no "{", the task first decrypts it with the key.
 * onPostExecute then runs on the UI thread, builds the result map and posts it through the
 * supplied Handler. When CodigoTransaccion is "30000", it instead tells the controller to update
 * its key state and continue. Every failure goes through fnLanzarError, which sets error_lanzado
 * so that a null result is not reported a second time as "no response".
 */
package mx.calmeria.qpaysdk;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que envia las solicitudes al servidor
 * ---envia un json al servidor
 * ---recibe un json del servidor
 */
class WSControlador {

	private static WSControlador wsControlador;
	/**
	 * Static environment that starts at qpPRUEBAS; each task instead gets its own environment
	 * through its constructor and uses that one for the HTTP client.
	 */
	private static QpayControlador.qpAmbiente lclAmbiente = QpayControlador.qpAmbiente.qpPRUEBAS;
	
	/**
	 * Protected, so only code in this package or in subclasses can create an instance; the task
	 * classes are static nested classes and need no outer instance.
	 */
	protected WSControlador(){
		
	}
	
	/**********************************************************************************
	 * CLASES QUE ENVIAN LAS SOLICITUDES AL SERVIDOR
	 **********************************************************************************/
	
	protected static class SendRequestHistorialServicios extends AsyncTask<Object, Object, Object> {
		/**
		 * Taken from arg0[2] in doInBackground, and every call to the listener or controller is
		 * posted through it, so those calls run on the handler's thread and not on the worker
		 * thread. It is null until doInBackground starts, and AsyncTask runs that method before
		 * onPostExecute.
		 */
		Handler qpHandler;
		/**
		 * Listener from arg0[3]; it receives either qpRegresaHistorialServicios with the result
		 * map, or qpError tagged with the service-history origin.
		 */
		QpayControlador.QpayControlEventos QpayControlEventosLCL;
		
		
		/**
		 * Environment given at construction; doInBackground passes it to Commond.createHttpClient
		 * to build this task's HTTP client.
		 */
		QpayControlador.qpAmbiente pAmbiente;
		/**
		 * Controller from arg0[5]; onPostExecute uses it only when the server answers with code
		 * "30000".
		 */
		QpayControlador qplclController;
		/**
		 * Set by fnLanzarError. onPostExecute checks it so that a task which already reported an
		 * error does not also report 5010 for its null result.
		 */
		boolean error_lanzado = false;
		/**
		 * The environment is the only constructor input; everything else arrives later as
		 * execute() arguments.
		 */
		SendRequestHistorialServicios(QpayControlador.qpAmbiente pAmbiente){
			this.pAmbiente=pAmbiente;
		}

		/**
		 * Returns the array under str_key, or null when getJSONArray throws, which happens when
		 * the key is absent or its value is not an array. The caller treats null as "no
		 * transactions".
		 */
		public JSONArray fnobtenerArregloJSON(JSONObject jObj,String str_key){
			try {
				return jObj.getJSONArray(str_key);
			} catch (JSONException e) {
				return null;
			}
		}
		
		/**
		 * Runs on the UI thread with doInBackground's result and builds a map of maps. Key "0"
		 * holds CodigoTransaccion and DescripcionCodigo. Key "n" holds the transaction at array
		 * index n-1, with each of its fields copied as a string plus "Identificador" set to n. For
		 * example, a Transacciones array of three objects yields the keys "0", "1", "2" and "3".
		 */
		@Override
		protected void onPostExecute(Object response) {
			if (response!=null ){
				// doInBackground returns either a JSONObject or null, so a non-null result always
				// passes this cast.
				JSONObject res = (JSONObject) response;
				HashMap<String, HashMap> MapResultado =new HashMap<String, HashMap>() ;

				HashMap<String,String> h_principal =new HashMap<String,String>();
				
				String CodigoTransaccion =Commond.getJsonValue(res,"CodigoTransaccion");
				String DescripcionCodigo =Commond.getJsonValue(res,"DescripcionCodigo");

				h_principal.put("CodigoTransaccion", CodigoTransaccion);
				h_principal.put("DescripcionCodigo", DescripcionCodigo);

				// The header sits under "0" so that transaction numbering can start at "1" without
				// a collision.
				MapResultado.put("0", h_principal);

				// A missing or non-array Transacciones leaves the map with only the "0" entry.
				JSONArray ObjArregloTransacciones = fnobtenerArregloJSON(res,"Transacciones");

				if (ObjArregloTransacciones!=null){

					JSONObject jtransaccion = null;
					int arr_len = ObjArregloTransacciones.length();
					
					Commond.fnImprimeLog("UtilSDK","arr_len Transacciones:"+arr_len);
					
					HashMap<String,String> h_tmp ;
					int itmp;
					for(int l=0;l<arr_len;l++){
						// Reset on each pass so that an element for which getJSONObject throws is
						// skipped, rather than the previous transaction being stored again.
						jtransaccion = null;
						try {
							jtransaccion=ObjArregloTransacciones.getJSONObject(l);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if (jtransaccion !=null){
							h_tmp=new HashMap<String,String>();
							// Numbering follows the array index, not the count of kept objects. If
							// index 1 is not an object, the keys come out as "0", "1" and "3",
							// with no "2".
							itmp = l+1; 
							h_tmp.put("Identificador",itmp+"");

							// Fields are copied after Identificador is set, so a transaction that
							// carries its own "Identificador" field overwrites the generated
							// number.
							Iterator<String> keys = jtransaccion.keys();
							while( keys.hasNext() ){
								String tmp_str_key =keys.next();
								h_tmp.put(tmp_str_key,Commond.getJsonValue(jtransaccion,tmp_str_key));
							}
							MapResultado.put(itmp+"", h_tmp);
						}
					}
				}

				// Any code other than "30000" delivers the map, including error codes sent by the
				// server. "30000" skips delivery and instead marks the controller's key for
				// update.
				if (!CodigoTransaccion.equals("30000")){
					// Copied to a final local so that the anonymous Runnable can capture it.
					final HashMap<String, HashMap> fnaMapResultado =MapResultado;
					qpHandler.post(new Runnable() {
					    public void run() {
					    	QpayControlEventosLCL.qpRegresaHistorialServicios(fnaMapResultado);
					        }
					});
				}else{
					qpHandler.post(new Runnable() {
					    public void run() {
					    	// The flag and fnActualizaClaveEstado both receive 1 before
					    	// fnContinuaOperacion runs. All three calls sit in one posted
					    	// Runnable, so they run in this order on the handler's thread.
					    	qplclController.ActualizaClave = 1;
					    	qplclController.fnActualizaClaveEstado(1);
					    	//llamar al proceso que vuelva a realizar el envio
					    	qplclController.fnContinuaOperacion();
					        }
					});
				};
	        }else{
	        	// Each null return in doInBackground follows a call to fnLanzarError, so the flag
	        	// is normally already set. The 5010 report fires only for a null result that has
	        	// no earlier report.
	        	if (!this.error_lanzado){
	        		fnLanzarError("Sin respuesta del servidor",5010);
	        	}
	        }
		}

		/**
		 * Runs on a worker thread and expects arg0 as: [0] URL string, [1] JSONObject body, [2]
		 * Handler, [3] listener, [4] key string, [5] controller. A wrong type at any position
		 * throws ClassCastException before any error can be reported. It returns the parsed reply,
		 * or null after reporting an error.
		 */
		@Override
		protected Object doInBackground(Object... arg0) {
			
			String url = (String) arg0[0];
			JSONObject jsonData = (JSONObject) arg0[1];
			// The Handler and listener are stored before the key checks because fnLanzarError,
			// which those checks call, needs both.
			this.qpHandler=(Handler)arg0[2];
			
			this.QpayControlEventosLCL=(QpayControlador.QpayControlEventos)arg0[3];

			String sClave =(String)arg0[4];

			qplclController = (QpayControlador)arg0[5];
			
			//validamos la clave
			if (sClave == null ){
				// A null key is rejected with 5008 before any network work is done.
				fnLanzarError("Debe proporcionar clave para el cifrado",5008);
				return null;
			}; 
			
			// Keys shorter than 16 characters are rejected with 5008: a 16-character key passes
			// and a 15-character key does not. Longer keys pass this check and are left to
			// getAESDecrypt.
			if (sClave.length() < 16){
				fnLanzarError("Tamaño de clave inválida",5008);
				return null;
			}
			
			// A new client is built for each task from the environment given to the constructor.
			HttpClient httpClient = Commond.createHttpClient(this.pAmbiente);
			HttpPost request = new HttpPost();
			HttpResponse response;
			
			try {
				String aesResult;
	        	
				// The body is the JSON text encoded as UTF-8. An UnsupportedEncodingException here
				// is an IOException and would reach the 3039 branch.
				request.setEntity(new ByteArrayEntity(jsonData.toString().getBytes("UTF8")));
				request.setURI(new URI(url));
	
				// Execute HTTP Post Request
		 		response = httpClient.execute(request);
		 		
		 		// Reads the whole reply body into one string before deciding how to parse it.
		 		String responseString = EntityUtils.toString(response.getEntity());
		 		
		 		JSONObject jsonResponse;
		 		// A body with no "{" is taken as encrypted: spaces are stripped, the text is
		 		// decrypted with the same key and the plaintext is parsed. A body with "{"
		 		// anywhere in it is parsed directly as plain JSON.
		 		if (!responseString.contains("{")){
			 		responseString = responseString.replace(" ", "");
			 		Commond.fnImprimeLog(null, "responseStr:"+responseString);
			 		// Decryption failures surface as the javax.crypto and key exceptions caught
			 		// below, each reported as 3031 with the exception name in its message.
			 		aesResult = Commond.getAESDecrypt(responseString, sClave );
			 		Commond.fnImprimeLog(null, "aesResult:"+aesResult);
			 		jsonResponse = new JSONObject(aesResult);	
		 		}else{
		 			Commond.fnImprimeLog(null, "responseStr:"+responseString);
		 			jsonResponse = new JSONObject(responseString);	
		 		}
		 		
		 		// The only path in this method that returns non-null.
		 		return jsonResponse;
	        } catch (URISyntaxException e) {
	        	// A URL that java.net.URI cannot parse is reported as 5008, the same code as a bad
	        	// key.
	        	fnLanzarError("Sintaxis de enlace inválido",5008);
	        } catch (ClientProtocolException e) {
	        	// ClientProtocolException and SSLHandshakeException are both IOException
	        	// subclasses, so they must be caught before IOException; Java rejects a subclass
	        	// catch placed after its superclass as unreachable.
	        	fnLanzarError("Error en la comunicación de datos",5009);
	        } catch ( SSLHandshakeException e) {
	        	// Handshake failures get their own message pointing at the device clock, but they
	        	// share code 3039 with the other I/O errors.
	        	fnLanzarError("Error al validar el certificado, por favor verifica la hora del dispositivo",3039);
	        } catch (IOException e) {
	        	// Any other I/O failure, such as a failed connection or read, is reported as 3039.
	        	fnLanzarError("Error de entrada/salida (comunicación)",3039);
	        } catch (JSONException e) {
	        	// Reply text that does not parse as a JSONObject, whether plain or decrypted, is
	        	// reported as 3031.
	        	fnLanzarError("Error al procesar los datos",3031);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:NoSuchAlgorithmException",3031);
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:NoSuchPaddingException",3031);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:IllegalBlockSizeException",3031);
			} catch (BadPaddingException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:BadPaddingException",3031);
			} catch (InvalidKeyException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:InvalidKeyException",3031);
	        }catch (IllegalArgumentException e) {
				e.printStackTrace();
	        	// An IllegalArgumentException thrown by any step in the try block is reported as a
	        	// reply in an unexpected format, with code 3031.
	        	fnLanzarError("La respuesta del servidor no tiene el formato esperado",3031);
			}
			
			// Reached only after one of the catch blocks above has reported the error.
			return null;
		}
		
		/**
		 * Sets error_lanzado, then posts qpError to the listener through qpHandler, tagged with
		 * this task's origin. It is called from doInBackground on the worker thread and from
		 * onPostExecute on the UI thread, and in both cases the listener receives the error on the
		 * handler's thread. It needs qpHandler and QpayControlEventosLCL to be set, which
		 * doInBackground does first.
		 */
		public void fnLanzarError(final String  Error,final int codigo){
			this.error_lanzado = true;
			qpHandler.post(new Runnable() {
		  	    public void run() {
		    		QpayControlEventosLCL.qpError(Error, codigo,QpayControlador.qpOrigen.qpOrigen_qpObtenHistorialServicios_nivel1);
			    }
			});
		}

	}
	
	protected static class SendRequestHistorial extends AsyncTask<Object, Object, Object> {
		/**
		 * The fields play the same roles as in SendRequestHistorialServicios. Results go to
		 * qpRegresaHistorial and errors carry the ObtenHistorial origin.
		 */
		Handler qpHandler;
		QpayControlador.QpayControlEventos QpayControlEventosLCL;
		
		QpayControlador.qpAmbiente pAmbiente;
		/**
		 * Controller from arg0[5]; onPostExecute uses it only for code "30000".
		 */
		QpayControlador qplclController;
		/**
		 * Lets onPostExecute skip the 5010 report when doInBackground has already reported an
		 * error.
		 */
		boolean error_lanzado = false;
		SendRequestHistorial(QpayControlador.qpAmbiente pAmbiente){
			this.pAmbiente=pAmbiente;
		}

		/**
		 * Returns null rather than throwing when the key is missing or its value is not an array.
		 */
		public JSONArray fnobtenerArregloJSON(JSONObject jObj,String str_key){
			try {
				return jObj.getJSONArray(str_key);
			} catch (JSONException e) {
				return null;
			}
		}
		
		/**
		 * Uses the same layout as the service-history task: "0" for the header, then "1" to "n"
		 * for transactions by array position, each with an Identificador. An empty Transacciones
		 * array delivers just the "0" entry.
		 */
		@Override
		protected void onPostExecute(Object response) {
			if (response!=null ){
				JSONObject res = (JSONObject) response;
				HashMap<String, HashMap> MapResultado =new HashMap<String, HashMap>() ;

				HashMap<String,String> h_principal =new HashMap<String,String>();
				
				String CodigoTransaccion =Commond.getJsonValue(res,"CodigoTransaccion");
				String DescripcionCodigo =Commond.getJsonValue(res,"DescripcionCodigo");

				h_principal.put("CodigoTransaccion", CodigoTransaccion);
				h_principal.put("DescripcionCodigo", DescripcionCodigo);

				MapResultado.put("0", h_principal);

				JSONArray ObjArregloTransacciones = fnobtenerArregloJSON(res,"Transacciones");

				if (ObjArregloTransacciones!=null){

					JSONObject jtransaccion = null;
					int arr_len = ObjArregloTransacciones.length();
					
					Commond.fnImprimeLog("UtilSDK","arr_len Transacciones:"+arr_len);
					
					HashMap<String,String> h_tmp ;
					int itmp;
					for(int l=0;l<arr_len;l++){
						// Cleared on each pass so that a failed element is skipped rather than the
						// previous object being stored twice.
						jtransaccion = null;
						try {
							jtransaccion=ObjArregloTransacciones.getJSONObject(l);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if (jtransaccion !=null){
							h_tmp=new HashMap<String,String>();
							// Follows the array position, so skipped elements leave gaps in the
							// numbering.
							itmp = l+1; 
							h_tmp.put("Identificador",itmp+"");

							Iterator<String> keys = jtransaccion.keys();
							while( keys.hasNext() ){
								String tmp_str_key =keys.next();
								h_tmp.put(tmp_str_key,Commond.getJsonValue(jtransaccion,tmp_str_key));
							}
							MapResultado.put(itmp+"", h_tmp);
						}
					}
				}

				// Code "30000" routes to the controller's key update instead of
				// qpRegresaHistorial.
				if (!CodigoTransaccion.equals("30000")){
					final HashMap<String, HashMap> fnaMapResultado =MapResultado;
					qpHandler.post(new Runnable() {
					    public void run() {
					    	QpayControlEventosLCL.qpRegresaHistorial(fnaMapResultado);
					        }
					});
				}else{
					qpHandler.post(new Runnable() {
					    public void run() {
					    	// All three controller steps run inside one Runnable, in this order,
					    	// on the handler's thread.
					    	qplclController.ActualizaClave = 1;
					    	qplclController.fnActualizaClaveEstado(1);
					    	//llamar al proceso que vuelva a realizar el envio
					    	qplclController.fnContinuaOperacion();
					        }
					});
				}
	        }else{
	        	// Avoids a second error callback when doInBackground has already reported one.
	        	if (!this.error_lanzado){
	        		fnLanzarError("Sin respuesta del servidor",5010);
	        	}
	        }
		}

		/**
		 * Takes the same six positional arguments and applies the same key rules as the other
		 * tasks.
		 */
		@Override
		protected Object doInBackground(Object... arg0) {
			
			String url = (String) arg0[0];
			JSONObject jsonData = (JSONObject) arg0[1];
			// Stored before the key checks, which report their errors through this handler.
			this.qpHandler=(Handler)arg0[2];
			
			this.QpayControlEventosLCL=(QpayControlador.QpayControlEventos)arg0[3];

			String sClave =(String)arg0[4];

			qplclController = (QpayControlador)arg0[5];
			//validamos la clave
			if (sClave == null ){
				fnLanzarError("Debe proporcionar clave para el cifrado",5008);
				return null;
			}; 
			
			// A key of 16 or more characters passes; anything shorter is reported as 5008 and the
			// task returns null.
			if (sClave.length() < 16){
				fnLanzarError("Tamaño de clave inválida",5008);
				return null;
			}
			
			HttpClient httpClient = Commond.createHttpClient(this.pAmbiente);
			HttpPost request = new HttpPost();
			HttpResponse response;
			
			try {
				String aesResult;
	        	
				request.setEntity(new ByteArrayEntity(jsonData.toString().getBytes("UTF8")));
				request.setURI(new URI(url));
	
				// Execute HTTP Post Request
		 		response = httpClient.execute(request);
		 		
		 		String responseString = EntityUtils.toString(response.getEntity());
		 		JSONObject jsonResponse;
		 		// A body without "{" goes through decryption; otherwise it is parsed as it
		 		// arrives.
		 		if (!responseString.contains("{")){
			 		responseString = responseString.replace(" ", "");
			 		// This task logs only the length of the encrypted body, not its content,
			 		// before decrypting it.
			 		Commond.fnImprimeLog(null, "responseStr length:"+responseString.length());
			 		aesResult = Commond.getAESDecrypt(responseString, sClave );
			 		Commond.fnImprimeLog(null, "aesResult:"+aesResult);
			 		jsonResponse = new JSONObject(aesResult);	
		 		}else{
		 			Commond.fnImprimeLog(null, "responseStr:"+responseString);
		 			jsonResponse = new JSONObject(responseString);	
		 		}
		 		
		 		return jsonResponse;
	        } catch (URISyntaxException e) {
	        	fnLanzarError("Sintaxis de enlace inválido",5008);
	        } catch (ClientProtocolException e) {
	        	fnLanzarError("Error en la comunicación de datos",5009);
	        } catch ( SSLHandshakeException e) {
	        	fnLanzarError("Error al validar el certificado, por favor verifica la hora del dispositivo",3039);
	        } catch (IOException e) {
	        	fnLanzarError("Error de entrada/salida (comunicación)",3039);
	        } catch (JSONException e) {
	        	// Same as the other tasks, except that this task also prints the stack trace of a
	        	// JSON parse failure.
	        	fnLanzarError("Error al procesar los datos",3031);
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:NoSuchAlgorithmException",3031);
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:NoSuchPaddingException",3031);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:IllegalBlockSizeException",3031);
			} catch (BadPaddingException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:BadPaddingException",3031);
			} catch (InvalidKeyException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:InvalidKeyException",3031);
	        }catch (IllegalArgumentException e) {
				e.printStackTrace();
	        	fnLanzarError("La respuesta del servidor no tiene el formato esperado",3031);
			}
			
			// Only reached after a catch block has already called fnLanzarError.
			return null;
		}
		
		/**
		 * Errors from this task carry the qpOrigen_qpObtenHistorial_nivel1 origin.
		 */
		public void fnLanzarError(final String  Error,final int codigo){
			this.error_lanzado = true;
			qpHandler.post(new Runnable() {
		  	    public void run() {
		    		QpayControlEventosLCL.qpError(Error, codigo,QpayControlador.qpOrigen.qpOrigen_qpObtenHistorial_nivel1);
			    }
			});
		}

	}

	protected static class SendRequestVoucherServicios extends AsyncTask<Object, Object, Object> {
		/**
		 * The fields play the same roles as in the history tasks. Results go to
		 * qpRegresaVaucherServicios.
		 */
		Handler qpHandler;
		QpayControlador.QpayControlEventos QpayControlEventosLCL;
		
		QpayControlador.qpAmbiente pAmbiente;
		QpayControlador qplclController;
		boolean error_lanzado = false;
		SendRequestVoucherServicios(QpayControlador.qpAmbiente pAmbiente){
			this.pAmbiente=pAmbiente;
		}

		/**
		 * Builds a flat map with four entries. CodigoTransaccion, DescripcionCodigo and
		 * NumeroTransaccion are strings, and Vaucher is a byte array decoded from Base64.
		 */
		@Override
		protected void onPostExecute(Object response) {
			if (response!=null ){
				JSONObject res = (JSONObject) response;
				HashMap<String, Object > MapResultado =new HashMap<String, Object >() ;
				
				String CodigoTransaccion 	= Commond.getJsonValue(res,"CodigoTransaccion");
				String DescripcionCodigo 	= Commond.getJsonValue(res,"DescripcionCodigo");
				
				String NumeroTransaccion 	= Commond.getJsonValue(res,"NumeroTransaccion");
				String Vaucher 				= Commond.getJsonValue(res,"Vaucher");
				
				
				// Starts as an empty array so that the Vaucher entry exists even when the server
				// sends no voucher. A null or "" value leaves it at length zero.
				byte[] bytesVaucher = new byte[0];
				if (Vaucher!=null && !Vaucher.equals("")){
					// Every four Base64 characters decode to at most three bytes, so an
					// 8-character value yields at most 6 bytes.
					bytesVaucher= Base64.decode(Vaucher, Base64.DEFAULT);
				}
				
				MapResultado.put("CodigoTransaccion", CodigoTransaccion);
				MapResultado.put("DescripcionCodigo", DescripcionCodigo);
				
				MapResultado.put("NumeroTransaccion", NumeroTransaccion);
				// Stored as byte[] rather than String, which is why this map's values are typed
				// Object.
				MapResultado.put("Vaucher", bytesVaucher);


				// Only code "30000" turns delivery into the controller's key update.
				if (!CodigoTransaccion.equals("30000")){
					final HashMap<String,Object> fnaMapResultado =MapResultado;
					qpHandler.post(new Runnable() {
					    public void run() {
					    	QpayControlEventosLCL.qpRegresaVaucherServicios(fnaMapResultado);
					        }
					});
				}else{
					qpHandler.post(new Runnable() {
					    public void run() {
					    	qplclController.ActualizaClave = 1;
					    	qplclController.fnActualizaClaveEstado(1);
					    	//llamar al proceso que vuelva a realizar el envio
					    	qplclController.fnContinuaOperacion();
					        }
					});
				};
	        }else{
	        	// Suppressed when an error was already reported for this task.
	        	if (!this.error_lanzado){
	        		fnLanzarError("Sin respuesta del servidor",5010);
	        	}
	        }
		}

		/**
		 * Takes the same six positional arguments, applies the same key check and uses the same
		 * plain-or-encrypted reply handling as the other tasks.
		 */
		@Override
		protected Object doInBackground(Object... arg0) {
			String url = (String) arg0[0];
			JSONObject jsonData = (JSONObject) arg0[1];
			this.qpHandler=(Handler)arg0[2];
			
			this.QpayControlEventosLCL=(QpayControlador.QpayControlEventos)arg0[3];

			String sClave =(String)arg0[4];

			qplclController = (QpayControlador)arg0[5];
			//validamos la clave
			if (sClave == null ){
				fnLanzarError("Debe proporcionar clave para el cifrado",5008);
				return null;
			}; 
			
			// Rejects keys under 16 characters with 5008 before any HTTP request is made.
			if (sClave.length() < 16){
				fnLanzarError("Tamaño de clave inválida",5008);
				return null;
			}
			
			HttpClient httpClient = Commond.createHttpClient(this.pAmbiente);
			HttpPost request = new HttpPost();
			HttpResponse response;
			
			try {
				String aesResult;
	        	
				request.setEntity(new ByteArrayEntity(jsonData.toString().getBytes("UTF8")));
				request.setURI(new URI(url));
	
				// Execute HTTP Post Request
		 		response = httpClient.execute(request);
		 		
		 		String responseString = EntityUtils.toString(response.getEntity());
		 		JSONObject jsonResponse;
		 		// A reply with no "{" is decrypted first; a reply with "{" is parsed directly.
		 		if (!responseString.contains("{")){
			 		responseString = responseString.replace(" ", "");
			 		Commond.fnImprimeLog(null, "responseStr:"+responseString);
			 		aesResult = Commond.getAESDecrypt(responseString, sClave );
			 		Commond.fnImprimeLog(null, "aesResult:"+aesResult);
			 		jsonResponse = new JSONObject(aesResult);	
		 		}else{
		 			Commond.fnImprimeLog(null, "responseStr:"+responseString);
		 			jsonResponse = new JSONObject(responseString);	
		 		}
		 		return jsonResponse;
	        } catch (URISyntaxException e) {
	        	fnLanzarError("Sintaxis de enlace inválido",5008);
	        } catch (ClientProtocolException e) {
	        	fnLanzarError("Error en la comunicación de datos",5009);
	        } catch ( SSLHandshakeException e) {
	        	fnLanzarError("Error al validar el certificado, por favor verifica la hora del dispositivo",3039);
	        } catch (IOException e) {
	        	fnLanzarError("Error de entrada/salida (comunicación)",3039);
	        } catch (JSONException e) {
	        	fnLanzarError("Error al procesar los datos",3031);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:NoSuchAlgorithmException",3031);
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:NoSuchPaddingException",3031);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:IllegalBlockSizeException",3031);
			} catch (BadPaddingException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:BadPaddingException",3031);
			} catch (InvalidKeyException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:InvalidKeyException",3031);
			}catch (IllegalArgumentException e) {
				e.printStackTrace();
	        	// An IllegalArgumentException from any step above is reported as a reply in an
	        	// unexpected format, with code 3031.
	        	fnLanzarError("La respuesta del servidor no tiene el formato esperado",3031);
			}
			
			return null;
		}
		
		/**
		 * Errors from this task carry the qpOrigen_qpObtenVaucherServicios_nivel1 origin.
		 */
		public void fnLanzarError(final String  Error,final int codigo){
			this.error_lanzado = true;
			qpHandler.post(new Runnable() {
		  	    public void run() {
		    		QpayControlEventosLCL.qpError(Error, codigo,QpayControlador.qpOrigen.qpOrigen_qpObtenVaucherServicios_nivel1);
			    }
			});
		}
		

	}
	
	
	protected static class SendRequestCatalogoServicios extends AsyncTask<Object, Object, Object> {
		
		/**
		 * The fields play the same roles as in the other tasks; the controller here is named
		 * gblqpController.
		 */
		Handler qpHandler;
		QpayControlador.QpayControlEventos QpayControlEventosLCL;
		
		QpayControlador.qpAmbiente pAmbiente;
		/**
		 * Controller from arg0[5]; onPostExecute uses it only when the server answers "30000".
		 */
		QpayControlador gblqpController;
		boolean error_lanzado = false;
		SendRequestCatalogoServicios(QpayControlador.qpAmbiente pAmbiente){
			this.pAmbiente=pAmbiente;
		}

		/**
		 * The map holds CodigoTransaccion and DescripcionCodigo, plus a JSONArray built by
		 * Commond.fnProcCatalog when the Catalogo string is not empty.
		 */
		@Override
		protected void onPostExecute(Object response) {
			if (response!=null ){
				JSONObject res = (JSONObject) response;
				HashMap<String,Object> MapResultado =new HashMap<String,Object>() ;
				
				String CodigoTransaccion 	= Commond.getJsonValue(res,"CodigoTransaccion");
				MapResultado.put("CodigoTransaccion", CodigoTransaccion);
				String DescripcionCodigo =Commond.getJsonValue(res,"DescripcionCodigo");
				MapResultado.put("DescripcionCodigo", DescripcionCodigo);
				
				String Catalogo 			= Commond.getJsonValue(res,"Catalogo");

				// A catalog that fnProcCatalog cannot parse is reported as 5010 and the method
				// returns. The listener then gets qpError but no result, and the "30000" check
				// below is not reached.
				try{
					// An empty Catalogo leaves the key out of the map rather than storing an empty
					// array.
					if (!Catalogo.equals("")){
						JSONArray MapCatalogo= Commond.fnProcCatalog(Catalogo); 
						MapResultado.put("Catalogo", MapCatalogo);
					}
				} catch (JSONException e) {
					e.printStackTrace();
		        	fnLanzarError("Error al obtener los datos del catálogo",5010);
		        	return;
				}

				// Any code other than "30000" delivers the map, whether or not it holds a catalog.
				if (!CodigoTransaccion.equals("30000")){
					final HashMap<String,Object> fnaMapResultado =MapResultado;
					qpHandler.post(new Runnable() {
					    public void run() {
					    	QpayControlEventosLCL.qpRegresaCatalogoServicios(fnaMapResultado);
					        }
					});
				}else{
					qpHandler.post(new Runnable() {
					    public void run() {
					    	gblqpController.ActualizaClave = 1;
					    	gblqpController.fnActualizaClaveEstado(1);
					    	//llamar al proceso que vuelva a realizar el envio
					    	gblqpController.fnContinuaOperacion();
					        }
					});
				}
	        }else{
	        	// Suppressed when doInBackground has already reported an error.
	        	if (!this.error_lanzado){
	        		fnLanzarError("Sin respuesta del servidor",5010);
	        	}
	        }
		}

		/**
		 * Takes the same six positional arguments and follows the same request and reply steps as
		 * the other tasks.
		 */
		@Override
		protected Object doInBackground(Object... arg0) {
			
			String url = (String) arg0[0];
			JSONObject jsonData = (JSONObject) arg0[1];
			this.qpHandler=(Handler)arg0[2];
			
			this.QpayControlEventosLCL=(QpayControlador.QpayControlEventos)arg0[3];

			String sClave =(String)arg0[4];

			gblqpController = (QpayControlador)arg0[5];
			
			//validamos la clave
			if (sClave == null ){
				fnLanzarError("Debe proporcionar clave para el cifrado",5008);
				return null;
			};
			
			// Keys under 16 characters end the task with 5008 before any network work.
			if (sClave.length() < 16){
				fnLanzarError("Tamaño de clave inválida",5008);
				return null;
			}
			
			HttpClient httpClient = Commond.createHttpClient(this.pAmbiente);
			HttpPost request = new HttpPost();
			HttpResponse response;
			
			try {
				String aesResult;
	        	
				request.setEntity(new ByteArrayEntity(jsonData.toString().getBytes("UTF8")));
				request.setURI(new URI(url));
	
				// Execute HTTP Post Request
		 		response = httpClient.execute(request);
		 		
		 		String responseString = EntityUtils.toString(response.getEntity());
		 		JSONObject jsonResponse;
		 		// A body with no "{" is taken as encrypted and decrypted with the same key before
		 		// parsing.
		 		if (!responseString.contains("{")){
			 		responseString = responseString.replace(" ", "");
			 		Commond.fnImprimeLog(null, "responseStr:"+responseString);
			 		aesResult = Commond.getAESDecrypt(responseString, sClave );
			 		Commond.fnImprimeLog(null, "aesResult:"+aesResult);
			 		jsonResponse = new JSONObject(aesResult);	
		 		}else{
		 			Commond.fnImprimeLog(null, "responseStr:"+responseString);
		 			jsonResponse = new JSONObject(responseString);	
		 		}
		 		return jsonResponse;
	        } catch (URISyntaxException e) {
	        	fnLanzarError("Sintaxis de enlace inválido",5008);
	        } catch (ClientProtocolException e) {
	        	fnLanzarError("Error en la comunicación de datos",5009);
	        } catch ( SSLHandshakeException e) {
	        	fnLanzarError("Error al validar el certificado, por favor verifica la hora del dispositivo",3039);
	        } catch (IOException e) {
	        	fnLanzarError("Error de entrada/salida (comunicación)",3039);
				// The I/O branch also prints the stack trace in this task.
				e.printStackTrace();
	        } catch (JSONException e) {
	        	fnLanzarError("Error al procesar los datos",3031);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:NoSuchAlgorithmException",3031);
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:NoSuchPaddingException",3031);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:IllegalBlockSizeException",3031);
			} catch (BadPaddingException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:BadPaddingException",3031);
			} catch (InvalidKeyException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:InvalidKeyException",3031);
			}catch (IllegalArgumentException e) {
				e.printStackTrace();
	        	fnLanzarError("La respuesta del servidor no tiene el formato esperado",3031);
			}
			
			return null;
			
		}
		
		/**
		 * Errors from this task carry the qpOrigen_qpObtenCatalgoServicios_nivel1 origin.
		 */
		public void fnLanzarError(final String  Error,final int codigo){
			this.error_lanzado = true;
			qpHandler.post(new Runnable() {
		  	    public void run() {
		    		QpayControlEventosLCL.qpError(Error, codigo,QpayControlador.qpOrigen.qpOrigen_qpObtenCatalgoServicios_nivel1);
			    }
			});
		}

	}
	
	protected static class SendRequestVentaServicio extends AsyncTask<Object, Object, Object> {
		/**
		 * The fields play the same roles as in the other tasks. Results go to
		 * qpRegresaVentaServicio as a map of strings.
		 */
		Handler qpHandler;
		QpayControlador.QpayControlEventos QpayControlEventosLCL;
		
		QpayControlador.qpAmbiente pAmbiente;
		QpayControlador gblqpController;
		boolean error_lanzado = false;
		SendRequestVentaServicio(QpayControlador.qpAmbiente pAmbiente){
			this.pAmbiente=pAmbiente;
		}
		
		/**
		 * Copies the whole reply into a string map rather than picking named fields, so any field
		 * the server adds reaches the listener.
		 */
		@Override
		protected void onPostExecute(Object vresponse) {
			if (vresponse!=null ){
				JSONObject res = (JSONObject) vresponse;
				HashMap<String,String> MapResultado =new HashMap<String,String>() ;
				
				String CodigoTransaccion =Commond.getJsonValue(res,"CodigoTransaccion");
				MapResultado.put("CodigoTransaccion", CodigoTransaccion);
				

				// Removed from the reply object itself, which changes it, so that the loop below
				// copies only the remaining fields. The map already holds this value from the line
				// above.
				res.remove("CodigoTransaccion");

				Iterator<String> keys = res.keys();
				String str_value;
				
				// Each value goes through Commond.getJsonValue and is stored as the String it
				// returns, whatever its JSON type.
				while( keys.hasNext() ){
					String tmp_str_key =keys.next();
					str_value = Commond.getJsonValue(res,tmp_str_key);
					MapResultado.put(tmp_str_key,str_value);
				}

				// Code "30000" sends no sale result and runs the controller's key update instead.
				if (!CodigoTransaccion.equals("30000")){
					final HashMap<String,String> fnaMapResultado =MapResultado;
					qpHandler.post(new Runnable() {
					    public void run() {
					    	QpayControlEventosLCL.qpRegresaVentaServicio(fnaMapResultado);
					        }
					});
				}else{
					qpHandler.post(new Runnable() {
					    public void run() {
					    	gblqpController.ActualizaClave = 1;
					    	gblqpController.fnActualizaClaveEstado(1);
					    	//llamar al proceso que vuelva a realizar el envio
					    	gblqpController.fnContinuaOperacion();
					        }
					});
				};
	        }else{
	        	// Suppressed when an error was already reported in doInBackground.
	        	if (!this.error_lanzado){
	        		fnLanzarError("Sin respuesta del servidor",5010);
	        	}
	        }
		}

		/**
		 * Takes the same six positional arguments and applies the same key check as the other
		 * tasks, then sends the body and returns the parsed reply or null.
		 */
		@Override
		protected Object doInBackground(Object... arg0) {
			
			String url = (String) arg0[0];
			JSONObject jsonData = (JSONObject) arg0[1];
			this.qpHandler=(Handler)arg0[2];
			
			this.QpayControlEventosLCL=(QpayControlador.QpayControlEventos)arg0[3];

			String sClave =(String)arg0[4];

			gblqpController = (QpayControlador)arg0[5];
			//validamos la clave
			if (sClave == null ){
				fnLanzarError("Debe proporcionar clave para el cifrado",5008);
				return null;
			}; 
			
			// A key of 16 or more characters passes; a shorter one is reported as 5008.
			if (sClave.length() < 16){
				fnLanzarError("Tamaño de clave inválida",5008);
				return null;
			}
			
			HttpClient httpClient = Commond.createHttpClient(this.pAmbiente);
			HttpPost request = new HttpPost();
			HttpResponse response;
			
			try {
				String aesResult;
	        	
				request.setEntity(new ByteArrayEntity(jsonData.toString().getBytes("UTF8")));
				request.setURI(new URI(url));
	
				// Execute HTTP Post Request
		 		response = httpClient.execute(request);
		 		
		 		String responseString = EntityUtils.toString(response.getEntity());
		 		JSONObject jsonResponse;
		 		// A reply without "{" is stripped of spaces and decrypted; a reply with "{" is
		 		// parsed as it arrives.
		 		if (!responseString.contains("{")){
			 		responseString = responseString.replace(" ", "");
			 		Commond.fnImprimeLog(null, "responseStr:"+responseString);
			 		aesResult = Commond.getAESDecrypt(responseString, sClave );
			 		Commond.fnImprimeLog(null, "aesResult:"+aesResult);
			 		jsonResponse = new JSONObject(aesResult);	
		 		}else{
		 			Commond.fnImprimeLog(null, "responseStr:"+responseString);
		 			jsonResponse = new JSONObject(responseString);	
		 		}
		 		
		 		return jsonResponse;
	        } catch (URISyntaxException e) {
	        	fnLanzarError("Sintaxis de enlace inválido",5008);
	        } catch (ClientProtocolException e) {
	        	fnLanzarError("Error en la comunicación de datos",5009);
	        } catch ( SSLHandshakeException e) {
	        	fnLanzarError("Error al validar el certificado, por favor verifica la hora del dispositivo",3039);
	        } catch (IOException e) {
	        	fnLanzarError("Error de entrada/salida (comunicación)",3039);
				e.printStackTrace();
	        } catch (JSONException e) {
	        	fnLanzarError("Error al procesar los datos",3031);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:NoSuchAlgorithmException",3031);
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:NoSuchPaddingException",3031);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:IllegalBlockSizeException",3031);
			} catch (BadPaddingException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:BadPaddingException",3031);
			} catch (InvalidKeyException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:InvalidKeyException",3031);
			}catch (IllegalArgumentException e) {
				e.printStackTrace();
	        	fnLanzarError("La respuesta del servidor no tiene el formato esperado",3031);
			}
			// Only reached after a catch block has reported the error.
			return null;
			
		}
		
		/**
		 * Errors from this task carry the qpOrigen_qpRealizaVentaServicio_nivel1 origin.
		 */
		public void fnLanzarError(final String  Error,final int codigo){
			this.error_lanzado = true;
			qpHandler.post(new Runnable() {
		  	    public void run() {
		    		QpayControlEventosLCL.qpError(Error, codigo,QpayControlador.qpOrigen.qpOrigen_qpRealizaVentaServicio_nivel1);
			    }
			});
		}
	}
	
	protected static class SendRequestSaldoServicio extends AsyncTask<Object, Object, Object> {
		/**
		 * The fields play the same roles as in the other tasks. Results go to
		 * qpRegresaSaldoServicio.
		 */
		Handler qpHandler;
		QpayControlador.QpayControlEventos QpayControlEventosLCL;
		
		QpayControlador.qpAmbiente pAmbiente;
		QpayControlador gblqpController;
		boolean error_lanzado = false;
		SendRequestSaldoServicio(QpayControlador.qpAmbiente pAmbiente){
			this.pAmbiente=pAmbiente;
		}
		
		/**
		 * Delivers three fields: CodigoTransaccion, DescripcionCodigo and Saldo. Any other fields
		 * in the reply are dropped.
		 */
		@Override
		protected void onPostExecute(Object response) {
			if (response!=null ){
				JSONObject res = (JSONObject) response;
				HashMap<String,String> MapResultado =new HashMap<String,String>() ;
				
				String CodigoTransaccion = Commond.getJsonValue(res,"CodigoTransaccion");
				MapResultado.put("CodigoTransaccion", CodigoTransaccion);
				String DescripcionCodigo = Commond.getJsonValue(res,"DescripcionCodigo");
				MapResultado.put("DescripcionCodigo", DescripcionCodigo);
				
				// The balance is kept as the string getJsonValue returns; no numeric parsing
				// happens here.
				String Saldo =Commond.getJsonValue(res,"Saldo");
				MapResultado.put("Saldo", Saldo);
				
				// Code "30000" routes to the controller's key update instead of delivering the
				// balance.
				if (!CodigoTransaccion.equals("30000")){
					final HashMap<String,String> fnaMapResultado =MapResultado;
					qpHandler.post(new Runnable() {
					    public void run() {
					    	QpayControlEventosLCL.qpRegresaSaldoServicio(fnaMapResultado);
					        }
					});
				}else{
					qpHandler.post(new Runnable() {
					    public void run() {
					    	gblqpController.ActualizaClave = 1;
					    	gblqpController.fnActualizaClaveEstado(1);
					    	//llamar al proceso que vuelva a realizar el envio
					    	gblqpController.fnContinuaOperacion();
					        }
					});
				};
	        }else{
	        	// Suppressed when doInBackground has already reported an error.
	        	if (!this.error_lanzado){
	        		fnLanzarError("Sin respuesta del servidor",5010);
	        	}
	        }
		}

		/**
		 * Takes the same six positional arguments and follows the same request and reply steps as
		 * the other tasks.
		 */
		@Override
		protected Object doInBackground(Object... arg0) {
			
			String url = (String) arg0[0];
			JSONObject jsonData = (JSONObject) arg0[1];
			this.qpHandler=(Handler)arg0[2];
			
			this.QpayControlEventosLCL=(QpayControlador.QpayControlEventos)arg0[3];

			String sClave =(String)arg0[4];

			gblqpController = (QpayControlador)arg0[5];
			//validamos la clave
			if (sClave == null ){
				fnLanzarError("Debe proporcionar clave para el cifrado",5008);
				return null;
			}; 
			
			// Keys under 16 characters end the task with 5008 before any request is made.
			if (sClave.length() < 16){
				fnLanzarError("Tamaño de clave inválida",5008);
				return null;
			}
			
			HttpClient httpClient = Commond.createHttpClient(this.pAmbiente);
			HttpPost request = new HttpPost();
			HttpResponse response;
			
			try {
				String aesResult;
	        	
				request.setEntity(new ByteArrayEntity(jsonData.toString().getBytes("UTF8")));
				request.setURI(new URI(url));
	
				// Execute HTTP Post Request
		 		response = httpClient.execute(request);
		 		
		 		String responseString = EntityUtils.toString(response.getEntity());
		 		JSONObject jsonResponse;
		 		// A body with no "{" is decrypted before parsing; otherwise it is parsed directly.
		 		if (!responseString.contains("{")){
			 		responseString = responseString.replace(" ", "");
			 		Commond.fnImprimeLog(null, "responseStr:"+responseString);
			 		aesResult = Commond.getAESDecrypt(responseString, sClave );
			 		Commond.fnImprimeLog(null, "aesResult:"+aesResult);
			 		jsonResponse = new JSONObject(aesResult);	
		 		}else{
		 			Commond.fnImprimeLog(null, "responseStr:"+responseString);
		 			jsonResponse = new JSONObject(responseString);	
		 		}
		 		
		 		return jsonResponse;
	        } catch (URISyntaxException e) {
	        	fnLanzarError("Sintaxis de enlace inválido",5008);
	        } catch (ClientProtocolException e) {
	        	fnLanzarError("Error en la comunicación de datos",5009);
	        } catch ( SSLHandshakeException e) {
	        	fnLanzarError("Error al validar el certificado, por favor verifica la hora del dispositivo",3039);
	        } catch (IOException e) {
	        	fnLanzarError("Error de entrada/salida (comunicación)",3039);
				e.printStackTrace();
	        } catch (JSONException e) {
	        	fnLanzarError("Error al procesar los datos",3031);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:NoSuchAlgorithmException",3031);
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:NoSuchPaddingException",3031);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:IllegalBlockSizeException",3031);
			} catch (BadPaddingException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:BadPaddingException",3031);
			} catch (InvalidKeyException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:InvalidKeyException",3031);
			}catch (IllegalArgumentException e) {
				e.printStackTrace();
	        	fnLanzarError("La respuesta del servidor no tiene el formato esperado",3031);
			}
			
			return null;
			
		}
		
		/**
		 * Errors from this task carry the qpOrigen_qpbtenSaldoServicios_nivel1 origin.
		 */
		public void fnLanzarError(final String  Error,final int codigo){
			this.error_lanzado = true;
			qpHandler.post(new Runnable() {
		  	    public void run() {
		    		QpayControlEventosLCL.qpError(Error, codigo,QpayControlador.qpOrigen.qpOrigen_qpbtenSaldoServicios_nivel1);
			    }
			});
		}
	}
	
	protected static class SendRequestEstadoServicio extends AsyncTask<Object, Object, Object> {
		/**
		 * The fields play the same roles as in the other tasks. Results go to
		 * qpRegresaEstadoServicio.
		 */
		Handler qpHandler;
		QpayControlador.QpayControlEventos QpayControlEventosLCL;
		
		QpayControlador.qpAmbiente pAmbiente;
		QpayControlador gblqpController;
		boolean error_lanzado = false;
		SendRequestEstadoServicio(QpayControlador.qpAmbiente pAmbiente){
			this.pAmbiente=pAmbiente;
		}
		
		/**
		 * Delivers only the two status fields, CodigoTransaccion and DescripcionCodigo; any other
		 * fields in the reply are not copied.
		 */
		@Override
		protected void onPostExecute(Object response) {
			if (response!=null ){
				JSONObject res = (JSONObject) response;
				HashMap<String,String> MapResultado =new HashMap<String,String>() ;
				
				String CodigoTransaccion = Commond.getJsonValue(res,"CodigoTransaccion");
				MapResultado.put("CodigoTransaccion", CodigoTransaccion);
				String DescripcionCodigo = Commond.getJsonValue(res,"DescripcionCodigo");
				MapResultado.put("DescripcionCodigo", DescripcionCodigo);
				
				// Code "30000" sends no status result and runs the controller's key update
				// instead.
				if (!CodigoTransaccion.equals("30000")){
					final HashMap<String,String> fnaMapResultado =MapResultado;
					qpHandler.post(new Runnable() {
					    public void run() {
					    	QpayControlEventosLCL.qpRegresaEstadoServicio(fnaMapResultado);
					        }
					});
				}else{
					qpHandler.post(new Runnable() {
					    public void run() {
					    	gblqpController.ActualizaClave = 1;
					    	gblqpController.fnActualizaClaveEstado(1);
					    	//llamar al proceso que vuelva a realizar el envio
					    	gblqpController.fnContinuaOperacion();
					        }
					});
				};
	        }else{
	        	// Suppressed when an error was already reported for this task.
	        	if (!this.error_lanzado){
	        		fnLanzarError("Sin respuesta del servidor",5010);
	        	}
	        }
		}

		/**
		 * Takes the same six positional arguments and applies the same key check and reply
		 * handling as the other tasks.
		 */
		@Override
		protected Object doInBackground(Object... arg0) {
			
			String url = (String) arg0[0];
			JSONObject jsonData = (JSONObject) arg0[1];
			this.qpHandler=(Handler)arg0[2];
			
			this.QpayControlEventosLCL=(QpayControlador.QpayControlEventos)arg0[3];

			String sClave =(String)arg0[4];

			gblqpController = (QpayControlador)arg0[5];
			//validamos la clave
			if (sClave == null ){
				fnLanzarError("Debe proporcionar clave para el cifrado",5008);
				return null;
			}; 
			
			// A key of 16 or more characters passes; a shorter one is reported as 5008 and the
			// task returns null.
			if (sClave.length() < 16){
				fnLanzarError("Tamaño de clave inválida",5008);
				return null;
			}
			
			HttpClient httpClient = Commond.createHttpClient(this.pAmbiente);
			HttpPost request = new HttpPost();
			HttpResponse response;
			
			try {
				String aesResult;
	        	
				request.setEntity(new ByteArrayEntity(jsonData.toString().getBytes("UTF8")));
				request.setURI(new URI(url));
	
				// Execute HTTP Post Request
		 		response = httpClient.execute(request);
		 		
		 		String responseString = EntityUtils.toString(response.getEntity());
		 		JSONObject jsonResponse;
		 		// A reply without "{" is taken as encrypted, stripped of spaces and decrypted with
		 		// the key before parsing.
		 		if (!responseString.contains("{")){
			 		responseString = responseString.replace(" ", "");
			 		Commond.fnImprimeLog(null, "responseStr:"+responseString);
			 		aesResult = Commond.getAESDecrypt(responseString, sClave );
			 		Commond.fnImprimeLog(null, "aesResult:"+aesResult);
			 		jsonResponse = new JSONObject(aesResult);	
		 		}else{
		 			Commond.fnImprimeLog(null, "responseStr:"+responseString);
		 			jsonResponse = new JSONObject(responseString);	
		 		}
		 		return jsonResponse;
	        } catch (URISyntaxException e) {
	        	fnLanzarError("Sintaxis de enlace inválido",5008);
	        } catch (ClientProtocolException e) {
	        	fnLanzarError("Error en la comunicación de datos",5009);
	        } catch ( SSLHandshakeException e) {
	        	fnLanzarError("Error al validar el certificado, por favor verifica la hora del dispositivo",3039);
	        } catch (IOException e) {
	        	fnLanzarError("Error de entrada/salida (comunicación)",3039);
				e.printStackTrace();
	        } catch (JSONException e) {
	        	fnLanzarError("Error al procesar los datos",3031);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:NoSuchAlgorithmException",3031);
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:NoSuchPaddingException",3031);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:IllegalBlockSizeException",3031);
			} catch (BadPaddingException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:BadPaddingException",3031);
			} catch (InvalidKeyException e) {
				e.printStackTrace();
	        	fnLanzarError("Error al procesar los datos:InvalidKeyException",3031);
			}catch (IllegalArgumentException e) {
				e.printStackTrace();
	        	fnLanzarError("La respuesta del servidor no tiene el formato esperado",3031);
			}
			
			// Only reached after one of the catch blocks above has called fnLanzarError.
			return null;
			
		}
		
		/**
		 * Errors from this task carry the qpOrigen_qpObtenEstadoServicio_nivel1 origin. The method
		 * sets the flag before posting, so onPostExecute sees it set when doInBackground returns
		 * null.
		 */
		public void fnLanzarError(final String  Error,final int codigo){
			this.error_lanzado = true;
			qpHandler.post(new Runnable() {
		  	    public void run() {
		    		QpayControlEventosLCL.qpError(Error, codigo,QpayControlador.qpOrigen.qpOrigen_qpObtenEstadoServicio_nivel1);
			    }
			});
		}
	}

}
