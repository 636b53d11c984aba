/*
 * Static helpers and static state shared by the rest of the SDK. They cover choosing the
 * environment and gateway base URL, debug logging, building an HTTP client with two-minute
 * timeouts, reading JSON fields, mapping gateway error codes to SDK codes, extracting a catalog's
 * "hijos" array, and AES-decrypting Base64 responses. All state is static (environment, reader
 * status, reading flag), so every caller in the process sees and changes the same values.
 */
package mx.calmeria.qpaysdk;

import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Commond {

    protected static KeyStore ks;

    //Variable estatica/global que sera usada como etiqueta de los logs en todo el SDK.
    public static String TagApp = "GatewaySDK";

    /**
     * The field is private and nothing in this class assigns it, so it stays false and
     * fnImprimeLog prints nothing.
     */
    private static boolean gblDebug = false;

    /**
     * Starts in the test environment and changes only through setLclAmbiente.
     */
    private static QpayControlador.qpAmbiente lclAmbiente = QpayControlador.qpAmbiente.qpPRUEBAS;
    private static String Qabase = "https://sandbox.gateway.example/";
    protected static String prodbase = "https://api.gateway.example/";
    protected static String pruebasbase = "https://sandbox.gateway.example/";
    protected static String Server47 = "https://devapi.gateway.example/";
    protected static String Devbase = "https://development.gateway.example/";

    //URL base del gateway: la propiedad qpay.gateway.url (sin definir, la URL dada) apunta el SDK a otro gateway.
    protected static String fnObtenURLBase(String base){
        // The system property is read on every call, so changing it takes effect on the next
        // lookup.
        return System.getProperty("qpay.gateway.url", base);
    }

    //Estatus de la transaccion para la lectora.
    protected static estado_lector gblTransaccionStatus = estado_lector.INACTIVO;

    /**
     * Each reader state carries an int code from -1 (cancelled) through 7, and getValue exposes
     * that code.
     */
    protected enum estado_lector {
        CANCELADA(-1),
        INACTIVO(0),
        OBTENERIDLECTOR(1),
        ESPERATARJETA(2),
        ESPERADATOS(3),
        ESPERACANTIDAD(4),
        LECTURADATOS(5),
        LECTURATARJETA(6),
        PROCESANDOBANCO(7);

        private final int value;
        private estado_lector(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    protected static boolean gblisReadingInformation = false;

    //Seteo del ambiente si es produccion o prueb
    protected static void setLclAmbiente(QpayControlador.qpAmbiente ambiente){
        lclAmbiente = ambiente;
    }

    //Obteneos el ambiente si es produccion o pruebas.
    protected static QpayControlador.qpAmbiente getLclAmbiente(){
        return lclAmbiente;
    }

    //Imprime los mensajes de Debugs.
    protected static void fnImprimeLog(String TagMeth, String Message){
        if(gblDebug) {
            if (TagMeth != null) {
                Log.v(TagApp, Message);
            } else {
                Log.v(TagApp, Message);
            }
        }
    }
    protected static HttpClient createHttpClient(QpayControlador.qpAmbiente ambiente) {

        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            BasicHttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            // Both the connect timeout and the read timeout are 120000 ms, which is two minutes.
            HttpConnectionParams.setConnectionTimeout(params, 120000);
            HttpConnectionParams.setSoTimeout(params, 120000);
            // Only https on port 443 is registered, so a client built here handles only https
            // URLs.
            SchemeRegistry registry = new SchemeRegistry();
            if(ambiente == QpayControlador.qpAmbiente.qpPRUEBAS){
                registry.register(new Scheme("https", new QSSLSocketFactory(), 443));
            }else{
                registry.register(new Scheme("https", new QSSLSocketFactory(), 443));
            }

            // The thread-safe connection manager lets one returned client serve requests from
            // several threads.
            final ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);



            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // On any setup failure this falls back to a client with library defaults, which has
            // none of the timeouts or the custom socket factory set above.
            return new DefaultHttpClient();
        }


    }


    //Obtiene el valor de una llave especifica en un JSON.
    protected static String getJsonValue(JSONObject jsonResp, String Str){
        // Returns "" when the key is absent or getString throws JSONException. A null jsonResp
        // throws NullPointerException.
        String Respuesta = "";
        if(jsonResp.has(Str)) {
            try {
                Respuesta = jsonResp.getString(Str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Respuesta;
    }

    //Obtiene el mensaje dependiendo del error.
    protected static String getMessageCode(String errorCode, QpayControlador.qpOrigen FuenteLlamada){
        // The result depends on both the gateway code and the calling operation. For example,
        // "20116" from a devolution gives "7001", while from qpRealizaTransaccion it gives null.
        String result = null;
        try{
            //primero valida que sea un numero, si no regresa un null.
            int codigoError = Integer.parseInt(errorCode);
            // This logs every numeric code through Log.v directly, whatever gblDebug holds.
            Log.v("CODIGO:", errorCode);
            switch(codigoError){
                // Origins not listed under this code leave result null.
                case 20102: {

                    if (FuenteLlamada == QpayControlador.qpOrigen.qpOrigen_qpRealizaCancelacion) {
                        result = "6005";
                        break;
                    } else if (FuenteLlamada == QpayControlador.qpOrigen.qpOrigen_qpRealizaDevolucion) {
                        result = "7004";
                        break;
                    } else if (FuenteLlamada == QpayControlador.qpOrigen.qpOrigen_qpRealizaTransaccion) {
                        result = "8010";
                        break;
                    } else if (FuenteLlamada == QpayControlador.qpOrigen.qpOrigen_qpObtenHistorial) {
                        result = "8012";
                        break;
                    } else if (FuenteLlamada == QpayControlador.qpOrigen.qpOrigen_qpObtenVaucher) {
                        result = "8013";
                        break;
                    } else if (FuenteLlamada == QpayControlador.qpOrigen.qpOrigen_qpProcesaFirma) {
                        result = "4006";
                        break;
                    }
                    break;
                }
                // This code maps to "6003" for every origin.
                case 20119: {
                    result = "6003";
                    break;
                }
                // Both cancellation origins (standard and e-commerce) give "6001", both devolution
                // origins give "7001", and any other origin gives null.
                case 20116: {
                    if (FuenteLlamada == QpayControlador.qpOrigen.qpOrigen_qpRealizaCancelacion) {
                        result = "6001";
                        break;
                    } else if (FuenteLlamada == QpayControlador.qpOrigen.qpOrigen_qpRealizaDevolucion) {
                        result = "7001";
                        break;
                    }
                    else if(FuenteLlamada == QpayControlador.qpOrigen.qpOrigen_qpRealizaCancelacionECommerce){
                        result = "6001";
                        break;
                    }
                    else if(FuenteLlamada == QpayControlador.qpOrigen.qpOrigen_qpRealizaDevolucionECommerce){
                        result = "7001";
                        break;
                    }
                    break;
                }
                case 20117: {
                    result = "4003";
                    break;
                }
                default:
                    result =null;
            }
        }
        catch(NumberFormatException e){
            // Text that is null, empty or non-numeric makes parseInt throw NumberFormatException,
            // which ends here as a null result.
            result = null;
        }
        return result;
    }

    //Obtiene el arreglo "hijos" del catalogo recibido.
    protected static JSONArray fnProcCatalog(String jsonReporte) throws JSONException, RuntimeException {
        // Throws JSONException if the text is not a JSON object.
        JSONObject jsonProceso = new JSONObject(jsonReporte);
        JSONArray jsonArray = null;

        // The explicit check reports a missing key as a RuntimeException with its own message. A
        // "hijos" value that is not an array still makes getJSONArray throw JSONException.
        if (!jsonProceso.has("hijos"))
            throw new RuntimeException("No existe el valor para hijos");

        jsonArray = jsonProceso.getJSONArray("hijos");
        return jsonArray;
    }

    //Decodifica el Texto recibido.
    // <param messagecode> texto cifrado en Base64.</>
    // return Texto desencrptado.</>
    protected static String getAESDecrypt(String messagecode, String IdentificadorHash) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, IllegalArgumentException {

        // The key is the first 16 characters, encoded with the platform charset. AES accepts only
        // 16, 24 or 32 bytes, so a shorter identifier makes cipher.init throw InvalidKeyException;
        // for example, a 20-character ASCII identifier yields a 16-byte AES-128 key.
        if (IdentificadorHash.length() > 16) {
            IdentificadorHash = IdentificadorHash.substring(0, 16);
        }

        SecretKeySpec skeySpec = new SecretKeySpec(IdentificadorHash.getBytes(), "AES");

        byte[] raw = null;
        try {
            raw = Base64.decode(messagecode, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // A malformed Base64 input is rethrown as a new IllegalArgumentException that carries
            // only the original message.
            throw new IllegalArgumentException("" + e.getMessage());
        }

        // ECB with PKCS5 padding decrypts each 16-byte block on its own, and doFinal strips the
        // padding. A wrong key usually surfaces as BadPaddingException, and ciphertext whose
        // length is not a multiple of 16 surfaces as IllegalBlockSizeException.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

        cipher.init(Cipher.DECRYPT_MODE, skeySpec);

        byte[] originalBytes = cipher.doFinal(raw);
        if (originalBytes == null) throw new IllegalBlockSizeException("No se pudo descifrar la información");

        // The plaintext bytes are turned into a string with the platform default charset.
        return new String(originalBytes);

    }
}
