/*
 * Holds the SDK's shared helpers and its network layer. Static fields keep the running flag, the
 * last error and the environment. Small helpers hash, hex-encode, RSA-encrypt in blocks and
 * validate user input. Each dispatcher method appends an endpoint path to a base URL and starts an
 * AsyncTask. The task posts JSON, decrypts a brace-less reply with the session AES key, and hands
 * the parsed result back through the caller's Handler. Session keys come from an ECDH exchange:
 * fnObtenerClave or fnObtenerClaveBackground park a private key in a static field, and
 * SendRequestClave or SendRequestClaveBackground combine it with the server key, decrypt the
 * server message and store the result in SharedPreferences.
 */
package mx.calmeria.qpaysdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemWriter;

/**
 * Mixes static helpers with one constructor. The constructor's only effect is to overwrite the
 * shared environment, so most callers use the static members directly and never hold an instance.
 */
class Util
{

    /**
     * SharedPreferences file used by both key tasks. Each stores the decrypted session value there
     * under an entry named "qpClave" followed by the user's 64-character SHA-256 hex.
     */
    public static final String PREFS_NAME = "QpayALMACEN";

    /**
     * Process-wide running flag, written through fnDefinirEstado and read through fnObtenerEstado.
     * SendRequestClave clears it once a new session value has been stored, but only on the success
     * path.
     */
    static boolean isRunning = false;
    static boolean errOcurrio = false;

    private static String DEFAULT_ALIAS ="qpclaveRSA";

    private static String keystoreFileName="a.bks";
    private static String keystorePassword="KEYSTORE_PASSWORD_PLACEHOLDER";
    /**
     * Last error text, code and origin, read through fnObtenErrTexto, fnObtenErrCodigo and
     * fnObtenErrOrigen. They are static, so every caller and every Util instance sees the same
     * values.
     */
    public static String errText = "";

    public static int errCodigo = 0;
    public static int errOrigen = 0;


    /**
     * Environment shared by the request tasks. The nested tasks read it through getLclAmbiente
     * when doInBackground builds its HTTP client. The WSControlador tasks receive it as a
     * constructor argument when dispatched. It starts as qpPRUEBAS and changes only when a Util is
     * constructed.
     */
    protected static QpayControlador.qpAmbiente lclAmbiente = QpayControlador.qpAmbiente.qpPRUEBAS;

    /**
     * Runs once when the class is first used, before any key generation or cipher lookup in this
     * class. It places the Bouncy Castle provider at position 1, ahead of the platform providers.
     */
    static
    {
        // The provider registers under the name "SC", which every getInstance(..., "SC") call
        // below looks up. Without this line those calls throw NoSuchProviderException. The
        // provider is also preferred for the provider-less lookups such as
        // Cipher.getInstance("RSA").
        Security.insertProviderAt( new BouncyCastleProvider(), 1 );
    }



    /**
     * privKey is the ECDH private key of a pending foreground exchange. fnObtenerClave sets it,
     * and SendRequestClave uses it and then clears it. privKeyBG plays the same role for the
     * background exchange. Because the two are kept apart, both exchanges can be in flight at
     * once.
     */
    static PrivateKey privKey = null;
    static PrivateKey privKeyBG = null;
    /**
     * Agreement objects created inside the key tasks' onPostExecute. They are reset to null after
     * a successful derivation, so between exchanges they are normally null.
     */
    static KeyAgreement keyAgree = null;
    static KeyAgreement keyAgreeBG = null;
    static protected WSControlador wsControlador = null;


    /**
     * Sets the flag that fnObtenerEstado returns. SendRequestClave calls it with false once the
     * session value has been saved.
     */
    protected static void fnDefinirEstado( boolean pEstado )
    {
        isRunning = pEstado;
    }

    protected static boolean fnObtenerEstado( )
    {
        return isRunning;
    }
    protected static String fnObtenErrTexto( )
    {
        return errText;
    }

    protected static int fnObtenErrCodigo( )
    {
        return errCodigo;
    }
    protected static int fnObtenErrOrigen( )
    {
        return errOrigen;
    }

    /**
     * Constructing any Util overwrites the static environment for all later nested tasks. This
     * includes tasks already executing whose doInBackground has not yet reached createHttpClient.
     * WSControlador tasks dispatched earlier keep the value they were given.
     */
    public Util( QpayControlador.qpAmbiente nAmbiente )
    {
        Util.lclAmbiente = nAmbiente;
    }

    /**
     * Turns strtoDecrypt into bytes with the platform default charset and decrypts them in
     * 256-byte blocks with the RSA public key from key. The plaintext comes back as a
     * default-charset String. The input is taken as raw characters, not Base64, so it is not the
     * inverse of qpRSAEncryptBlocks' output.
     */
    protected static String qpRSADecryptBlocks (String key,String strtoDecrypt) throws NoSuchPaddingException,
            BadPaddingException,
            NoSuchAlgorithmException,
            IllegalBlockSizeException,
            InvalidKeyException,
            InvalidKeySpecException {

        byte[] bytesData = strtoDecrypt.getBytes ();

        PublicKey pb = qpGetPublicKey(key);

        // "RSA" alone leaves mode and padding to the provider's defaults. The encryption path
        // below names PKCS1Padding explicitly instead.
        Cipher cipher = Cipher.getInstance ("RSA");
        cipher.init (Cipher.DECRYPT_MODE, pb);

        byte[] decryptedBytes = qpBlockCipher(bytesData, Cipher.DECRYPT_MODE, cipher);

        if ( decryptedBytes == null )
            return null;
        else
            return new String( decryptedBytes );
    }

    /**
     * Gives the nested task classes read access to the shared environment at the moment they
     * create their HTTP client.
     */
    private static QpayControlador.qpAmbiente getLclAmbiente()
    {
        return lclAmbiente;
    }

    /**
     * Chooses the test or production base through Commond.fnObtenURLBase. The dispatchers below
     * concatenate their paths to baseUrl with no separator, so a base meant for them has to end
     * with a slash.
     */
    protected static String obtenerURL(boolean qpPruebas)
    {
        if ( qpPruebas )
            return Commond.fnObtenURLBase(Commond.pruebasbase);
        return Commond.fnObtenURLBase(Commond.prodbase);
    }

    /**
     * Encrypts the default-charset bytes of strtoEncrypt in 200-byte chunks with PKCS#1 v1.5
     * padding. The concatenated ciphertext is returned as one Base64 string. PKCS#1 v1.5 accepts
     * at most the modulus length minus 11 bytes per chunk, so 200 fits a 2048-bit key (256 − 11 =
     * 245) but exceeds a 1024-bit key (128 − 11 = 117).
     */
    protected static String qpRSAEncryptBlocks(String key,String strtoEncrypt) throws NoSuchPaddingException,
            BadPaddingException,
            NoSuchAlgorithmException,
            IllegalBlockSizeException,
            InvalidKeyException,
            InvalidKeySpecException {


        byte[] bytesData = strtoEncrypt.getBytes ();

        PublicKey pb = qpGetPublicKey(key);

        Cipher cipher = Cipher.getInstance ("RSA/None/PKCS1Padding");
        cipher.init (Cipher.ENCRYPT_MODE, pb);


        byte[] encryptedBytes = qpBlockCipher(bytesData, Cipher.ENCRYPT_MODE, cipher);


        if ( encryptedBytes  == null )
            return null;
        else
            return Base64.encodeToString(encryptedBytes,Base64.NO_WRAP);
    }

    // Generates an ECDH key pair and asks the server for the session key of the user
    public static void fnObtenerClave( String userId, String pPassword, Handler handler, QpayControlador.QpayControlEventos events, String baseUrl, Context pContext, QpayControlador qpController) throws JSONException, NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException
    {

        // Both the curve name and the "SC" provider must match what SendRequestClave later uses
        // for loadPublicKey and KeyAgreement. The agreement only works when both keys are on
        // secp256k1.
        ECGenParameterSpec ecSpec = new ECGenParameterSpec ( "secp256k1" );
        KeyPairGenerator g = KeyPairGenerator.getInstance ( "ECDH", "SC" );
        g.initialize ( ecSpec );

        Commond.fnImprimeLog(null,"CRYPTO 1.-  Provider: "+ g.getProvider().getName() );

        KeyPair kp = g.generateKeyPair();

        // The private half is parked in static privKey until SendRequestClave.onPostExecute uses
        // it and sets it to null. A second call before that response arrives replaces it, so the
        // earlier response is then combined with the newer private key.
        privKey = kp.getPrivate();
        PublicKey publicKey = kp.getPublic();

        // Writing the key as PEM and then removing the header, footer and newlines leaves one line
        // of Base64 of the X.509 encoding. This is the form sent as pKey.
        final StringWriter publKeyPEM = new StringWriter();
        final PemWriter pemWriter1 = new PemWriter( publKeyPEM );
        final PemObject pemObject  = new PemObject( "PUBLIC KEY", publicKey.getEncoded() );
        pemWriter1.writeObject(pemObject);
        pemWriter1.flush();
        pemWriter1.close();

        Commond.fnImprimeLog(null,"CRYPTO 1.- publKey getFormat: "+publicKey.getFormat());
        Commond.fnImprimeLog(null,"CRYPTO 1.- publKey getAlgorithm: "+publicKey.getAlgorithm());
        Commond.fnImprimeLog(null,"CRYPTO 1.- getAlgorithm:"+g.getAlgorithm());

        KeyFactory.getInstance("ECDH", "SC");
        String  str_publKeyBase64 = publKeyPEM.toString().replace("-----BEGIN PUBLIC KEY-----","").replace("-----END PUBLIC KEY-----","").replace("\n","");
        Commond.fnImprimeLog(null,"CRYPTO 1.- publKey base64: "+str_publKeyBase64);
        Commond.fnImprimeLog(null,"CRYPTO 1.- publKey bytes: "+bytesToHex(publicKey.getEncoded()));

        // User id and password travel only as lowercase hex SHA-256 digests. A null argument
        // yields a null hash, and org.json's put with a null value removes the name, so that field
        // is simply absent from the request.
        String str_userNameHash = qpObtenHASH(userId);
        String str_passwordHash = qpObtenHASH(pPassword);

        // The preference entry name depends only on the user id. Repeating the exchange for the
        // same user overwrites that user's stored value rather than adding a new one.
        String str_namePrefs = "qpClave"+str_userNameHash;

        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("pKey", str_publKeyBase64);
        jsonRequest.put("pID", str_userNameHash);
        jsonRequest.put("pClave", str_passwordHash);
        // pOperacion is fixed at "1" on this path. The background variant passes the caller's
        // value, which decides whether it continues the operation and reports errors.
        jsonRequest.put("pOperacion", "1");
        String apiRequest = baseUrl+"qpay/sdk/ws/qpICLP";

        // Arguments are positional. SendRequestClave reads index 0 as the URL, 1 as the body, 2 as
        // the Handler, 3 as the events, 4 as the preference name and 5 as the controller.
        new SendRequestClave(pContext).execute( apiRequest,jsonRequest ,handler, events, str_namePrefs, qpController );
    }

    // Same key request as fnObtenerClave, run in the background for the given operation
    public static void fnObtenerClaveBackground( String userId, String baseUrl, Context pContext, String pOperacion, String pPassword, Handler qpHandler, QpayControlador qpController, QpayControlador.QpayControlEventos QpayControlEventosLCL ) throws JSONException, NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException
    {

        // Same generation steps as fnObtenerClave. The private key goes to privKeyBG instead, so
        // this exchange and a foreground one do not overwrite each other's key.
        ECGenParameterSpec ecSpec = new ECGenParameterSpec ( "secp256k1" );
        KeyPairGenerator g = KeyPairGenerator.getInstance ( "ECDH", "SC" );
        g.initialize ( ecSpec );

        Commond.fnImprimeLog(null,"CRYPTO 1.-  Provider: "+ g.getProvider().getName() );

        KeyPair kp = g.generateKeyPair();

        privKeyBG = kp.getPrivate();
        PublicKey publicKey = kp.getPublic();
        final StringWriter publKeyPEM2 = new StringWriter();
        final PemWriter pemWriter2 = new PemWriter(publKeyPEM2);
        final PemObject pemObject2 = new PemObject("PUBLIC KEY", publicKey.getEncoded());
        pemWriter2.writeObject(pemObject2);
        pemWriter2.flush();
        pemWriter2.close();

        Commond.fnImprimeLog(null,"CRYPTO 1.- publKey getFormat: "+publicKey.getFormat() );
        Commond.fnImprimeLog(null,"CRYPTO 1.- publKey getAlgorithm: "+publicKey.getAlgorithm() );
        Commond.fnImprimeLog(null,"CRYPTO 1.- getAlgorithm:"+g.getAlgorithm() );

        KeyFactory.getInstance("ECDH", "SC");

        String  str_publKeyBase64 = publKeyPEM2.toString().replace("-----BEGIN PUBLIC KEY-----","").replace("-----END PUBLIC KEY-----","").replace("\n","");
        Commond.fnImprimeLog(null,"CRYPTO 1.- publKey base64: "+str_publKeyBase64);

        Commond.fnImprimeLog(null,"CRYPTO 1.- publKey bytes: "+bytesToHex(publicKey.getEncoded()));
        String str_userNameHash = qpObtenHASH(userId);
        String str_passwordHash = qpObtenHASH(pPassword);

        String str_namePrefs = "qpClave"+str_userNameHash;

        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("pKey", str_publKeyBase64);
        jsonRequest.put("pID", str_userNameHash);
        jsonRequest.put("pClave", str_passwordHash);
        // Unlike the foreground path, the caller's pOperacion is both sent to the server and
        // handed to the task. The task compares it with "1" to decide whether to continue the
        // operation and whether errors reach the events interface.
        jsonRequest.put("pOperacion", pOperacion);
        String apiRequest = baseUrl+"qpay/sdk/ws/qpICLP";


        // This task uses a different argument order from SendRequestClave: URL, body, preference
        // name, pOperacion, Handler, controller, events.
        new SendRequestClaveBackground( pContext ).execute(apiRequest,jsonRequest,str_namePrefs,pOperacion,qpHandler,qpController,QpayControlEventosLCL);
    }


    /**
     * The dispatchers from here on share one pattern: append the endpoint path to baseUrl and
     * start a task with URL, body, Handler, events, AES key and controller, in that order. The
     * WSControlador tasks also receive lclAmbiente as it is at dispatch time.
     */
    protected static void qpEstadoServicio(JSONObject pJsonStr, Handler handler, QpayControlador.QpayControlEventos events, String str_aesKey_KEY, String baseUrl, QpayControlador pQpController) {

        String apiRequest = baseUrl+"qpay/sdk/ws/qpEstadoServicio";
        new WSControlador.SendRequestEstadoServicio( lclAmbiente ).execute(apiRequest,pJsonStr,handler,events,str_aesKey_KEY,pQpController);
    }

    /**
     * Sale of a service goes through WSControlador.SendRequestVentaServicio with the same
     * six-argument order as the status request above.
     */
    protected static void qpVentaServicio(JSONObject pJsonStr, Handler handler, QpayControlador.QpayControlEventos events, String str_aesKey_KEY, String baseUrl, QpayControlador pQpController) {

        String apiRequest = baseUrl+"qpay/sdk/ws/qpVentaServicio";
        new WSControlador.SendRequestVentaServicio( lclAmbiente ).execute(apiRequest,pJsonStr,handler,events,str_aesKey_KEY,pQpController);
    }

    /**
     * Balance request. The endpoint is qpSaldoServicio and the parsing lives in
     * WSControlador.SendRequestSaldoServicio.
     */
    protected static void qpSaldoSerivcio(JSONObject pJsonStr, Handler handler, QpayControlador.QpayControlEventos events, String str_aesKey_KEY, String baseUrl, QpayControlador pQpController) {

        String apiRequest = baseUrl+"qpay/sdk/ws/qpSaldoServicio";
        new WSControlador.SendRequestSaldoServicio( lclAmbiente ).execute(apiRequest,pJsonStr,handler,events,str_aesKey_KEY,pQpController);
    }

    /**
     * Catalogue request. Same argument layout, handled by
     * WSControlador.SendRequestCatalogoServicios.
     */
    protected static void qpCatalogoServicios(JSONObject pJsonStr, Handler handler, QpayControlador.QpayControlEventos events, String str_aesKey_KEY, String baseUrl, QpayControlador pQpController) {

        String apiRequest = baseUrl+"qpay/sdk/ws/qpObtenCatalgoServicios";
        new WSControlador.SendRequestCatalogoServicios( lclAmbiente ).execute(apiRequest,pJsonStr,handler,events,str_aesKey_KEY,pQpController);
    }

    /**
     * Adds a seventh argument, the chip flag, which SendRequestInfoVenta unboxes from index 6.
     * Because a primitive boolean is boxed here, that value cannot be null.
     */
    protected static void qpEnviaDatos(JSONObject pJsonStr, Handler handler, QpayControlador.QpayControlEventos events, String str_aesKey, String baseUrl, QpayControlador qpController, boolean pTransaccionConChip) {

        String apiRequest = baseUrl+"qpay/sdk/ws/qpVenta";
        new SendRequestInfoVenta().execute(apiRequest,pJsonStr,handler,events,str_aesKey,qpController,pTransaccionConChip);

    }


    /**
     * Sends the signature payload to qpFirma. SendRequestFirma returns the voucher text as a
     * String, not as decoded bytes.
     */
    protected static void qpEnviaFirma(JSONObject pJsonStr, Handler handler, QpayControlador.QpayControlEventos events, String str_aesKey, String baseUrl, QpayControlador qpController) {


        String apiRequest = baseUrl+"qpay/sdk/ws/qpFirma";
        new SendRequestFirma().execute(apiRequest,pJsonStr,handler,events,str_aesKey,qpController);

    }

    /**
     * This and qpSolicitaHistorialServicios post to the same qpHistorial endpoint. Only the
     * WSControlador task that parses the reply differs.
     */
    protected static void qpSolicitaHistorial(JSONObject pJsonStr, Handler handler, QpayControlador.QpayControlEventos events, String str_aesKey_KEY, String baseUrl, QpayControlador pQpController) {

        String apiRequest = baseUrl+"qpay/sdk/ws/qpHistorial";
        new WSControlador.SendRequestHistorial( lclAmbiente ).execute(apiRequest,pJsonStr,handler,events,str_aesKey_KEY,pQpController);
    }

    protected static void qpSolicitaHistorialServicios(JSONObject pJsonStr, Handler handler, QpayControlador.QpayControlEventos events, String str_aesKey_KEY, String baseUrl, QpayControlador pQpController) {

        String apiRequest = baseUrl+"qpay/sdk/ws/qpHistorial";
        new WSControlador.SendRequestHistorialServicios( lclAmbiente ).execute(apiRequest,pJsonStr,handler,events,str_aesKey_KEY,pQpController);
    }

    /**
     * This and qpSolicitaVaucherServicios share the qpVaucher endpoint. SendRequestVoucher here
     * decodes the voucher into bytes.
     */
    protected static void qpSolicitaVaucher(JSONObject pJsonStr, Handler handler, QpayControlador.QpayControlEventos events, String str_aesKey_KEY, String baseUrl, QpayControlador pQpController) {

        String apiRequest = baseUrl+"qpay/sdk/ws/qpVaucher";
        new SendRequestVoucher().execute(apiRequest,pJsonStr,handler,events,str_aesKey_KEY,pQpController);
    }

    protected static void qpSolicitaVaucherServicios(JSONObject pJsonStr, Handler handler, QpayControlador.QpayControlEventos events, String str_aesKey_KEY, String baseUrl, QpayControlador pQpController) {

        String apiRequest = baseUrl+"qpay/sdk/ws/qpVaucher";
        new WSControlador.SendRequestVoucherServicios( lclAmbiente ).execute(apiRequest,pJsonStr,handler,events,str_aesKey_KEY,pQpController);
    }

    /**
     * E-commerce sale. SendRequestVentaEComm may, after delivering the result, also set
     * TipoOperacion to 100 and continue the controller's operation, depending on the reply's ICLP
     * field.
     */
    protected static void qpVentaECommerce(JSONObject pJsonStr, Handler handler, QpayControlador.QpayControlEventos events, String str_aesKey_KEY, String baseUrl, QpayControlador pQpController) {

        String apiRequest = baseUrl+"qpay/sdk/ws/qpVentaECommerce";
        new SendRequestVentaEComm().execute(apiRequest,pJsonStr,handler,events,str_aesKey_KEY,pQpController);
    }

    /**
     * Reversal request. SendRequestReversa is the stricter parser: any code other than 10000 or
     * 30000 is reported as an error rather than delivered.
     */
    protected static void qpProcesaReversa(JSONObject pJsonStr, Handler handler, QpayControlador.QpayControlEventos events, String aesKey, String baseUrl, QpayControlador qpController) {

        String apiRequest = baseUrl+"qpay/sdk/ws/qpReversa";
        new SendRequestReversa().execute(apiRequest,pJsonStr,handler,events,aesKey,qpController);

    }

    /**
     * Cancellation request, parsed by SendRequestCancelacion into twelve named fields.
     */
    protected static void qpSolicitaCancelacion(JSONObject pJsonStr, Handler handler, QpayControlador.QpayControlEventos events, String aesKey, String baseUrl, QpayControlador qpController) {

        String apiRequest = baseUrl+"qpay/sdk/ws/qpCancelacion";
        new SendRequestCancelacion().execute(apiRequest,pJsonStr,handler,events,aesKey,qpController);

    }

    /**
     * Refund request. SendRequestDevolucion builds the same twelve-field map as the cancellation
     * task.
     */
    protected static void qpSolicitaDevolucion(JSONObject pJsonStr, Handler handler, QpayControlador.QpayControlEventos events, String aesKey, String baseUrl, QpayControlador qpController) {

        String apiRequest = baseUrl+"qpay/sdk/ws/qpDevolucion";
        new SendRequestDevolucion().execute(apiRequest,pJsonStr,handler,events,aesKey,qpController);

    }

    /**
     * E-commerce cancellation, with a smaller seven-field result map.
     */
    protected static void qpSolicitaCancelacionECommerce(JSONObject pJsonStr, Handler handler, QpayControlador.QpayControlEventos events, String aesKey, String baseUrl, QpayControlador qpController) {


        String apiRequest = baseUrl+"qpay/sdk/ws/qpCancelacionECommerce";
        new SendRequestCancelacionECommerce().execute(apiRequest,pJsonStr,handler,events,aesKey,qpController);

    }

    /**
     * E-commerce refund, also with a seven-field result map.
     */
    protected static void qpSolicitaDevolucionECommerce(JSONObject pJsonStr, Handler handler, QpayControlador.QpayControlEventos events, String aesKey, String baseUrl, QpayControlador qpController) {

        String apiRequest = baseUrl+"qpay/sdk/ws/qpDevolucionECommerce";
        new SendRequestDevolucionECommerce().execute(apiRequest,pJsonStr,handler,events,aesKey,qpController);
    }

    /**
     * Sends an empty JSON object to qpFecha. FechaHoraTask takes five arguments, has no AES key,
     * and answers through the controller's fnRegresaFechaHora rather than the events interface.
     */
    protected static void fnObtenerFechaHora( Handler qpHandler, QpayControlador.QpayControlEventos QpayControlEventosLCL, String baseUrl, QpayControlador qplclController ) {

        String apiRequest = baseUrl+"qpay/sdk/ws/qpFecha";

        JSONObject jsonRequest = new JSONObject();

        new FechaHoraTask().execute(apiRequest,jsonRequest,qpHandler,QpayControlEventosLCL,qplclController);
    }

    /**
     * Returns the SHA-256 of the platform default-charset bytes as 64 lowercase hex characters,
     * and null for null input. For example, any input yields a 32-byte digest, which bytesToHex
     * expands to 64 characters. The same text therefore always maps to the same identifier.
     */
    public static String qpObtenHASH(String password)
    {
        if ( password == null )
            return null;
        byte[] bytesData = password.getBytes();
        String hashedStr;

        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hashedBytes = md.digest(bytesData);
            hashedStr = bytesToHex( hashedBytes );
        }
        catch (NoSuchAlgorithmException e)
        {
            // SHA-256 is required of every Java platform, so this branch is not expected to run.
            // If it does, callers receive null.
            e.printStackTrace();
            hashedStr = null;
        }
        return hashedStr;
    }

    /**
     * Formats each byte as two lowercase hex digits. For a Byte argument, Formatter adds 256 to
     * negative values, so (byte)0xFF, which is −1, prints as "ff". For example, {0x0A, (byte)0xFF}
     * gives "0aff", and an empty array gives "".
     */
    private static String bytesToHex(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder();
        for ( byte temp : bytes )
        {
            builder.append(String.format("%02x", temp));
        }
        return builder.toString();
    }

    /**
     * Expects Base64 of an X.509 SubjectPublicKeyInfo for an RSA key, with no PEM header or
     * footer, because nothing is stripped here. A non-RSA or malformed key raises
     * InvalidKeySpecException. Malformed Base64 makes Base64.decode throw
     * IllegalArgumentException.
     */
    public static PublicKey qpGetPublicKey(String key) throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        byte[] bytesPublicKey = Base64.decode(key, Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec (bytesPublicKey);
        KeyFactory keyFactory = KeyFactory.getInstance ("RSA");
        return keyFactory.generatePublic (keySpec);

    }

    /**
     * Accepts an EC public key either as full PEM or as bare Base64. The begin and end markers,
     * newlines and spaces are all removed before decoding. The "SC" KeyFactory then builds an
     * ECDH-capable key from the X.509 bytes.
     */
    public PublicKey loadPublicKey(String pem) throws RuntimeException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException
    {

        String ppem = pem;
        ppem = ppem.replace( "-----BEGIN PUBLIC KEY-----",  "" );
        ppem = ppem.replace( "-----END PUBLIC KEY-----",    "" );
        ppem = ppem.replace( "\n",                          "" );
        ppem = ppem.replace( " ",                           "" );
        byte[] bytesPublicKey = Base64.decode(ppem, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance("ECDH", "SC");
        X509EncodedKeySpec spec = new X509EncodedKeySpec(bytesPublicKey);

        return keyFactory.generatePublic(spec);

    }

    /**
     * Splits bytes into fixed-size blocks, runs cipher.doFinal on each and concatenates the
     * outputs. The block size is 200 when encrypting and 256 when decrypting, sizes that match a
     * 2048-bit RSA key. The cipher must already be initialised in the matching mode.
     */
    private static byte[] qpBlockCipher(byte[] bytes, int mode, Cipher cipher) throws
            IllegalBlockSizeException,
            BadPaddingException,
            NoSuchAlgorithmException,
            NoSuchPaddingException {

        // Starts empty so that the first qpAppend yields exactly the first block's output.
        byte[] scrambled              = new byte[0];

        // toReturn will contain the final result
        byte[] toReturn = scrambled;

        // buffer is the buffer size based on if you
        // are encrypting or decrypting
        int    length   = (mode == Cipher.ENCRYPT_MODE)?200:256;

        // another buffer. this one will hold the bytes
        // that have to be modified in this step
        byte[] buffer   = new byte[length];

        // Trace for 450 input bytes while encrypting: at i=200 the first 200-byte block is
        // processed and the next buffer stays 200. At i=400 the second block is processed and the
        // next buffer shrinks to 450 − 400 = 50. After the loop the 50-byte tail is processed,
        // giving three ciphertext blocks.
        for (int i = 0; i < bytes.length; i++)
        {
            // if we filled our buffer array we have our block ready for de- or encryption
            if ((i > 0) && (i % length == 0))
            {
                //execute the operation
                scrambled = cipher.doFinal( buffer );
                // doFinal returns the Cipher to its initialised state, which lets the same
                // instance handle each block in turn. Every call grows toReturn by one block of
                // output.
                toReturn = qpAppend(toReturn,scrambled);
                //here we calculate the length of the next buffer required
                int newlength = length;
                //if newlength would be longer than remaining bytes in the bytes array we shorten it.
                if (i + length > bytes.length)
                {
                    newlength = bytes.length - i;
                }

                //clean the buffer array
                buffer = new byte[newlength];
            }
            //copy byte into our buffer.
            buffer[i % length] = bytes[i];

        }

        // The last block, possibly shorter, is processed after the loop. For an empty input the
        // loop never runs, and doFinal receives the untouched zero-filled buffer of full block
        // length.
        return qpAppend(toReturn,cipher.doFinal(buffer));

    }

    /**
     * Builds a new array of prefix.length + suffix.length and leaves both inputs unchanged. For
     * example, with prefix length 256 and suffix length 256, the suffix starts at index 256 of a
     * 512-byte result.
     */
    private static byte[] qpAppend(byte[] prefix, byte[] suffix) {

        byte[] toReturn = new byte[prefix.length + suffix.length];
        for (int i=0; i<prefix.length; i++) {
            toReturn[i] = prefix[i];
        }
        for (int i=0; i<suffix.length; i++){
            toReturn[i+prefix.length] = suffix[i];
        }
        return toReturn;
    }
    /**
     * <p>Expresiones regulares para el patrón del correo electronico</p>
     */

    protected static final String str_usuario_patron        = "[a-zA-Z0-9\\.\\-@_]{1,50}";

    /**
     * Product identifiers are 1 to 30 ASCII digits. Pattern.matches requires the whole string to
     * match, so "12a" and "" both fail.
     */
    protected static final String str_productoid_patron     = "[0-9]{1,30}";

    /**
     * Accepts 1 to 50 characters drawn from letters, digits, dot, hyphen, @ and underscore.
     * "a.b-c@d_e" passes. "ana maria" fails on the space, and a 51-character id fails on length.
     */
    protected static boolean  fnValidarIdentificador( String str_Identificador  )
    {
        if ( str_Identificador ==  null )
            return false;

        if ( !Pattern.matches(str_usuario_patron, str_Identificador) )
            return false;

        return true;
    }

    /**
     * Only null and length are checked, with no character rules. A 30-character password passes, a
     * 31-character one fails, and the empty string passes.
     */
    protected static boolean fnValidarContrasena( String str_Contrasena )
    {
        if ( str_Contrasena ==  null )
            return false;

        if (str_Contrasena.length() > 30) {
            return false;
        }

        return true;
    }

    /**
     * Null fails, and otherwise the whole string must be 1 to 30 digits per str_productoid_patron.
     */
    protected static boolean fnValidarProductoID( String str_ProductoID  )
    {
        if ( str_ProductoID ==  null )
            return false;

        if ( !Pattern.matches(str_productoid_patron, str_ProductoID) )
            return false;

        return true;
    }

    /**
     * Same rule as the password check: non-null and at most 30 characters, with the empty string
     * accepted.
     */
    protected static boolean fnValidarCuenta( String str_Cuenta )
    {
        if ( str_Cuenta ==  null )
            return false;

        if (str_Cuenta.length() > 30) {
            return false;
        }

        return true;
    }

    /**
     * Fetches the server's date and time. It uses raw AsyncTask types, so the result is an Object
     * cast to JSONObject. Unlike the operation tasks, it has no key check, no decryption and a
     * single once-only reply path through setResponse.
     */
    private static class FechaHoraTask extends AsyncTask{

        QpayControlador.QpayControlEventos 		QpayControlEventosLCL;
        QpayControlador                 		qplclController;
        private Handler qpHandler = null;

        /**
         * Makes setResponse effective only once. When doInBackground reports a failure it returns
         * null, and the resulting onPostExecute call with null is then suppressed instead of
         * posting a second message.
         */
        private boolean qpErrorEnviado = false;

        FechaHoraTask() {
        }

        /**
         * Runs on the main thread after doInBackground. AsyncTask makes the fields assigned there
         * visible here, including qpHandler and qplclController.
         */
        @Override
        protected void onPostExecute( Object result ) {
            Commond.fnImprimeLog(null, "onPostExecute (funcion):FechaHoraTask");

            if ( result != null ) {
                JSONObject jsonResponse = (JSONObject) result;


                String pTime = Commond.getJsonValue(jsonResponse,"fecha");
                Commond.fnImprimeLog(null, "pTime:"+pTime);

                // An empty fecha value counts as an invalid reply and is passed on as null
                // together with an error text.
                if ( !pTime.equals("") ) {
                    setResponse(pTime,"OK.");
                }else{
                    setResponse(null,"Respuesta inv\u00E1lida del servidor, Por favor inicia sesi\u00F3n nuevamente");
                }

            } else {
                setResponse(null,"No se pudo procesar la respuesta del servidor, Por favor inicia sesi\u00F3n nuevamente");
            }
        }

        /**
         * Can be called from either thread, because posting to qpHandler delivers the callback on
         * that Handler's thread. The flag is set after the first post, so any later call does
         * nothing, whatever its arguments.
         */
        public void setResponse(final String FechaHora, final String strError) {
            if (!qpErrorEnviado) {
                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        qplclController.fnRegresaFechaHora(FechaHora, strError);
                    }
                });
            }

            qpErrorEnviado = true;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            Commond.fnImprimeLog(null, "doInBackground FechaHoraTask");

            String   	apiRequest;
            JSONObject 	pJsonStr;

            // Argument order is URL, body, Handler, events, controller. The Handler and controller
            // must be assigned before any setResponse call, which is why they are read before the
            // request starts.
            apiRequest              	= (String) params[0];

            pJsonStr                    = (JSONObject) params[1];
            qpHandler                 	= (Handler)params[2];
            QpayControlEventosLCL       = (QpayControlador.QpayControlEventos) params[3];
            qplclController             = (QpayControlador)params[4];

            Commond.fnImprimeLog(null, "apiRequest:"+apiRequest);

            // The client comes from Commond.createHttpClient for the current shared environment,
            // read at this point rather than when the task was created.
            HttpClient httpClient = Commond.createHttpClient( Util.getLclAmbiente() );

            new BasicCookieStore();

            HttpPost httpPost = new HttpPost();

            try {

                // The body is the JSON text in UTF-8, since "UTF8" is an accepted alias for that
                // charset. The URI is parsed inside the try, so a malformed URL ends in the
                // URISyntaxException branch.
                httpPost.setEntity(new ByteArrayEntity(pJsonStr.toString().getBytes("UTF8")));
                URI uri                       = new URI( apiRequest );
                httpPost.setURI               (uri);

                // The HTTP status is not examined: any body is read and parsed. A non-JSON body,
                // such as an error page, lands in the JSONException branch.
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity     = response.getEntity();
                String responseStr = EntityUtils.toString(entity);
                Commond.fnImprimeLog(null, "responseStr:"+responseStr);
                return new JSONObject(responseStr);

            } catch (URISyntaxException e) {
                Commond.fnImprimeLog(null,"URISyntaxException:"+e.getMessage() );
                this.setResponse(null,"Error en la sintaxis de comunicaci\u00F3n cliente");
            } catch (org.apache.http.client.ClientProtocolException e) {
                Commond.fnImprimeLog(null,"ClientProtocolException:"+e.getMessage() );
                this.setResponse(null,"Error en la comunicaci\u00F3n cliente");
            } catch (javax.net.ssl.SSLHandshakeException e) {

                this.setResponse(null,"Error al validar el certificado, por favor verifica la hora del dispositivo");
            } catch (IOException ioexception) {
                // The message text is compared exactly. Any other IOException, including a null
                // message, gets the generic connection message.
                if ( "No peer certificate".equals(ioexception.getMessage()) )
                    this.setResponse(null,"Por favor verifica la hora del dispositivo");
                else
                    this.setResponse(null,"No se pudo conectar con el servidor");

                Commond.fnImprimeLog(null,"IOException:"+ioexception.getMessage() );
            } catch (JSONException e) {
                this.setResponse(null,"Respuesta inv\u00E1lida del servidor, Por favor intenta nuevamente");
            }

          // Reached only after a catch branch has already called setResponse. The null result then
          // reaches onPostExecute, where the qpErrorEnviado flag suppresses a duplicate.
          return null;
        }
    }

    /**
     * Handles the e-commerce refund reply. The operation tasks from here down share one shape.
     * doInBackground checks the key, posts the body, and decrypts or parses the reply.
     * onPostExecute maps fields and either delivers them or, on code 30000, restarts the
     * operation. fnLanzarError reports failures once.
     */
    private static class SendRequestDevolucionECommerce extends AsyncTask<Object,Void,Object> {

        QpayControlador.QpayControlEventos QpayControlEventosLCL;
        Handler qpHandler;
        QpayControlador qplclController;
        /**
         * Set by fnLanzarError. onPostExecute checks it so that a null result caused by an already
         * reported failure does not also produce the generic 5010 error.
         */
        boolean  error_lanzado = false;

        SendRequestDevolucionECommerce()
        {
        }

        @Override
        protected void onPostExecute( Object result ) {

            // Builds the result map the events interface receives. Keys are the exact JSON field
            // names, and the values are whatever Commond.getJsonValue returns for them.
            HashMap<String, String> MapResultado =  new HashMap<>();

            if ( result != null ) {
                JSONObject jsonResponse = (JSONObject) result;


                String strCodigoTransaccion     = Commond.getJsonValue(jsonResponse,"CodigoTransaccion");
                String strDescripcionCodigo     = Commond.getJsonValue(jsonResponse,"DescripcionCodigo");
                String strNumeroTransaccion     = Commond.getJsonValue(jsonResponse,"NumeroTransaccion");
                String strCodigoAprobacion      = Commond.getJsonValue(jsonResponse,"CodigoAprobacion");
                String strFechaTransaccion      = Commond.getJsonValue(jsonResponse,"FechaTransaccion");
                String strHoraTransaccion       = Commond.getJsonValue(jsonResponse,"HoraTransaccion");
                String strMonto                 = Commond.getJsonValue(jsonResponse,"Monto");

                // Commond.getMessageCode may replace the raw code with a text for this operation.
                // When it returns non-null, the replaced value is what goes into the map and what
                // the 30000 comparison below sees.
                String temp_descripcion = Commond.getMessageCode( strCodigoTransaccion, QpayControlador.qpOrigen.qpOrigen_qpRealizaDevolucionECommerce );
                if ( temp_descripcion != null )
                    strCodigoTransaccion = temp_descripcion;

                MapResultado.put("CodigoTransaccion", strCodigoTransaccion);
                MapResultado.put("DescripcionCodigo", strDescripcionCodigo);
                MapResultado.put("NumeroTransaccion", strNumeroTransaccion);
                MapResultado.put("CodigoAprobacion",  strCodigoAprobacion);
                MapResultado.put("FechaTransaccion",  strFechaTransaccion);
                MapResultado.put("HoraTransaccion",   strHoraTransaccion);
                MapResultado.put("Monto",             strMonto);

                // Code 30000 does not reach the caller. ActualizaClave is set to 1 and published
                // through fnActualizaClaveEstado, then fnContinuaOperacion resumes the
                // controller's flow. Every other value is delivered through
                // qpRegresaDevolucionECommerce.
                if ( strCodigoTransaccion.equals("30000") ) {
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlador.ActualizaClave = 1;
                            qplclController.fnActualizaClaveEstado(     QpayControlador.ActualizaClave);
                            qplclController.fnContinuaOperacion();
                        }
                    });
                }else{
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlEventosLCL.qpRegresaDevolucionECommerce(
                                    MapResultado
                            );
                        }
                    });
                }

            } else {
                // A null result with no earlier report means doInBackground returned null without
                // calling fnLanzarError, so 5010 is posted as a fallback.
                if ( !error_lanzado ) {
                    fnLanzarError( "Sin respuesta del servidor",5010);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            String   	apiRequest;
            JSONObject 	pJsonStr;
            String     	str_aesKey_KEY;

            // Argument order is URL, body, Handler, events, AES key, controller. The Handler and
            // events must be set before the key check, because fnLanzarError posts through them.
            apiRequest              	= (String) params[0];

            pJsonStr                    = (JSONObject) params[1];
            qpHandler                 	= (Handler)params[2];
            QpayControlEventosLCL       = (QpayControlador.QpayControlEventos) params[3];
            str_aesKey_KEY          	= (String) params[4];
            qplclController             = (QpayControlador)params[5];


            // The key is refused before any network call when it is null or shorter than 16
            // characters. For example, a 15-character key posts error 5008 and returns null, and
            // onPostExecute then stays silent because error_lanzado is set.
            if ( str_aesKey_KEY == null ) {
                this.fnLanzarError("Debe proporcionar clave para el cifrado", 5008);
                return null;
            } else if ( str_aesKey_KEY.length() < 16 ) {
                this.fnLanzarError( "Tama\u00F1o de clave inv\u00E1lida",5008);
                return null;
            }

            // A new client is created for every request, using the environment current when this
            // line runs.
            HttpClient httpClient = Commond.createHttpClient( Util.getLclAmbiente() );

            HttpPost httpPost = new HttpPost();

            try {

                httpPost.setEntity(new ByteArrayEntity(pJsonStr.toString().getBytes("UTF8")));
                URI uri                       = new URI( apiRequest );
                httpPost.setURI               (uri);

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity     = response.getEntity();
                String responseStr = EntityUtils.toString(entity);

                // Responses without JSON braces come AES-encrypted
                if ( !responseStr.contains("{")) {

                    // Spaces are removed from the encrypted body before Commond.getAESDecrypt
                    // receives it with the session key. The decrypted text must itself be JSON.
                    responseStr = responseStr.replace(" ", "");

                    Commond.fnImprimeLog(null, "responseStr:" + responseStr);
                    String aesResult    = Commond.getAESDecrypt(responseStr, str_aesKey_KEY);
                    Commond.fnImprimeLog(null, "aesResult:" + aesResult);
                    return new JSONObject(aesResult);
                }else{

                    Commond.fnImprimeLog(null, "responseStr:" + responseStr);

                    return new JSONObject(responseStr);
                }


            } catch (URISyntaxException e) {
                // Failures map to fixed codes: 5008 for URL syntax, 5009 for protocol errors, 3039
                // for TLS and other IO, and 3031 for JSON, cipher and format problems. Every
                // branch falls through to return null.
                this.fnLanzarError( "Sintaxis de enlace inv\u00E1lido",5008);
            } catch (org.apache.http.client.ClientProtocolException e) {
                this.fnLanzarError( "Error en la comunicaci\u00F3n de datos",5009);
            } catch (javax.net.ssl.SSLHandshakeException e) {

                this.fnLanzarError( "Error al validar el certificado, por favor verifica la hora del dispositivo",3039);
            } catch (IOException ioexception) {

                this.fnLanzarError( "Error de entrada/salida (comunicaci\u00F3n)",3039);
            } catch (JSONException e) {

                this.fnLanzarError( "Error al procesar los datos",3031);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:NoSuchAlgorithmException", 3031);
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:NoSuchPaddingException", 3031);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:IllegalBlockSizeException", 3031);
            } catch (BadPaddingException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:BadPaddingException", 3031);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:InvalidKeyException", 3031);
            }  catch (IllegalArgumentException e) {
                e.printStackTrace();
                this.fnLanzarError( "La respuesta del servidor no tiene el formato esperado",3031);
            }

            return null;
        }

        /**
         * Called from doInBackground as well as from onPostExecute. The flag is set before
         * posting, so a later null result is not reported again. The error carries this
         * operation's _nivel1 origin so callers can tell which request failed.
         */
        public void fnLanzarError(final String Error, final int contexto) {

            error_lanzado = true;
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError(
                            Error,
                            contexto,
                            QpayControlador.qpOrigen.qpOrigen_qpRealizaDevolucionECommerce_nivel1
                    );
                }
            });
        }

    }
    /**
     * Refund task for card-present operations. Its flow matches SendRequestDevolucionECommerce,
     * but the map also carries reference, terminal, bank reference, affiliation and control
     * number.
     */
    private static class SendRequestDevolucion extends AsyncTask<Object,Void,Object> {

        QpayControlador.QpayControlEventos QpayControlEventosLCL;
        Handler qpHandler;
        QpayControlador qplclController;
        boolean  error_lanzado = false;

        SendRequestDevolucion()
        {
        }

        @Override
        protected void onPostExecute( Object result ) {

            // The map is declared outside the null check but filled only for a non-null result.
            // The Runnable below reads it later on the Handler's thread.
            HashMap<String, String> MapResultado =  new HashMap<>();

            if ( result != null ) {
                JSONObject jsonResponse = (JSONObject) result;


                String strCodigoTransaccion     = Commond.getJsonValue(jsonResponse,"CodigoTransaccion");
                String strDescripcionCodigo     = Commond.getJsonValue(jsonResponse,"DescripcionCodigo");
                String strNumeroTransaccion     = Commond.getJsonValue(jsonResponse,"NumeroTransaccion");
                String strCodigoAprobacion      = Commond.getJsonValue(jsonResponse,"CodigoAprobacion");
                String strFechaTransaccion      = Commond.getJsonValue(jsonResponse,"FechaTransaccion");
                String strHoraTransaccion       = Commond.getJsonValue(jsonResponse,"HoraTransaccion");
                String strReferencia            = Commond.getJsonValue(jsonResponse,"Referencia");
                String strMonto                 = Commond.getJsonValue(jsonResponse,"Monto");
                String strTerminalID            = Commond.getJsonValue(jsonResponse,"TerminalID");
                String strReferenciaBanco       = Commond.getJsonValue(jsonResponse,"ReferenciaBanco");
                String strAfiliacion            = Commond.getJsonValue(jsonResponse,"Afiliacion");
                String strNumeroControl         = Commond.getJsonValue(jsonResponse,"NumeroControl");

                // Translation uses this operation's origin, so the same raw code can become a
                // different text than in the e-commerce refund.
                String temp_descripcion = Commond.getMessageCode( strCodigoTransaccion, QpayControlador.qpOrigen.qpOrigen_qpRealizaDevolucion );
                if ( temp_descripcion != null )
                    strCodigoTransaccion = temp_descripcion;

                MapResultado.put("CodigoTransaccion", strCodigoTransaccion);
                MapResultado.put("DescripcionCodigo", strDescripcionCodigo);
                MapResultado.put("NumeroTransaccion", strNumeroTransaccion);
                MapResultado.put("CodigoAprobacion",  strCodigoAprobacion);
                MapResultado.put("FechaTransaccion",  strFechaTransaccion);
                MapResultado.put("HoraTransaccion",   strHoraTransaccion);
                MapResultado.put("Referencia",        strReferencia);
                MapResultado.put("Monto",             strMonto);
                MapResultado.put("TerminalID",        strTerminalID);
                MapResultado.put("ReferenciaBanco",   strReferenciaBanco);
                MapResultado.put("Afiliacion",        strAfiliacion);
                MapResultado.put("NumeroControl",     strNumeroControl);

                // As in the other tasks, a translated code that no longer equals "30000" is
                // delivered as a normal result, not treated as a key refresh.
                if ( strCodigoTransaccion.equals("30000") ) {
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlador.ActualizaClave = 1;
                            qplclController.fnActualizaClaveEstado(     QpayControlador.ActualizaClave);
                            qplclController.fnContinuaOperacion();
                        }
                    });
                }else{
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlEventosLCL.qpRegresaDevolucion(
                                    MapResultado
                            );
                        }
                    });
                }

            } else {
                if ( !error_lanzado ) {
                    fnLanzarError( "Sin respuesta del servidor",5010);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            String   	apiRequest;
            JSONObject 	pJsonStr;
            String     	str_aesKey_KEY;

            apiRequest              	= (String) params[0];

            pJsonStr                    = (JSONObject) params[1];
            qpHandler                 	= (Handler)params[2];
            QpayControlEventosLCL       = (QpayControlador.QpayControlEventos) params[3];
            str_aesKey_KEY          	= (String) params[4];
            qplclController             = (QpayControlador)params[5];

            // Same 16-character minimum on the session key. A null key and a short key both report
            // 5008.
            if ( str_aesKey_KEY == null ) {
                this.fnLanzarError("Debe proporcionar clave para el cifrado", 5008);
                return null;
            } else if ( str_aesKey_KEY.length() < 16 ) {
                this.fnLanzarError( "Tama\u00F1o de clave inv\u00E1lida",5008);
                return null;
            }

            HttpClient httpClient = Commond.createHttpClient( Util.getLclAmbiente() );

            HttpPost httpPost = new HttpPost();

            try {

                httpPost.setEntity(new ByteArrayEntity(pJsonStr.toString().getBytes("UTF8")));
                URI uri                       = new URI( apiRequest );
                httpPost.setURI               (uri);

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity     = response.getEntity();
                String responseStr = EntityUtils.toString(entity);

                // Bodies containing a brace are parsed directly as JSON. Anything else is treated
                // as encrypted text, as in the e-commerce refund task.
                if ( !responseStr.contains("{")) {

                    responseStr = responseStr.replace(" ", "");

                    Commond.fnImprimeLog(null, "responseStr:" + responseStr);
                    String aesResult    = Commond.getAESDecrypt(responseStr, str_aesKey_KEY);
                    Commond.fnImprimeLog(null, "aesResult:" + aesResult);
                    return new JSONObject(aesResult);
                }else{

                    Commond.fnImprimeLog(null, "responseStr:" + responseStr);

                    return new JSONObject(responseStr);
                }


            } catch (URISyntaxException e) {
                this.fnLanzarError( "Sintaxis de enlace inv\u00E1lido",5008);
            } catch (org.apache.http.client.ClientProtocolException e) {
                this.fnLanzarError( "Error en la comunicaci\u00F3n de datos",5009);
            } catch (javax.net.ssl.SSLHandshakeException e) {

                this.fnLanzarError( "Error al validar el certificado, por favor verifica la hora del dispositivo",3039);
            } catch (IOException ioexception) {

                this.fnLanzarError( "Error de entrada/salida (comunicaci\u00F3n)",3039);
            } catch (JSONException e) {

                this.fnLanzarError( "Error al procesar los datos",3031);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:NoSuchAlgorithmException", 3031);
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:NoSuchPaddingException", 3031);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:IllegalBlockSizeException", 3031);
            } catch (BadPaddingException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:BadPaddingException", 3031);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:InvalidKeyException", 3031);
            }  catch (IllegalArgumentException e) {
                e.printStackTrace();
                this.fnLanzarError( "La respuesta del servidor no tiene el formato esperado",3031);
            }

            return null;
        }

        /**
         * Posts qpError with the qpOrigen_qpRealizaDevolucion_nivel1 origin, after setting
         * error_lanzado to stop the fallback report.
         */
        public void fnLanzarError(final String Error, final int contexto) {

            error_lanzado = true;
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError(
                            Error,
                            contexto,
                            QpayControlador.qpOrigen.qpOrigen_qpRealizaDevolucion_nivel1);
                }
            });
        }
    }
    /**
     * E-commerce cancellation task. It follows the refund pattern with seven result fields and
     * reports under the e-commerce cancellation origins.
     */
    private static class SendRequestCancelacionECommerce extends AsyncTask<Object,Void,Object> {

        QpayControlador.QpayControlEventos QpayControlEventosLCL;
        Handler qpHandler;
        QpayControlador qplclController;
        boolean  error_lanzado = false;

        SendRequestCancelacionECommerce()
        {
        }

        @Override
        protected void onPostExecute( Object result ) {

            HashMap<String, String> MapResultado =  new HashMap<>();

            if ( result != null ) {
                JSONObject jsonResponse = (JSONObject) result;

                String strCodigoTransaccion     = Commond.getJsonValue(jsonResponse,"CodigoTransaccion");
                String strDescripcionCodigo     = Commond.getJsonValue(jsonResponse,"DescripcionCodigo");
                String strNumeroTransaccion     = Commond.getJsonValue(jsonResponse,"NumeroTransaccion");
                String strCodigoAprobacion      = Commond.getJsonValue(jsonResponse,"CodigoAprobacion");
                String strFechaTransaccion      = Commond.getJsonValue(jsonResponse,"FechaTransaccion");
                String strHoraTransaccion       = Commond.getJsonValue(jsonResponse,"HoraTransaccion");
                String strMonto                 = Commond.getJsonValue(jsonResponse,"Monto");

                // Code translation for the e-commerce cancellation origin. The 30000 check below
                // uses the possibly translated value.
                String temp_descripcion = Commond.getMessageCode( strCodigoTransaccion, QpayControlador.qpOrigen.qpOrigen_qpRealizaCancelacionECommerce );
                if ( temp_descripcion != null )
                    strCodigoTransaccion = temp_descripcion;

                MapResultado.put("CodigoTransaccion", strCodigoTransaccion);
                MapResultado.put("DescripcionCodigo", strDescripcionCodigo);
                MapResultado.put("NumeroTransaccion", strNumeroTransaccion);
                MapResultado.put("CodigoAprobacion",  strCodigoAprobacion);
                MapResultado.put("Monto",             strMonto);
                MapResultado.put("FechaTransaccion",  strFechaTransaccion);
                MapResultado.put("HoraTransaccion",   strHoraTransaccion);

                // Either outcome is posted rather than called directly, so the controller and
                // events run on qpHandler's thread even though onPostExecute is on the main
                // thread.
                if ( strCodigoTransaccion.equals("30000") ) {
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlador.ActualizaClave = 1;
                            qplclController.fnActualizaClaveEstado(     QpayControlador.ActualizaClave);
                            qplclController.fnContinuaOperacion();
                        }
                    });
                }else{
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlEventosLCL.qpRegresaCancelacionECommerce(
                                    MapResultado
                            );
                        }
                    });
                }

            } else {
                if ( !error_lanzado ) {
                    fnLanzarError( "Sin respuesta del servidor",5010);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            String   	apiRequest;
            JSONObject 	pJsonStr;
            String     	str_aesKey_KEY;

            apiRequest              	= (String) params[0];

            pJsonStr                    = (JSONObject) params[1];
            qpHandler                 	= (Handler)params[2];
            QpayControlEventosLCL       = (QpayControlador.QpayControlEventos) params[3];
            str_aesKey_KEY          	= (String) params[4];
            qplclController             = (QpayControlador)params[5];


            // Key validation precedes the HTTP client, so a missing key costs no network traffic.
            if ( str_aesKey_KEY == null ) {
                this.fnLanzarError("Debe proporcionar clave para el cifrado", 5008);
                return null;
            } else if ( str_aesKey_KEY.length() < 16 ) {
                this.fnLanzarError( "Tama\u00F1o de clave inv\u00E1lida",5008);
                return null;
            }

            HttpClient httpClient = Commond.createHttpClient( Util.getLclAmbiente() );

            HttpPost httpPost = new HttpPost();

            try {

                httpPost.setEntity(new ByteArrayEntity(pJsonStr.toString().getBytes("UTF8")));
                URI uri                       = new URI( apiRequest );
                httpPost.setURI               (uri);

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity     = response.getEntity();
                String responseStr = EntityUtils.toString(entity);

                // Encrypted replies are recognised only by the absence of "{", so a plain error
                // text without a brace is also sent to decryption and fails there with a 3031
                // code.
                if ( !responseStr.contains("{")) {

                    responseStr = responseStr.replace(" ", "");

                    Commond.fnImprimeLog(null, "responseStr:" + responseStr);
                    String aesResult    = Commond.getAESDecrypt(responseStr, str_aesKey_KEY);
                    Commond.fnImprimeLog(null, "aesResult:" + aesResult);
                    return new JSONObject(aesResult);
                }else{

                    Commond.fnImprimeLog(null, "responseStr:" + responseStr);

                    return new JSONObject(responseStr);
                }


            } catch (URISyntaxException e) {
                this.fnLanzarError( "Sintaxis de enlace inv\u00E1lido",5008);
            } catch (org.apache.http.client.ClientProtocolException e) {
                this.fnLanzarError( "Error en la comunicaci\u00F3n de datos",5009);
            } catch (javax.net.ssl.SSLHandshakeException e) {

                this.fnLanzarError( "Error al validar el certificado, por favor verifica la hora del dispositivo",3039);
            } catch (IOException ioexception) {

                this.fnLanzarError( "Error de entrada/salida (comunicaci\u00F3n)",3039);
            } catch (JSONException e) {

                this.fnLanzarError( "Error al procesar los datos",3031);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:NoSuchAlgorithmException", 3031);
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:NoSuchPaddingException", 3031);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:IllegalBlockSizeException", 3031);
            } catch (BadPaddingException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:BadPaddingException", 3031);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:InvalidKeyException", 3031);
            }  catch (IllegalArgumentException e) {
                e.printStackTrace();
                this.fnLanzarError( "La respuesta del servidor no tiene el formato esperado",3031);
            }

            return null;
        }

        /**
         * Reports under qpOrigen_qpRealizaCancelacionECommerce_nivel1. The posted Runnable
         * captures the message and code as final copies.
         */
        public void fnLanzarError(final String Error, final int contexto) {

            error_lanzado = true;
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError(Error, contexto, QpayControlador.qpOrigen.qpOrigen_qpRealizaCancelacionECommerce_nivel1);
                }
            });
        }
    }

    /**
     * Card-present cancellation task, returning the same twelve fields as SendRequestDevolucion
     * under the cancellation origins.
     */
    private static class SendRequestCancelacion extends AsyncTask<Object,Void,Object> {

        QpayControlador.QpayControlEventos QpayControlEventosLCL;
        Handler                 qpHandler;
        QpayControlador         qplclController;
        boolean                 error_lanzado = false;


        SendRequestCancelacion()
        {

        }

        @Override
        protected void onPostExecute( Object result ) {

            HashMap<String, String> MapResultado =  new HashMap<>();

            if ( result != null ) {
                JSONObject jsonResponse = (JSONObject) result;


                String strCodigoTransaccion     = Commond.getJsonValue(jsonResponse,"CodigoTransaccion");
                String strDescripcionCodigo     = Commond.getJsonValue(jsonResponse,"DescripcionCodigo");
                String strNumeroTransaccion     = Commond.getJsonValue(jsonResponse,"NumeroTransaccion");
                String strCodigoAprobacion      = Commond.getJsonValue(jsonResponse,"CodigoAprobacion");
                String strFechaTransaccion      = Commond.getJsonValue(jsonResponse,"FechaTransaccion");
                String strHoraTransaccion       = Commond.getJsonValue(jsonResponse,"HoraTransaccion");
                String strReferencia            = Commond.getJsonValue(jsonResponse,"Referencia");
                String strMonto                 = Commond.getJsonValue(jsonResponse,"Monto");
                String strTerminalID            = Commond.getJsonValue(jsonResponse,"TerminalID");
                String strReferenciaBanco       = Commond.getJsonValue(jsonResponse,"ReferenciaBanco");
                String strAfiliacion            = Commond.getJsonValue(jsonResponse,"Afiliacion");
                String strNumeroControl         = Commond.getJsonValue(jsonResponse,"NumeroControl");

                // Translation is keyed by the cancellation origin. A null return keeps the raw
                // code.
                String temp_descripcion = Commond.getMessageCode( strCodigoTransaccion, QpayControlador.qpOrigen.qpOrigen_qpRealizaCancelacion );
                if ( temp_descripcion != null )
                    strCodigoTransaccion = temp_descripcion;

                MapResultado.put("CodigoTransaccion", strCodigoTransaccion);
                MapResultado.put("DescripcionCodigo", strDescripcionCodigo);
                MapResultado.put("NumeroTransaccion", strNumeroTransaccion);
                MapResultado.put("CodigoAprobacion",  strCodigoAprobacion);
                MapResultado.put("FechaTransaccion",  strFechaTransaccion);
                MapResultado.put("HoraTransaccion",   strHoraTransaccion);
                MapResultado.put("Referencia",        strReferencia);
                MapResultado.put("Monto",             strMonto);
                MapResultado.put("TerminalID",        strTerminalID);
                MapResultado.put("ReferenciaBanco",   strReferenciaBanco);
                MapResultado.put("Afiliacion",        strAfiliacion);
                MapResultado.put("NumeroControl",     strNumeroControl);

                // On 30000 the controller is told to refresh the key and continue, and no result
                // reaches qpRegresaCancelacion.
                if ( strCodigoTransaccion.equals("30000") ) {
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlador.ActualizaClave = 1;
                            qplclController.fnActualizaClaveEstado(     QpayControlador.ActualizaClave);
                            qplclController.fnContinuaOperacion();
                        }
                    });
                }else{
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlEventosLCL.qpRegresaCancelacion(
                                    MapResultado
                            );
                        }
                    });
                }

            } else {
                if ( !error_lanzado ) {
                    fnLanzarError( "Sin respuesta del servidor",5010);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            String   	apiRequest;
            JSONObject 	pJsonStr;
            String     	str_aesKey_KEY;

            apiRequest              	= (String) params[0];

            pJsonStr                    = (JSONObject) params[1];
            qpHandler                 	= (Handler)params[2];
            QpayControlEventosLCL       = (QpayControlador.QpayControlEventos) params[3];
            str_aesKey_KEY          	= (String) params[4];
            qplclController             = (QpayControlador)params[5];

            // A null key and a key under 16 characters are both rejected with 5008 before the
            // request is built.
            if ( str_aesKey_KEY == null ) {
                this.fnLanzarError("Debe proporcionar clave para el cifrado", 5008);
                return null;
            } else if ( str_aesKey_KEY.length() < 16 ) {
                this.fnLanzarError( "Tama\u00F1o de clave inv\u00E1lida",5008);
                return null;
            }

            HttpClient httpClient = Commond.createHttpClient( Util.getLclAmbiente() );

            HttpPost httpPost = new HttpPost();

            try {

                httpPost.setEntity(new ByteArrayEntity(pJsonStr.toString().getBytes("UTF8")));
                URI uri                       = new URI( apiRequest );
                httpPost.setURI               (uri);

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity     = response.getEntity();
                String responseStr = EntityUtils.toString(entity);

                if ( !responseStr.contains("{")) {

                    responseStr = responseStr.replace(" ", "");

                    Commond.fnImprimeLog(null, "responseStr:" + responseStr);
                    String aesResult    = Commond.getAESDecrypt(responseStr, str_aesKey_KEY);
                    Commond.fnImprimeLog(null, "aesResult:" + aesResult);
                    return new JSONObject(aesResult);
                }else{

                    Commond.fnImprimeLog(null, "responseStr:" + responseStr);

                    return new JSONObject(responseStr);
                }


            } catch (URISyntaxException e) {
                this.fnLanzarError( "Sintaxis de enlace inv\u00E1lido",5008);
            } catch (org.apache.http.client.ClientProtocolException e) {
                this.fnLanzarError( "Error en la comunicaci\u00F3n de datos",5009);
            } catch (javax.net.ssl.SSLHandshakeException e) {

                this.fnLanzarError( "Error al validar el certificado, por favor verifica la hora del dispositivo",3039);
            } catch (IOException ioexception) {

                this.fnLanzarError( "Error de entrada/salida (comunicaci\u00F3n)",3039);
            } catch (JSONException e) {

                this.fnLanzarError( "Error al procesar los datos",3031);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:NoSuchAlgorithmException", 3031);
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:NoSuchPaddingException", 3031);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:IllegalBlockSizeException", 3031);
            } catch (BadPaddingException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:BadPaddingException", 3031);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:InvalidKeyException", 3031);
            }  catch (IllegalArgumentException e) {
                e.printStackTrace();
                this.fnLanzarError( "La respuesta del servidor no tiene el formato esperado",3031);
            }

            return null;
        }

        /**
         * Error callback tagged with qpOrigen_qpRealizaCancelacion_nivel1.
         */
        public void fnLanzarError(final String Error, final int contexto) {

            error_lanzado = true;
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError(
                            Error,
                            contexto,
                            QpayControlador.qpOrigen.qpOrigen_qpRealizaCancelacion_nivel1);
                }
            });
        }
    }

    /**
     * Reversal task. Unlike the other tasks it does no code translation. It turns every code other
     * than 10000 and 30000 into an error, and tells the events interface while it waits for the
     * reply body.
     */
    private static class SendRequestReversa extends AsyncTask<Object,Void,Object> {

        QpayControlador.QpayControlEventos QpayControlEventosLCL;
        Handler                 qpHandler;
        QpayControlador         qplclController;
        boolean                 error_lanzado = false;


        SendRequestReversa()
        {

        }

        @Override
        protected void onPostExecute( Object result ) {

            HashMap<String, String> MapResultado =  new HashMap<>();

            if ( result != null ) {
                JSONObject jsonResponse = (JSONObject) result;


                String strCodigoTransaccion     = Commond.getJsonValue(jsonResponse,"CodigoTransaccion");
                String strDescripcionCodigo     = Commond.getJsonValue(jsonResponse,"DescripcionCodigo");
                String strNumeroTransaccion     = Commond.getJsonValue(jsonResponse,"NumeroTransaccion");
                String strCodigoAprobacion      = Commond.getJsonValue(jsonResponse,"CodigoAprobacion");
                String strFechaTransaccion      = Commond.getJsonValue(jsonResponse,"FechaTransaccion");
                String strHoraTransaccion       = Commond.getJsonValue(jsonResponse,"HoraTransaccion");

                // The map is filled before the code check, but on the error path it is never
                // delivered.
                MapResultado.put("CodigoTransaccion",           strCodigoTransaccion);
                MapResultado.put("DescripcionCodigo",           strDescripcionCodigo);
                MapResultado.put("NumeroTransaccion",           strNumeroTransaccion);
                MapResultado.put("CodigoAprobacion",            strCodigoAprobacion);
                MapResultado.put("FechaTransaccion",            strFechaTransaccion);
                MapResultado.put("HoraTransaccion",             strHoraTransaccion);

                // Worked cases: "10000" is delivered through qpRegresaReversa, and "30000"
                // restarts the operation. "20500" is reported as an error with code 20500 and the
                // server's description. "AB" cannot be parsed, so it is reported with code 1022
                // and the text "estado:AB, error:" followed by the description.
                if ( !strCodigoTransaccion.equals("10000") && !strCodigoTransaccion.equals("30000") ) {
                    int         intCodigoTransaccion;

                    try
                    {
                        intCodigoTransaccion     = Integer.parseInt(strCodigoTransaccion);
                    }catch(NumberFormatException nFE){
                        intCodigoTransaccion = 1022;
                        strDescripcionCodigo = "estado:" + strCodigoTransaccion + ", error:" + strDescripcionCodigo;
                    }
                    fnLanzarError(strDescripcionCodigo,intCodigoTransaccion);
                    // Returning here skips both the refresh and the delivery branches, so an error
                    // code produces only the qpError callback.
                    return;
                }
                if ( strCodigoTransaccion.equals("30000") ) {
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlador.ActualizaClave = 1;
                            qplclController.fnActualizaClaveEstado(     QpayControlador.ActualizaClave);
                            qplclController.fnContinuaOperacion();
                        }
                    });
                }else{
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlEventosLCL.qpRegresaReversa(
                                    MapResultado
                            );
                        }
                    });
                }

            } else {
                if ( !error_lanzado ) {
                    fnLanzarError( "Sin respuesta del servidor",5010);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            String   	apiRequest;
            JSONObject 	pJsonStr;
            String     	str_aesKey_KEY;

            apiRequest              	= (String) params[0];

            pJsonStr                    = (JSONObject) params[1];
            qpHandler                 	= (Handler)params[2];
            QpayControlEventosLCL       = (QpayControlador.QpayControlEventos) params[3];
            str_aesKey_KEY          	= (String) params[4];
            qplclController             = (QpayControlador)params[5];

            // Same key precondition as the other operation tasks: non-null and at least 16
            // characters.
            if ( str_aesKey_KEY == null ) {
                this.fnLanzarError("Debe proporcionar clave para el cifrado", 5008);
                return null;
            } else if ( str_aesKey_KEY.length() < 16 ) {
                this.fnLanzarError( "Tama\u00F1o de clave inv\u00E1lida",5008);
                return null;
            }

            HttpClient httpClient = Commond.createHttpClient( Util.getLclAmbiente() );

            HttpPost httpPost = new HttpPost();

            try {

                httpPost.setEntity(new ByteArrayEntity(pJsonStr.toString().getBytes("UTF8")));
                URI uri                       = new URI( apiRequest );
                httpPost.setURI               (uri);

                HttpResponse response = httpClient.execute(httpPost);

                // Posted after the response headers arrive but before the body is read. The events
                // interface therefore sees status 122 ahead of the final result or error.
                qpHandler.post(new Runnable() {
                    public void run() {
                        QpayControlEventosLCL.qpMostrarEstadoTexto(122, "Esperando respuesta de reversa");
                    }
                });

                HttpEntity entity     = response.getEntity();
                String responseStr = EntityUtils.toString(entity);

                // The brace test decides between decryption and plain JSON parsing, as in the
                // other operation tasks.
                if ( !responseStr.contains("{")) {

                    responseStr = responseStr.replace(" ", "");
                    Commond.fnImprimeLog(null, "responseStr:" + responseStr);
                    String aesResult    = Commond.getAESDecrypt(responseStr, str_aesKey_KEY);
                    Commond.fnImprimeLog(null, "aesResult:" + aesResult);
                    return new JSONObject(aesResult);
                }else{

                    Commond.fnImprimeLog(null, "responseStr:" + responseStr);

                    return new JSONObject(responseStr);
                }


            } catch (URISyntaxException e) {
                this.fnLanzarError( "Sintaxis de enlace inv\u00E1lido",5008);
            } catch (org.apache.http.client.ClientProtocolException e) {
                this.fnLanzarError( "Error en la comunicaci\u00F3n de datos",5009);
            } catch (javax.net.ssl.SSLHandshakeException e) {

                this.fnLanzarError( "Error al validar el certificado, por favor verifica la hora del dispositivo",3039);
            } catch (IOException ioexception) {

                this.fnLanzarError( "Error de entrada/salida (comunicaci\u00F3n)",3039);
            } catch (JSONException e) {

                this.fnLanzarError( "Error al procesar los datos",3031);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:NoSuchAlgorithmException", 3031);
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:NoSuchPaddingException", 3031);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:IllegalBlockSizeException", 3031);
            } catch (BadPaddingException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:BadPaddingException", 3031);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:InvalidKeyException", 3031);
            }  catch (IllegalArgumentException e) {
                e.printStackTrace();
                this.fnLanzarError( "La respuesta del servidor no tiene el formato esperado",3031);
            }

            return null;
        }

        /**
         * Reversal errors, including server codes rejected in onPostExecute, all carry
         * qpOrigen_qpRealizaReversa_nivel1.
         */
        public void fnLanzarError(final String Error, final int contexto) {

            error_lanzado = true;
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError(
                            Error,
                            contexto,
                            QpayControlador.qpOrigen.qpOrigen_qpRealizaReversa_nivel1);
                }
            });
        }
    }

    /**
     * Voucher task. The voucher arrives as Base64 text and is handed to the caller as a byte
     * array, so the map's values are Objects rather than Strings.
     */
    private static class SendRequestVoucher extends AsyncTask<Object,Void,Object> {

        QpayControlador.QpayControlEventos QpayControlEventosLCL;
        Handler                 qpHandler;
        QpayControlador         qplclController;
        boolean                 error_lanzado = false;


        SendRequestVoucher()
        {
        }

        @Override
        protected void onPostExecute( Object result ) {


            HashMap<String, Object> MapResultado =  new HashMap<>();

            if ( result != null ) {
                JSONObject jsonResponse = (JSONObject) result;


                String strCodigoTransaccion     = Commond.getJsonValue(jsonResponse,"CodigoTransaccion");
                String strDescripcionCodigo     = Commond.getJsonValue(jsonResponse,"DescripcionCodigo");
                String strNumeroTransaccion     = Commond.getJsonValue(jsonResponse,"NumeroTransaccion");
                String strVaucher               = Commond.getJsonValue(jsonResponse,"Vaucher");

                // Defaults to an empty array, so a missing or empty Vaucher field still yields a
                // non-null byte[] entry.
                byte vaucherBytes[]= new byte[0];

                if ( strVaucher != null && !strVaucher.equals("") ) {

                    try {

                        // DEFAULT flags accept standard Base64. Bad input makes Base64.decode
                        // throw IllegalArgumentException, which is caught just below.
                        vaucherBytes = Base64.decode(strVaucher, Base64.DEFAULT);

                    } catch (IllegalArgumentException e) {
                        // After this report processing continues. The map is still built with the
                        // empty array and posted through qpRegresaVaucher or the 30000 path, so
                        // the caller can receive both an error and a result.
                        e.printStackTrace();
                        this.fnLanzarError("La respuesta del servidor no tiene el formato esperado (V\u00E1ucher)", 3031);
                    }

                }

                MapResultado.put("CodigoTransaccion",           strCodigoTransaccion);
                MapResultado.put("DescripcionCodigo",           strDescripcionCodigo);
                MapResultado.put("NumeroTransaccion",           strNumeroTransaccion);
                MapResultado.put("Vaucher",                     vaucherBytes);

                // Voucher codes are not translated through getMessageCode, so the raw server code
                // is what gets compared.
                if ( strCodigoTransaccion.equals("30000") ) {
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlador.ActualizaClave = 1;
                            qplclController.fnActualizaClaveEstado(     QpayControlador.ActualizaClave);
                            qplclController.fnContinuaOperacion();
                        }
                    });
                }else{
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlEventosLCL.qpRegresaVaucher(
                                    MapResultado
                            );
                        }
                    });
                }

            } else {
                if ( !error_lanzado ) {
                    fnLanzarError( "Sin respuesta del servidor",5010);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            String   	apiRequest;
            JSONObject 	pJsonStr;
            String     	str_aesKey_KEY;

            apiRequest              	= (String) params[0];

            pJsonStr                    = (JSONObject) params[1];
            qpHandler                 	= (Handler)params[2];
            QpayControlEventosLCL       = (QpayControlador.QpayControlEventos) params[3];
            str_aesKey_KEY          	= (String) params[4];
            qplclController             = (QpayControlador)params[5];

            // The session key is needed to decrypt the reply, so null or short keys stop the task
            // with 5008.
            if ( str_aesKey_KEY == null ) {
                this.fnLanzarError("Debe proporcionar clave para el cifrado", 5008);
                return null;
            } else if ( str_aesKey_KEY.length() < 16 ) {
                this.fnLanzarError( "Tama\u00F1o de clave inv\u00E1lida",5008);
                return null;
            }

            HttpClient httpClient = Commond.createHttpClient( Util.getLclAmbiente() );

            HttpPost httpPost = new HttpPost();

            try {

                httpPost.setEntity(new ByteArrayEntity(pJsonStr.toString().getBytes("UTF8")));
                URI uri                       = new URI( apiRequest );
                httpPost.setURI               (uri);

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity     = response.getEntity();
                String responseStr = EntityUtils.toString(entity);

                if ( !responseStr.contains("{")) {

                    responseStr = responseStr.replace(" ", "");
                    Commond.fnImprimeLog(null, "responseStr:" + responseStr);
                    String aesResult    = Commond.getAESDecrypt(responseStr, str_aesKey_KEY);
                    Commond.fnImprimeLog(null, "aesResult:" + aesResult);
                    return new JSONObject(aesResult);
                }else{
                    Commond.fnImprimeLog(null, "responseStr:" + responseStr);

                    return new JSONObject(responseStr);
                }


            } catch (URISyntaxException e) {
                this.fnLanzarError( "Sintaxis de enlace inv\u00E1lido",5008);
            } catch (org.apache.http.client.ClientProtocolException e) {
                this.fnLanzarError( "Error en la comunicaci\u00F3n de datos",5009);
            } catch (javax.net.ssl.SSLHandshakeException e) {

                this.fnLanzarError( "Error al validar el certificado, por favor verifica la hora del dispositivo",3039);
            } catch (IOException ioexception) {

                this.fnLanzarError( "Error de entrada/salida (comunicaci\u00F3n)",3039);
            } catch (JSONException e) {

                this.fnLanzarError( "Error al procesar los datos",3031);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:NoSuchAlgorithmException", 3031);
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:NoSuchPaddingException", 3031);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:IllegalBlockSizeException", 3031);
            } catch (BadPaddingException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:BadPaddingException", 3031);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:InvalidKeyException", 3031);
            }  catch (IllegalArgumentException e) {
                e.printStackTrace();
                this.fnLanzarError( "La respuesta del servidor no tiene el formato esperado",3031);
            }

            return null;
        }

        /**
         * Errors carry qpOrigen_qpObtenVaucher_nivel1, the voucher request's origin.
         */
        public void fnLanzarError(final String Error, final int contexto) {

            error_lanzado = true;
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError(
                            Error,
                            contexto,
                            QpayControlador.qpOrigen.qpOrigen_qpObtenVaucher_nivel1);
                }
            });
        }
    }
    /**
     * Signature task. It keeps Vaucher as the raw String from the reply and translates the code
     * under the signature origin.
     */
    private static class SendRequestFirma extends AsyncTask<Object,Void,Object> {

        QpayControlador.QpayControlEventos  QpayControlEventosLCL;
        Handler qpHandler;
        QpayControlador qplclController;
        boolean  error_lanzado = false;

        SendRequestFirma()
        {

        }

        @Override
        protected void onPostExecute( Object result ) {

            HashMap<String, String> MapResultado =  new HashMap<>();

            if ( result != null ) {
                JSONObject jsonResponse = (JSONObject) result;


                String strCodigoTransaccion     = Commond.getJsonValue(jsonResponse,"CodigoTransaccion");
                String strDescripcionCodigo     = Commond.getJsonValue(jsonResponse,"DescripcionCodigo");
                String strNumeroTransaccion     = Commond.getJsonValue(jsonResponse,"NumeroTransaccion");
                String strVaucher               = Commond.getJsonValue(jsonResponse,"Vaucher");

                // Translation with qpOrigen_qpProcesaFirma. Only the code is replaced, and the
                // description stays as the server sent it.
                String temp_descripcion = Commond.getMessageCode( strCodigoTransaccion, QpayControlador.qpOrigen.qpOrigen_qpProcesaFirma );
                if ( temp_descripcion != null )
                    strCodigoTransaccion = temp_descripcion;

                MapResultado.put("CodigoTransaccion",           strCodigoTransaccion);
                MapResultado.put("DescripcionCodigo",           strDescripcionCodigo);
                MapResultado.put("NumeroTransaccion",           strNumeroTransaccion);
                MapResultado.put("Vaucher",                     strVaucher);

                // On 30000 the signature result is not delivered. The controller refreshes the key
                // and re-runs its pending step instead.
                if ( strCodigoTransaccion.equals("30000") ) {
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlador.ActualizaClave = 1;
                            qplclController.fnActualizaClaveEstado(     QpayControlador.ActualizaClave);
                            qplclController.fnContinuaOperacion();
                        }
                    });
                }else{
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlEventosLCL.qpRegresaFirma(
                                    MapResultado
                            );
                        }
                    });
                }

            } else {
                if ( !error_lanzado ) {
                    fnLanzarError( "Sin respuesta del servidor",5010);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            String   	apiRequest;
            JSONObject 	pJsonStr;
            String     	str_aesKey_KEY;

            apiRequest              	= (String) params[0];

            pJsonStr                    = (JSONObject) params[1];
            qpHandler                 	= (Handler)params[2];
            QpayControlEventosLCL       = (QpayControlador.QpayControlEventos) params[3];
            str_aesKey_KEY          	= (String) params[4];
            qplclController             = (QpayControlador)params[5];

            // Rejects a missing or short key with 5008 before logging or sending the signature.
            if ( str_aesKey_KEY == null ) {
                this.fnLanzarError("Debe proporcionar clave para el cifrado", 5008);
                return null;
            } else if ( str_aesKey_KEY.length() < 16 ) {
                this.fnLanzarError( "Tama\u00F1o de clave inv\u00E1lida",5008);
                return null;
            }

            HttpClient httpClient = Commond.createHttpClient(Util.getLclAmbiente() );

            HttpPost httpPost = new HttpPost();

            try {

                Commond.fnImprimeLog(null, "Se manda la firma al servidor");

                httpPost.setEntity(new ByteArrayEntity(pJsonStr.toString().getBytes("UTF8")));
                URI uri                       = new URI( apiRequest );
                httpPost.setURI               (uri);

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity     = response.getEntity();
                String responseStr = EntityUtils.toString(entity);

                if ( !responseStr.contains("{")) {

                    responseStr = responseStr.replace(" ", "");
                    Commond.fnImprimeLog(null, "responseStr:" + responseStr);
                    String aesResult    = Commond.getAESDecrypt(responseStr, str_aesKey_KEY);
                    Commond.fnImprimeLog(null, "aesResult:" + aesResult);
                    return new JSONObject(aesResult);
                }else{
                    Commond.fnImprimeLog(null, "responseStr:" + responseStr);

                    return new JSONObject(responseStr);
                }


            } catch (URISyntaxException e) {
                this.fnLanzarError( "Sintaxis de enlace inv\u00E1lido",5008);
            } catch (org.apache.http.client.ClientProtocolException e) {
                this.fnLanzarError( "Error en la comunicaci\u00F3n de datos",5009);
            } catch (javax.net.ssl.SSLHandshakeException e) {

                this.fnLanzarError( "Error al validar el certificado, por favor verifica la hora del dispositivo",3039);
            } catch (IOException ioexception) {

                this.fnLanzarError( "Error de entrada/salida (comunicaci\u00F3n)",3039);
            } catch (JSONException e) {

                this.fnLanzarError( "Error al procesar los datos",3031);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:NoSuchAlgorithmException", 3031);
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:NoSuchPaddingException", 3031);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:IllegalBlockSizeException", 3031);
            } catch (BadPaddingException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:BadPaddingException", 3031);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:InvalidKeyException", 3031);
            }  catch (IllegalArgumentException e) {
                e.printStackTrace();
                this.fnLanzarError( "La respuesta del servidor no tiene el formato esperado",3031);
            }

            return null;
        }

        /**
         * Signature failures are tagged with qpOrigen_qpProcesaFirma_nivel1.
         */
        public void fnLanzarError(final String Error, final int contexto) {

            error_lanzado = true;
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError(Error, contexto, QpayControlador.qpOrigen.qpOrigen_qpProcesaFirma_nivel1);
                }
            });
        }
    }
    /**
     * E-commerce sale task. Besides delivering the result, it reads ICLP from the reply and may
     * start a further controller step.
     */
    private static class SendRequestVentaEComm extends AsyncTask<Object,Void,Object> {

        QpayControlador.QpayControlEventos QpayControlEventosLCL;
        Handler qpHandler;
        QpayControlador qplclController;
        boolean  	error_lanzado = false;

        SendRequestVentaEComm()
        {
        }

        @Override
        protected void onPostExecute( Object result ) {

            HashMap<String, String> MapResultado =  new HashMap<>();

            if ( result != null ) {
                JSONObject jsonResponse = (JSONObject) result;


                String 	strCodigoTransaccion      = Commond.getJsonValue(jsonResponse,"CodigoTransaccion");
                String 	strDescripcionCodigo      = Commond.getJsonValue(jsonResponse,"DescripcionCodigo");
                String 	strNumeroTransaccion      = Commond.getJsonValue(jsonResponse,"NumeroTransaccion");
                String 	strCodigoAprobacion       = Commond.getJsonValue(jsonResponse,"CodigoAprobacion");
                String 	strDigitosTarjeta         = Commond.getJsonValue(jsonResponse,"DigitosTarjeta");
                String 	strFechaTransaccion       = Commond.getJsonValue(jsonResponse,"FechaTransaccion");
                String 	strHoraTransaccion        = Commond.getJsonValue(jsonResponse,"HoraTransaccion");
                String 	strMonto                  = Commond.getJsonValue(jsonResponse,"Monto");
                String 	strICLP                   = Commond.getJsonValue(jsonResponse,"ICLP");

                // Codes are not translated here. The map carries the raw server values.
                MapResultado.put("CodigoTransaccion", strCodigoTransaccion);
                MapResultado.put("DescripcionCodigo", strDescripcionCodigo);
                MapResultado.put("NumeroTransaccion", strNumeroTransaccion);
                MapResultado.put("CodigoAprobacion",  strCodigoAprobacion);
                MapResultado.put("DigitosTarjeta",    strDigitosTarjeta);
                MapResultado.put("FechaTransaccion",  strFechaTransaccion);
                MapResultado.put("HoraTransaccion",   strHoraTransaccion);
                MapResultado.put("DigitosTarjeta",    strDigitosTarjeta);
                MapResultado.put("Monto",             strMonto);

                // For any code other than 30000 the result is delivered first, and only afterwards
                // is the ICLP step posted. Runnables posted to one Handler without delay run in
                // posting order, so the caller sees the sale before the controller continues.
                if ( !strCodigoTransaccion.equals("30000") ) {
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlEventosLCL.qpRegresaVentaECommerce(
                                    MapResultado
                            );
                        }
                    });
                    Commond.fnImprimeLog(null,"Background evalua ICLP");
                    // ICLP equal to "1" sets the static TipoOperacion to 100, publishes it through
                    // fnTipoOperacionEstado and calls fnContinuaOperacion.
                    if ( strICLP.equals("1") ) {
                        qpHandler.post(new Runnable() {
                            public void run() {
                                QpayControlador.TipoOperacion = 100;
                                qplclController.fnTipoOperacionEstado(      QpayControlador.TipoOperacion);
                                qplclController.fnContinuaOperacion();
                            }
                        });
                    }
                }else{
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlador.ActualizaClave = 1;
                            qplclController.fnActualizaClaveEstado(     QpayControlador.ActualizaClave);
                            qplclController.fnContinuaOperacion();
                        }
                    });
                }

            } else {
                if ( !error_lanzado ) {
                    fnLanzarError( "Sin respuesta del servidor",5010);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            String   	apiRequest;
            JSONObject 	pJsonStr;
            String     	str_aesKey_KEY;

            apiRequest              	= (String) params[0];

            pJsonStr                    = (JSONObject) params[1];
            qpHandler                 	= (Handler)params[2];
            QpayControlEventosLCL       = (QpayControlador.QpayControlEventos) params[3];
            str_aesKey_KEY          	= (String) params[4];
            qplclController             = (QpayControlador)params[5];

            // Same key check as the other operation tasks: null or fewer than 16 characters stops
            // the task with 5008.
            if ( str_aesKey_KEY == null ) {
                this.fnLanzarError("Debe proporcionar clave para el cifrado", 5008);
                return null;
            } else if ( str_aesKey_KEY.length() < 16 ) {
                this.fnLanzarError( "Tama\u00F1o de clave inv\u00E1lida",5008);
                return null;
            }

            HttpClient httpClient = Commond.createHttpClient( Util.getLclAmbiente() );

            HttpPost httpPost = new HttpPost();

            try {

                httpPost.setEntity(new ByteArrayEntity(pJsonStr.toString().getBytes("UTF8")));
                URI uri                       = new URI( apiRequest );
                httpPost.setURI               (uri);

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity     = response.getEntity();
                String responseStr = EntityUtils.toString(entity);

                if ( !responseStr.contains("{")) {

                    responseStr = responseStr.replace(" ", "");
                    Commond.fnImprimeLog(null, "responseStr:" + responseStr);
                    String aesResult    = Commond.getAESDecrypt(responseStr, str_aesKey_KEY);
                    Commond.fnImprimeLog(null, "aesResult:" + aesResult);
                    return new JSONObject(aesResult);
                }else{

                    Commond.fnImprimeLog(null, "responseStr:" + responseStr);

                    return new JSONObject(responseStr);
                }


            } catch (URISyntaxException e) {
                this.fnLanzarError( "Sintaxis de enlace inv\u00E1lido",5008);
            } catch (org.apache.http.client.ClientProtocolException e) {
                this.fnLanzarError( "Error en la comunicaci\u00F3n de datos",5009);
            } catch (javax.net.ssl.SSLHandshakeException e) {

                this.fnLanzarError( "Error al validar el certificado, por favor verifica la hora del dispositivo",3039);
            } catch (IOException ioexception) {

                this.fnLanzarError( "Error de entrada/salida (comunicaci\u00F3n)",3039);
            } catch (JSONException e) {

                this.fnLanzarError( "Error al procesar los datos",3031);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:NoSuchAlgorithmException", 3031);
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:NoSuchPaddingException", 3031);
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:IllegalBlockSizeException", 3031);
            } catch (BadPaddingException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:BadPaddingException", 3031);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                this.fnLanzarError( "Error al procesar los datos:InvalidKeyException", 3031);
            }  catch (IllegalArgumentException e) {
                e.printStackTrace();
                this.fnLanzarError( "La respuesta del servidor no tiene el formato esperado",3031);
            }

            return null;
        }

        /**
         * Errors are tagged with qpOrigen_qpRealizaVentaECommerce_nivel1.
         */
        public void fnLanzarError(final String Error, final int contexto) {

            error_lanzado = true;
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError(
                            Error,
                            contexto,
                            QpayControlador.qpOrigen.qpOrigen_qpRealizaVentaECommerce_nivel1);
                }
            });
        }
    }

    /**
     * Main sale task. Instead of named fields it copies every reply field into the result map. It
     * keeps the controller's transaction state in step and hands chip transactions to
     * fnEMVFullReversa.
     */
    private static class SendRequestInfoVenta extends AsyncTask<Object,Void,Object> {

        QpayControlador.QpayControlEventos  QpayControlEventosLCL;
        Handler qpHandler;
        QpayControlador qplclController;
        boolean  error_lanzado = false;
        /**
         * Filled from index 6 in doInBackground. It decides whether onPostExecute delivers the
         * result itself or passes it to the controller with the EMV data.
         */
        boolean  TransaccionConChip = false;

        SendRequestInfoVenta()
        {

        }

        @Override
        protected void onPostExecute( Object result ) {


            HashMap<String, String> MapResultado =  new HashMap<>();
            String strCodigoTransaccion;

            if ( result != null ) {


                JSONObject jsonResponse = (JSONObject) result;
                strCodigoTransaccion     = Commond.getJsonValue(jsonResponse,"CodigoTransaccion");
                // ICLP and EMVFull are read before they are removed from the reply, so their
                // values survive for the decisions below even though they never appear in the map.
                final String ICLP                       = Commond.getJsonValue(jsonResponse,"ICLP");

                Commond.fnImprimeLog(null,"onPostExecute TransaccionConChip");

                final String emvFull   = Commond.getJsonValue(jsonResponse,"EMVFull");

                if ( jsonResponse.has("ICLP") )
                    jsonResponse.remove("ICLP");

                if ( jsonResponse.has("EMVFull") )
                    jsonResponse.remove("EMVFull");

                // Every remaining key becomes a map entry. The caller thus receives whatever
                // fields the server returned, not a fixed set.
                Iterator<String> keys = jsonResponse.keys();

                while( keys.hasNext() )
                {
                    String key = keys.next();
                    MapResultado.put(key, Commond.getJsonValue(jsonResponse,key));
                }

                // Chip transactions go entirely to fnEMVFullReversa with the EMV data and the map.
                // The 30000 check and qpRegresaTransaction are skipped, and the transaction state
                // is not cleared here.
                if ( TransaccionConChip ) {
                    Commond.fnImprimeLog(null,"onPostExecute TransaccionConChip");
                    qpHandler.post(new Runnable() {
                        public void run() {
                            qplclController.fnEMVFullReversa(emvFull, MapResultado);
                        }
                    });
                }else{
                    // onPostExecute runs on the main thread, so this call is made directly rather
                    // than posted. It runs before either outcome below is posted.
                    qplclController.fnActualizaEstadoTransaccion( false );
                    if ( strCodigoTransaccion.equals("30000") ) {
                        qpHandler.post(new Runnable() {
                            public void run() {
                                QpayControlador.ActualizaClave = 1;
                                qplclController.fnActualizaClaveEstado(     QpayControlador.ActualizaClave);
                                qplclController.fnContinuaOperacion();
                            }
                        });
                    }else{
                        qplclController.fnActualizaEstadoTransaccion( false );
                        qpHandler.post(new Runnable() {
                            public void run() {
                                QpayControlEventosLCL.qpRegresaTransaccion(MapResultado);
                            }
                        });
                    }

                }

                // The ICLP check follows both the chip and non-chip branches. A reply with ICLP
                // "1" therefore also sets TipoOperacion to 100 and continues the controller after
                // the result handling above.
                if ( ICLP.equals("1") ) {
                    Commond.fnImprimeLog(null,"onPostExecute Background evalua ICLP");
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlador.TipoOperacion = 100;
                            qplclController.fnTipoOperacionEstado(      QpayControlador.TipoOperacion);
                            qplclController.fnContinuaOperacion();
                        }
                    });
                }

            } else {
                // Transaction state is cleared here only for a silent null result. When
                // fnLanzarError already ran, it has cleared the state itself.
                if ( !error_lanzado ) {
                    qplclController.fnActualizaEstadoTransaccion( false );
                    fnLanzarError( "Sin respuesta del servidor",5010);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params){

            String 	    apiRequest;
            JSONObject 	pJsonStr;
            String 	    str_aesKey_KEY;


            apiRequest         	= (String) params[0];
            pJsonStr            = (JSONObject) params[1];
            qpHandler           = (Handler)params[2];
            QpayControlEventosLCL= (QpayControlador.QpayControlEventos) params[3];
            str_aesKey_KEY     	= (String) params[4];
            qplclController    	= (QpayControlador)params[5];
            // The cast to Boolean is unboxed into the primitive field. qpEnviaDatos boxes a
            // primitive, so a value is always present.
            TransaccionConChip  = (Boolean)params[6];

            Commond.fnImprimeLog(null,"SendRequestInfoVenta apiRequest:"+apiRequest);

            // Key validation happens after the chip flag is read, so TransaccionConChip is set
            // even on this early exit.
            if ( str_aesKey_KEY == null ) {
                this.fnLanzarError("Debe proporcionar clave para el cifrado", 5008);
                return null;
            } else if ( str_aesKey_KEY.length() < 16 ) {
                this.fnLanzarError( "Tama\u00F1o de clave inv\u00E1lida",5008);
                return null;
            }

            HttpClient httpClient = Commond.createHttpClient( Util.getLclAmbiente() );

            HttpPost httpPost = new HttpPost();

            try {

                Commond.fnImprimeLog(null,"pJsonStr:"+pJsonStr.toString() );
                httpPost.setEntity(new ByteArrayEntity(pJsonStr.toString().getBytes("UTF8")));
                URI uri                       = new URI( apiRequest );
                httpPost.setURI               (uri);

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity     = response.getEntity();
                String responseStr = EntityUtils.toString(entity);

                // Plain JSON or encrypted text is decided by the brace test, as in the other
                // operation tasks.
                if ( !responseStr.contains("{")) {

                    responseStr = responseStr.replace(" ", "");
                    Commond.fnImprimeLog(null, "SendRequestInfoVenta responseStr:" + responseStr);
                    String aesResult    = Commond.getAESDecrypt(responseStr, str_aesKey_KEY);
                    Commond.fnImprimeLog(null, " SendRequestInfoVenta aesResult:" + aesResult);
                    return new JSONObject(aesResult);
                }else{

                    Commond.fnImprimeLog(null, "SendRequestInfoVenta responseStr:" + responseStr);

                    return new JSONObject(responseStr);
                }


            } catch (URISyntaxException e) {
                this.fnLanzarError( "Sintaxis de enlace inv\u00E1lido",5008);
            } catch (org.apache.http.client.ClientProtocolException e) {
                this.fnLanzarError( "Error en la comunicaci\u00F3n de datos",5009);
            } catch (javax.net.ssl.SSLHandshakeException e) {

                this.fnLanzarError( "Error al validar el certificado, por favor verifica la hora del dispositivo",3039);
            } catch (IOException ioexception) {

                this.fnLanzarError( "Error de entrada/salida (comunicaci\u00F3n)",3039);
            } catch (JSONException e) {

                this.fnLanzarError( "Error al procesar los datos",3031);
            } catch (NoSuchAlgorithmException e) {
                Commond.fnImprimeLog("Error al procesar los datos:" , "responseStr" + e.getMessage() );
                this.fnLanzarError( "Error al procesar los datos:NoSuchAlgorithmException", 3031);
            } catch (NoSuchPaddingException e) {
                Commond.fnImprimeLog("Error al procesar los datos:" , "responseStr" + e.getMessage() );
                this.fnLanzarError( "Error al procesar los datos:NoSuchPaddingException", 3031);
            } catch (IllegalBlockSizeException e) {
                Commond.fnImprimeLog("Error al procesar los datos:" , "responseStr" + e.getMessage() );
                this.fnLanzarError( "Error al procesar los datos:IllegalBlockSizeException", 3031);
            } catch (BadPaddingException e) {
                Commond.fnImprimeLog("Error al procesar los datos:" , "responseStr" + e.getMessage() );
                this.fnLanzarError( "Error al procesar los datos:BadPaddingException", 3031);
            } catch (InvalidKeyException e) {
                Commond.fnImprimeLog("Error al procesar los datos:" , "responseStr" + e.getMessage() );
                this.fnLanzarError( "Error al procesar los datos:InvalidKeyException", 3031);
            }

            return null;
        }

        public void fnLanzarError(final String Error, final int contexto) {
            error_lanzado = true;

            // Called directly on the current thread, which is the background thread when the error
            // arises in doInBackground. It clears the controller's transaction state before
            // qpError is posted.
            qplclController.fnActualizaEstadoTransaccion( false );

            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError(
                            Error,
                            contexto,
                            QpayControlador.qpOrigen.qpOrigen_qpRealizaTransaccion_nivel1);
                }
            });
        }
    }

    /**
     * Background key-exchange task. It derives and stores the session value like SendRequestClave.
     * It continues the controller only when pOperacion is "1", and it reports errors only in that
     * same case.
     */
    private static class SendRequestClaveBackground extends AsyncTask<Object,Void,Object> {

        QpayControlador.QpayControlEventos QpayControlEventosLCL;
        private Context mContext;
        Handler qpHandler;
        QpayControlador qplclController;
        boolean  error_lanzado = false;
        /**
         * Preference entry name, read from index 2. The empty default makes doInBackground stop
         * with 5008 if no name is given.
         */
        String gblClave      = "";
        String pOperacion     = "";

        SendRequestClaveBackground( Context pContext )
        {
            mContext = pContext;
        }

        @Override
        protected void onPostExecute( Object result ) {

            Commond.fnImprimeLog(null,"CRYPTO onPostExecute");
            if ( result != null ) {
                JSONObject jsonResponse = (JSONObject) result;

                String str_baseKey          = Commond.getJsonValue(jsonResponse,"baseKey");
                String     pMesj            = Commond.getJsonValue(jsonResponse,"msj");
                String codigoTransaccion    = Commond.getJsonValue(jsonResponse,"CodigoTransaccion");
                String strDescripcionCodigo = Commond.getJsonValue(jsonResponse,"DescripcionCodigo");
                Commond.fnImprimeLog(null,"CRYPTO pMesj:"+pMesj );
                Commond.fnImprimeLog(null,"CRYPTO str_baseKey:"+str_baseKey );
                Commond.fnImprimeLog(null,"CRYPTO CodigoTransaccion:"+codigoTransaccion );

                // Any code other than "10000" is a failure. The session value is neither derived
                // nor stored, and privKeyBG is left in place.
                if ( !codigoTransaccion.equals("10000") ){

                    try
                    {
                        Integer.parseInt(codigoTransaccion);
                    }catch(NumberFormatException nFE){
                        strDescripcionCodigo  = "estado:" + codigoTransaccion + ", error:" + strDescripcionCodigo;
                    }
                    // Unlike SendRequestClave, the reported code is always 1022. Parsing decides
                    // only whether the description is rewritten: "20500" keeps the server's
                    // description, while "X1" becomes "estado:X1, error:" followed by it.
                    this.fnLanzarError(strDescripcionCodigo ,1022);
                }else if (!str_baseKey.equals("")&&!pMesj.equals("")) {
                    try {

                        // Decodes the server's EC public key from baseKey. It must be on the same
                        // curve as privKeyBG for doPhase to accept it.
                        PublicKey publicKey = loadPublicKey( str_baseKey );
                        // The key is written back to PEM only to log it. Any IOException from the
                        // PemWriter ends in the IOException branch below.
                        final StringWriter publKeyPEM = new StringWriter();
                        final PemWriter pemWriter1 = new PemWriter( publKeyPEM );
                        final PemObject pemObject  = new PemObject( "PUBLIC KEY", publicKey.getEncoded() );
                        pemWriter1.writeObject(pemObject);
                        pemWriter1.flush();
                        pemWriter1.close();

                        Commond.fnImprimeLog(null,"CRYPTO Public Key from PEM:"+publKeyPEM.toString() );

                        // Agreement with this exchange's own private key. A foreground exchange
                        // pending at the same time keeps using privKey undisturbed.
                        keyAgreeBG = KeyAgreement.getInstance ( "ECDH", "SC" );
                        keyAgreeBG.init ( privKeyBG );
                        keyAgreeBG.doPhase ( publicKey, true );

                        Commond.fnImprimeLog(null,"CRYPTO keyAgree.getAlgorithm:"+ keyAgreeBG.getAlgorithm() );

                        SecretKey    AgreementEC = keyAgreeBG.generateSecret ("ECDH");
                        // The raw shared secret is rendered as hex so it can be read as an
                        // unsigned BigInteger.
                        String str_AgreementECgk = bytesToHex(AgreementEC.getEncoded());

                        // The secret's decimal digits, not its raw bytes, are what gets hashed.
                        // For example, hex "00ff" becomes 255, and its characters '2','5','5' are
                        // hashed. Leading zero bytes therefore have no effect on the result.
                        BigInteger bigEC = new BigInteger(str_AgreementECgk, 16);
                        final byte [] barray = bigEC.toString().getBytes();
                        // msj carries the Base64 ciphertext of the session value. Bad Base64
                        // throws IllegalArgumentException, which this task handles in the final
                        // catch-all branch.
                        byte[] bKey = Base64.decode( pMesj.getBytes(), Base64.DEFAULT );

                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        byte[] intialhash = md.digest(barray);

                        Commond.fnImprimeLog(null,"CRYPTO binhash length :" + intialhash.length);
                        String str_hexhash = bytesToHex(intialhash);
                        // AES key and IV are taken from the hex SHA-256 of the shared secret
                        String str_aeskey = str_hexhash.substring(0,16);
                        // Both parts are taken from the 64-character hex digest: characters 0–15
                        // become the key and 16–31 the IV. Characters 32–63 are not used.
                        String str_aesiv  = str_hexhash.substring(16,32);

                        // getBytes on 16 hex characters gives 16 ASCII bytes. That makes an
                        // AES-128 key and a 16-byte IV, the size CBC requires.
                        SecretKeySpec keyspec = new SecretKeySpec(str_aeskey.getBytes(),"AES");
                        IvParameterSpec ivSpec = new IvParameterSpec(str_aesiv.getBytes());

                        // With NoPadding the ciphertext length must be a multiple of 16. For
                        // example, 48 bytes decrypt, but 50 raise IllegalBlockSizeException, which
                        // is reported as 3034.
                        Cipher cipher = Cipher.getInstance ( "AES/CBC/NoPadding" );
                        cipher.init( Cipher.DECRYPT_MODE, keyspec, ivSpec );
                        byte[] decrypted = cipher.doFinal(bKey);
                        String reggenerado = new String(decrypted, "UTF-8");

                        // Removes every NUL character, not only trailing ones, so a value filled
                        // out with zero bytes to a block boundary comes back at its real length.
                        reggenerado = reggenerado.replace("\0", "");

                        // Stored under this user's "qpClave…" entry in the private QpayALMACEN
                        // file. apply updates the in-memory preferences at once and writes to disk
                        // asynchronously.
                        SharedPreferences sharedPrefs = mContext.getSharedPreferences( Util.PREFS_NAME, Context.MODE_PRIVATE);

                        SharedPreferences.Editor sharedEdit = sharedPrefs.edit();

                        sharedEdit.putString( gblClave, reggenerado );

                        sharedEdit.apply();
                        // Clearing both fields after a successful store means a second response
                        // for the same exchange would fail in keyAgreeBG.init.
                        keyAgreeBG = null;
                        privKeyBG      = null;

                        // Only operation "1" resumes the controller. Other operations refresh the
                        // stored value without any callback.
                        if ( pOperacion.equals("1") ){
                            qpHandler.post(new Runnable() {
                                public void run() {
                                    qplclController.fnContinuaOperacion();
                                }
                            });
                        }

                    } catch (InvalidKeySpecException e) {
                        // Each failure maps to its own code, from 3032 to 3039 or 5011. In this
                        // task none of them reaches the caller unless pOperacion is "1".
                        Commond.fnImprimeLog(null,"CRYPTO InvalidKeySpecException:"+e.getMessage());
                        this.fnLanzarError( "Definici\u00F3n de la clave es inv\u00E1lida",3037);
                    } catch (InvalidKeyException e) {
                        Commond.fnImprimeLog(null,"CRYPTO InvalidKeyException:"+e.getMessage());
                        this.fnLanzarError( "Clave inv\u00E1lida para el cifrado",3036);
                    } catch (NoSuchAlgorithmException e) {
                        Commond.fnImprimeLog(null,"CRYPTO NoSuchAlgorithmException:"+e.getMessage());
                        this.fnLanzarError( "No se pudo realizar el cifrado de datos",3033);
                    } catch (NoSuchPaddingException e) {
                        Commond.fnImprimeLog(null,"CRYPTO NoSuchPaddingException:"+e.getMessage());
                        this.fnLanzarError( "No se pudo realizar el cifrado de datos",3032 );
                    } catch (BadPaddingException e) {
                        Commond.fnImprimeLog(null,"CRYPTO BadPaddingException:"+e.getMessage());
                        this.fnLanzarError( "Formato de datos para el cifrado es inv\u00E1lido",3035);
                    } catch (IllegalBlockSizeException e) {
                        Commond.fnImprimeLog(null,"CRYPTO IllegalBlockSizeException:"+e.getMessage());
                        this.fnLanzarError( "Tama\u00F1o de bloque inv\u00E1lido",3034);
                    }  catch (InvalidAlgorithmParameterException e) {
                        Commond.fnImprimeLog(null,"CRYPTO InvalidAlgorithmParameterException:"+e.getMessage());
                        this.fnLanzarError( "Tama\u00F1o de bloque inv\u00E1lido",3034);
                    } catch (UnsupportedEncodingException e) {
                        Commond.fnImprimeLog(null,"CRYPTO UnsupportedEncodingException:"+e.getMessage());
                        this.fnLanzarError( "Codificaci\u00F3n de clave inv\u00E1lido",5011);
                    }catch (javax.net.ssl.SSLHandshakeException e) {

                        this.fnLanzarError( "Error al validar el certificado, por favor verifica la hora del dispositivo",3039);
                    }  catch (IOException e) {
                        Commond.fnImprimeLog(null,"CRYPTO IOException:"+e.getMessage());
                        this.fnLanzarError( "Error de entrada/salida (comunicaci\u00F3n)",3039);
                    } catch (NoSuchProviderException e) {
                        Commond.fnImprimeLog(null,"CRYPTO NoSuchProviderException:"+e.getMessage());
                        this.fnLanzarError( "No se encotr\u00F3 la definici\u00F3n para el manejador",3038);
                    }
                    catch (Exception e) {
                        Commond.fnImprimeLog(null,"CRYPTO Exception:"+e.getMessage());
                        this.fnLanzarError( "Error en obtener la clave",3039);
                    }
                }else{
                    // The code was 10000 but baseKey or msj was empty. Here this is reported as
                    // 5010, whereas SendRequestClave only logs it.
                    this.fnLanzarError( "No se encontraron valores en la Respuesta",5010);
                    Commond.fnImprimeLog(null,"CRYPTO No se encontraron valores en la Respuesta");
                }

            } else {
                if ( !error_lanzado ) {
                    fnLanzarError( "Sin respuesta del servidor",5010);
                }
            }
        }


        /**
         * Same stripping and decoding as Util.loadPublicKey, with the cleaned Base64 and the
         * encoded bytes also written to the log.
         */
        public PublicKey loadPublicKey(String pem) throws Exception {
            String ppem = pem;
            ppem = ppem.replace( "-----BEGIN PUBLIC KEY-----",  "" );
            ppem = ppem.replace( "-----END PUBLIC KEY-----",    "" );
            ppem = ppem.replace( "\n",                          "" );
            ppem = ppem.replace( " ",                           "" );
            Commond.fnImprimeLog(null,"CRYPTO Public key to load:\n" + ppem +"\n" );
            byte[] bytesPublicKey = Base64.decode(ppem, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("ECDH", "SC");
            X509EncodedKeySpec spec = new X509EncodedKeySpec(bytesPublicKey);

            Commond.fnImprimeLog(null,"CRYPTO x509spec key to load encode:\n" + spec.getFormat()  );
            Commond.fnImprimeLog(null,"CRYPTO x509spec key to load Hex:\n" + bytesToHex(spec.getEncoded() )  );

            return keyFactory.generatePublic(spec);
        }

        /**
         * Same two-digit lowercase hex formatting as Util.bytesToHex.
         */
        public String bytesToHex(byte[] bytes)
        {
            StringBuilder builder = new StringBuilder();
            for ( byte temp : bytes )
            {
                builder.append(String.format("%02x", temp));
            }
            return builder.toString();
        }
        @Override
        protected Object doInBackground(Object[] params){

            // Reads arguments in the order fnObtenerClaveBackground passes them: URL, body,
            // preference name, pOperacion, Handler, controller, events.
            String apiRequest 	= (String) params[0];
            JSONObject pJsonStr	= (JSONObject) params[1];

            gblClave			= (String) params[2];
            pOperacion          = (String) params[3];
            qpHandler = (Handler)params[4];
            qplclController = (QpayControlador)params[5];
            QpayControlEventosLCL = (QpayControlador.QpayControlEventos) params[6];

            Commond.fnImprimeLog("SendRequestClave","apiRequest:"+apiRequest);

            // A null or empty preference name stops the task with 5008, because the derived value
            // would have nowhere to be stored.
            if ( gblClave ==  null )
            {
                this.fnLanzarError("No se proporcion\u00F3 el identificador de la clave",5008);
                return null;
            }else if ( gblClave.equals("") )
            {
                this.fnLanzarError("No se proporcion\u00F3 el identificador de la clave",5008);
                return null;
            }

            HttpClient httpClient = Commond.createHttpClient( Util.getLclAmbiente() );

            HttpPost httpPost = new HttpPost();


            try {

                httpPost.setEntity(new ByteArrayEntity(pJsonStr.toString().getBytes("UTF8")));
                URI uri                 = new URI( apiRequest );

                httpPost.setURI         (uri);

                HttpResponse response     = httpClient.execute(httpPost);
                HttpEntity entity         = response.getEntity();
                String responseStr     = EntityUtils.toString(entity);
                Commond.fnImprimeLog("doInBackground","responseStr"+responseStr);

                // The key-exchange reply is parsed as plain JSON, with no AES step, unlike the
                // operation tasks' replies.
                return new JSONObject(responseStr);


            } catch (URISyntaxException e) {
                this.fnLanzarError( "Sintaxis de enlace inv\u00E1lido",5008);
            } catch (org.apache.http.client.ClientProtocolException e) {
                this.fnLanzarError("Error en la comunicaci\u00F3n de datos",5009);
            } catch (javax.net.ssl.SSLHandshakeException e) {

                this.fnLanzarError( "Error al validar el certificado, por favor verifica la hora del dispositivo",3039);
            } catch (IOException e) {
                Commond.fnImprimeLog("doInBackground","responseStr"+e.getMessage());
                this.fnLanzarError( "Error de entrada/salida (comunicaci\u00F3n)",3039);
            } catch (JSONException e) {
                this.fnLanzarError( "Error al procesar los datos",3031);
            }

            return null;
        }
        /**
         * error_lanzado is always set, so the null-result fallback in onPostExecute never adds a
         * second report. The qpError callback is posted only when pOperacion is "1". For any other
         * operation, failures are silent to the caller.
         */
        public void fnLanzarError(final String Error, final int contexto)
        {
            error_lanzado = true;



            if ( pOperacion.equals("1") ) {

                error_lanzado = true;
                qpHandler.post(new Runnable() {
                    public void run() {
                        QpayControlEventosLCL.qpError(
                                Error,
                                contexto,
                                QpayControlador.qpOrigen.qpOrigen_qpRealizaTransaccion_nivel1);
                    }
                });

            }
        }
    }

    /**
     * Foreground key-exchange task started by fnObtenerClave. It derives the session value from
     * privKey, stores it, resumes the controller, clears the running flag, and reports every
     * failure under the security origin.
     */
    private static class SendRequestClave extends AsyncTask<Object,Void,Object>{

        QpayControlador.QpayControlEventos QpayControlEventosLCL;
        /**
         * Used only to open SharedPreferences. It is held for the whole life of the task.
         */
        private final Context mContext;
        QpayControlador gblqpController;
        Handler qpHandler;
        boolean  error_lanzado = false;
        String gblClave      = "";

        SendRequestClave( Context pContext )
        {
            mContext = pContext;
        }

        @Override
        protected void onPostExecute( Object result ) {

            Commond.fnImprimeLog(null,"CRYPTO onPostExecute");
            if ( result != null ) {
                JSONObject jsonResponse = (JSONObject) result;

                String str_baseKey          = Commond.getJsonValue(jsonResponse,"baseKey");
                String     pMesj            = Commond.getJsonValue(jsonResponse,"msj");
                String codigoTransaccion    = Commond.getJsonValue(jsonResponse,"CodigoTransaccion");
                String strDescripcionCodigo = Commond.getJsonValue(jsonResponse,"DescripcionCodigo");
                Commond.fnImprimeLog(null,"CRYPTO pMesj:"+pMesj );
                Commond.fnImprimeLog(null,"CRYPTO str_baseKey:"+str_baseKey );
                Commond.fnImprimeLog(null,"CRYPTO CodigoTransaccion:"+codigoTransaccion );

                // Non-10000 codes become errors. Numeric codes are reported with their own value,
                // so "20500" gives code 20500. Non-numeric codes become 1022 with the "estado:…,
                // error:…" description.
                if ( !codigoTransaccion.equals("10000") ){
                    int intCodigoTransaccion;

                    try
                    {
                        intCodigoTransaccion = Integer.parseInt(codigoTransaccion);
                    }catch(NumberFormatException nFE){
                        intCodigoTransaccion = 1022;
                        strDescripcionCodigo  = "estado:" + codigoTransaccion + ", error:" + strDescripcionCodigo;
                    }
                    this.fnLanzarError(strDescripcionCodigo ,intCodigoTransaccion);
                }else if (!str_baseKey.equals("")&&!pMesj.equals("")) {
                    try {

                        // Parses the server's EC public key. doPhase below needs it on the
                        // secp256k1 curve used for privKey.
                        PublicKey publicKey = loadPublicKey( str_baseKey );
                        final StringWriter publKeyPEM = new StringWriter();
                        final PemWriter pemWriter1 = new PemWriter( publKeyPEM );
                        final PemObject pemObject  = new PemObject( "PUBLIC KEY", publicKey.getEncoded() );
                        pemWriter1.writeObject(pemObject);
                        pemWriter1.flush();
                        pemWriter1.close();

                        Commond.fnImprimeLog(null,"CRYPTO Public Key from PEM:"+publKeyPEM.toString() );

                        // Uses the static privKey from the latest fnObtenerClave call. If it is
                        // already null, init throws InvalidKeyException, reported as 3036.
                        keyAgree = KeyAgreement.getInstance ( "ECDH", "SC" );
                        keyAgree.init ( privKey );
                        keyAgree.doPhase ( publicKey, true );

                        Commond.fnImprimeLog(null,"CRYPTO keyAgree.getAlgorithm:"+ keyAgree.getAlgorithm() );

                        SecretKey AgreementEC = keyAgree.generateSecret ("ECDH");
                        String str_AgreementECgk = bytesToHex(AgreementEC.getEncoded());

                        // As in the background task, the shared secret's decimal text is hashed.
                        // Hex "0100" becomes 256, and the bytes of "256" go into SHA-256.
                        BigInteger bigEC = new BigInteger(str_AgreementECgk, 16);
                        final byte [] barray = bigEC.toString().getBytes();
                        // Base64 of the encrypted session value. Malformed text raises
                        // IllegalArgumentException, which this task catches separately as 3031.
                        byte[] decodetext = Base64.decode( pMesj.getBytes(), Base64.DEFAULT );

                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        byte[] intialhash = md.digest(barray);

                        Commond.fnImprimeLog(null,"CRYPTO binhash length :" + intialhash.length );
                        String str_hexhash = bytesToHex(intialhash);
                        // AES key and IV are taken from the hex SHA-256 of the shared secret
                        String str_aeskey = str_hexhash.substring(0,16);
                        String str_aesiv = str_hexhash.substring(16,32);

                        SecretKeySpec keyspec = new SecretKeySpec(str_aeskey.getBytes(),"AES");
                        IvParameterSpec ivSpec = new IvParameterSpec(str_aesiv.getBytes());

                        // CBC without padding, so the ciphertext must be a whole number of 16-byte
                        // blocks. The NUL characters filling the last block are removed just
                        // below.
                        Cipher cipher = Cipher.getInstance ( "AES/CBC/NoPadding" );
                        cipher.init( Cipher.DECRYPT_MODE, keyspec, ivSpec );
                        byte[] decrypted = cipher.doFinal(decodetext);
                        String reggenerado = new String(decrypted, "UTF-8");

                        reggenerado = reggenerado.replace("\0", "");

                        SharedPreferences sharedPrefs = mContext.getSharedPreferences( Util.PREFS_NAME, Context.MODE_PRIVATE);

                        SharedPreferences.Editor sharedEdit = sharedPrefs.edit();

                        // Overwrites any earlier value stored for this user's entry. apply makes
                        // the new value visible to readers of the same preferences immediately.
                        sharedEdit.putString(gblClave, reggenerado);

                        sharedEdit.apply();

                        // Posted before the flag is cleared. If qpHandler runs on the same thread
                        // as onPostExecute, the Runnable executes only after this method returns,
                        // so fnContinuaOperacion already sees the flag as false.
                        qpHandler.post(new Runnable() {
                            public void run() {
                                gblqpController.fnContinuaOperacion();
                            }
                        });
                        Util.fnDefinirEstado(false);
                        // Clearing the agreement and private key ends this exchange. A repeated
                        // response cannot reuse the old key and fails instead.
                        keyAgree=null;
                        privKey      = null;
                    } catch (InvalidKeySpecException e) {
                        Commond.fnImprimeLog(null,"CRYPTO InvalidKeySpecException:"+e.getMessage());
                        this.fnLanzarError( "Definici\u00F3n de la clave es inv\u00E1lida",3037);
                    } catch (InvalidKeyException e) {
                        Commond.fnImprimeLog(null,"CRYPTO InvalidKeyException:"+e.getMessage());
                        this.fnLanzarError( "Clave inv\u00E1lida para el cifrado",3036);
                    } catch (NoSuchAlgorithmException e) {
                        Commond.fnImprimeLog(null,"CRYPTO NoSuchAlgorithmException:"+e.getMessage());
                        this.fnLanzarError( "No se pudo realizar el cifrado de datos",3033);
                    } catch (NoSuchPaddingException e) {
                        Commond.fnImprimeLog(null,"CRYPTO NoSuchPaddingException:"+e.getMessage());
                        this.fnLanzarError( "No se pudo realizar el cifrado de datos",3032 );
                    } catch (BadPaddingException e) {
                        Commond.fnImprimeLog(null,"CRYPTO BadPaddingException:"+e.getMessage());
                        this.fnLanzarError( "Formato de datos para el cifrado es inv\u00E1lido",3035);
                    } catch (IllegalBlockSizeException e) {
                        Commond.fnImprimeLog(null,"CRYPTO IllegalBlockSizeException:"+e.getMessage());
                        this.fnLanzarError( "Tama\u00F1o de bloque inv\u00E1lido",3034);
                    }  catch (InvalidAlgorithmParameterException e) {
                        Commond.fnImprimeLog(null,"CRYPTO InvalidAlgorithmParameterException:"+e.getMessage());
                        this.fnLanzarError( "Tama\u00F1o de bloque inv\u00E1lido",3034);
                    } catch (UnsupportedEncodingException e) {
                        Commond.fnImprimeLog(null,"CRYPTO UnsupportedEncodingException:"+e.getMessage());
                        this.fnLanzarError( "Codificaci\u00F3n de clave inv\u00E1lido",5011);
                    }catch (javax.net.ssl.SSLHandshakeException e) {

                        this.fnLanzarError( "Error al validar el certificado, por favor verifica la hora del dispositivo",3039);
                    }  catch (IOException e) {
                        Commond.fnImprimeLog(null,"CRYPTO IOException:"+e.getMessage());
                        this.fnLanzarError( "Error de entrada/salida (comunicaci\u00F3n)",3039);
                    } catch (NoSuchProviderException e) {
                        Commond.fnImprimeLog(null,"CRYPTO NoSuchProviderException:"+e.getMessage());
                        this.fnLanzarError( "No se encotr\u00F3 la definici\u00F3n para el manejador",3038);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        this.fnLanzarError( "La respuesta del servidor no tiene el formato esperado",3031);
                    }
                    catch (Exception e) {
                        Commond.fnImprimeLog(null,"CRYPTO Exception:"+e.getMessage());
                        this.fnLanzarError( "Error en obtener la clave",3039);
                    }
                }else{
                    // The code was 10000 but baseKey or msj was empty. Here this is only logged:
                    // no error is posted and the controller is not resumed.
                    Commond.fnImprimeLog(null,"CRYPTO No se encontraron valores en la Respuesta");
                }

            } else {
                if ( !error_lanzado ) {
                    fnLanzarError( "Sin respuesta del servidor",5010);
                }
            }
        }


        /**
         * Identical to the background task's loader. It strips the PEM markers, newlines and
         * spaces before decoding the X.509 bytes with the "SC" provider.
         */
        public PublicKey loadPublicKey(String pem) throws Exception
        {
            String ppem = pem;
            ppem = ppem.replace( "-----BEGIN PUBLIC KEY-----",  "" );
            ppem = ppem.replace( "-----END PUBLIC KEY-----",    "" );
            ppem = ppem.replace( "\n",                          "" );
            ppem = ppem.replace( " ",                           "" );
            Commond.fnImprimeLog(null,"CRYPTO Public key to load:\n" + ppem +"\n" );
            byte[] bytesPublicKey = Base64.decode(ppem, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("ECDH", "SC");
            X509EncodedKeySpec spec = new X509EncodedKeySpec(bytesPublicKey);

            Commond.fnImprimeLog(null,"CRYPTO x509spec key to load encode:\n" + spec.getFormat()  );
            Commond.fnImprimeLog(null,"CRYPTO x509spec key to load Hex:\n" + bytesToHex(spec.getEncoded() )  );

            return keyFactory.generatePublic(spec);
        }

        /**
         * Two lowercase hex digits per byte, used for logging and for the BigInteger conversion of
         * the shared secret.
         */
        public String bytesToHex(byte[] bytes)
        {
            StringBuilder builder = new StringBuilder();
            for ( byte temp : bytes )
            {
                builder.append(String.format("%02x", temp));
            }
            return builder.toString();
        }
        @Override
        protected Object doInBackground(Object[] params){

            String apiRequest 	= (String) params[0];
            JSONObject pJsonStr	= (JSONObject) params[1];

            qpHandler = (Handler)params[2];
            // Index 3 is skipped here. The events reference is read only after the preference name
            // has passed its checks.
            gblClave			= (String) params[4];
            gblqpController     = (QpayControlador)params[5];

            Commond.fnImprimeLog("SendRequestClave","apiRequest:"+apiRequest);

            if ( gblClave ==  null )
            {
                this.fnLanzarError("No se proporcion\u00F3 el identificador de la clave",5008);
                return null;
            }else if ( gblClave.equals("") )
            {
                this.fnLanzarError("No se proporcion\u00F3 el identificador de la clave",5008);
                return null;
            }

            // The events interface comes from index 3, matching the argument order built in
            // fnObtenerClave.
            QpayControlEventosLCL = (QpayControlador.QpayControlEventos) params[3];

            HttpClient httpClient = Commond.createHttpClient( Util.getLclAmbiente() );

            HttpPost httpPost = new HttpPost();


            try {

                httpPost.setEntity(new ByteArrayEntity(pJsonStr.toString().getBytes("UTF8")));
                URI uri                 = new URI( apiRequest );

                httpPost.setURI         (uri);

                HttpResponse response     = httpClient.execute(httpPost);
                HttpEntity entity         = response.getEntity();
                String responseStr     = EntityUtils.toString(entity);
                Commond.fnImprimeLog("doInBackground","responseStr"+responseStr);

                // The reply is returned as plain JSON. The key exchange has no AES decryption
                // step.
                return new JSONObject(responseStr);


            } catch (URISyntaxException e) {
                this.fnLanzarError( "Sintaxis de enlace inv\u00E1lido",5008);
            } catch (org.apache.http.client.ClientProtocolException e) {
                this.fnLanzarError("Error en la comunicaci\u00F3n de datos",5009);
            } catch (javax.net.ssl.SSLHandshakeException e) {

                this.fnLanzarError( "Error al validar el certificado, por favor verifica la hora del dispositivo",3039);
            } catch (IOException e) {
                e.printStackTrace();
                Commond.fnImprimeLog("doInBackground", "Error de entrada/salida: " + e.getMessage());
                this.fnLanzarError( "Error de entrada/salida (comunicaci\u00F3n)",3039);
            } catch (JSONException e) {
                this.fnLanzarError( "Error al procesar los datos",3031);
            }

            return null;
        }
        /**
         * Always posts qpError with qpOrigen_qpOperacionSecuridad_nivel1, whatever the cause.
         * Setting error_lanzado first stops onPostExecute from adding a 5010 report for the same
         * failure.
         */
        public void fnLanzarError(final String Error, final int contexto)
        {
            error_lanzado = true;


            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError(
                            Error,
                            contexto,
                            QpayControlador.qpOrigen.qpOrigen_qpOperacionSecuridad_nivel1);
                }
            });

        }
    }


}
