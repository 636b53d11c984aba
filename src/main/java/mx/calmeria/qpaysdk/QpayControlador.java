/*
 * Drives an Android card reader and a remote payment service. Each public operation validates its
 * arguments, hashes the lowercase identifier and the password with Util.qpObtenHASH, encrypts a
 * JSON body with the public key stored in the QpayALMACEN preferences, and hands a pID/pData/pHash
 * request to a Util sender. With no stored key, the operation parks its arguments, sets
 * TipoOperacion to its qpOrigen Id and requests the key; fnContinuaOperacion later switches on
 * TipoOperacion to rerun the call, or, for Id plus 100, to re-encrypt and resend gblpDataPlano.
 * Card sales go through getDeviceInfo and a card check, and chip cards also need a server time and
 * startEmv. Results and errors reach the app as QpayControlEventos callbacks posted on qpHandler.
 */
package mx.calmeria.qpaysdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Flujo de devolución eCommerce: valida los datos de la devolución, informa
 * los errores por medio del listener de eventos y envía la solicitud cifrada.
 */
/**
 * Controller for card readers and payment operations. It builds encrypted requests and reports
 * results through QpayControlEventos callbacks posted on qpHandler.
 *
 * This class holds the entry points for balance, service sale and refund. Each one hashes the
 * lowercase identifier and the password, encrypts a JSON payload with the public key stored for
 * that identifier, and sends it through Util. If no key is stored, the inputs are parked on the
 * shared controller and the key is requested instead.
 *
 * Sends a cancellation request. Every outcome, whether a status, an error or the request itself,
 * reaches the caller through QpayControlEventosLCL callbacks posted to qpHandler, so none of them
 * runs before this method returns. qpHandler is static and made with the no-argument Handler
 * constructor, so it is bound to the Looper of the thread that first loads this class.
 *
 * These static fields are shared by every instance; each public call overwrites the reader,
 * listener and operation state.
 *
 * Drives a card transaction and a history query. Each request is serialized to JSON, RSA-encrypted
 * with the stored public key, and sent with the identifier hash and key hash.
 *
 * All fields are static, so every QpayControlador instance shares one reader controller, one
 * Handler, one listener and one qplclController. Arguments are parked on qplclController while a
 * request waits on the public key or the server.
 *
 * Listener, reader type and device controller live in static fields, so every instance shares
 * them.
 */
@SuppressWarnings({"SpellCheckingInspection", "FieldCanBeLocal"})
public class QpayControlador extends Transaccion {

    /**
     * Tipo de lector a usar por la aplicación:
     * <ul>
     * <li>qpAudio</li>
     * <li>qpBluetooth</li>
     * <li>qpBluetoothBLE</li>
     * <li>qpUSB</li>
     * </ul>
     *
     * Connection type of the reader, passed on to calls such as fnCancelarCheckCard.
     */
    public enum qpLector{
        /**
         * Audio readers get no BBDeviceController in the constructor, so the reader-dependent
         * methods either skip this kind, as fnCancelarCheckCard does, or post an error for it,
         * such as 4001 in qpObtenDispositivos and qpConectaDispositivo.
         */
        qpAudio,
        /**
         * Classic Bluetooth: qpObtenDispositivos returns the bonded devices whose names contain
         * "WP" or "CHB" instead of scanning, and qpConectaDispositivo checks the adapter on a new
         * thread before connectBT.
         */
        qpBluetooth,
        /**
         * Shares every Bluetooth branch with qpBluetooth except qpObtenDispositivos, where it
         * starts a name-filtered startBTScan whose results come back through
         * onBTReturnScanResults.
         */
        qpBluetoothBLE,
        /**
         * USB readers connect with startUsb and stop with stopUsb, get a phone-clock terminal time
         * in fnRegresaFechaHora, and are the only kind for which fnLanzarCheckCard starts a
         * checkCard.
         */
        qpUSB
    }

    /**
     * Ambiente de trabajo
     * <ul>
     * <li>qpPRODUCCION</li>
     * <li>qpPRUEBAS</li>
     * </ul>
     *
     * qpPRUEBAS, or no value at all, selects the test environment.
     */
    public enum qpAmbiente{
        /**
         * The only value that makes ObtenerInstancia clear pAmbientePruebas; that flag is what
         * every Util.obtenerURL call in this class receives.
         */
        qpPRODUCCION,
        /**
         * Selects the same test setting as passing null; in the test setting onReturnDeviceInfo
         * also substitutes a fixed serial when the reader reports no uid.
         */
        qpPRUEBAS
    }

    //Interfaz a la implementación de eventos desde el SDK
    /**
     * Every posted runnable calls this listener. It must be set before any operation runs, or the
     * posted callback fails on the handler thread.
     *
     * Every posted Runnable reads this field when it runs, not when it is posted, so it must be
     * non-null by the time the Handler executes the callbacks.
     *
     * Static fields shared by every reader callback. They must be assigned before reader events
     * arrive, or the qpError posts fail.
     *
     * Static, so every instance and the reader listener share one events receiver; the listener
     * dereferences it with no null check, so it must be set before the reader reports anything.
     */
    private static QpayControlEventos QpayControlEventosLCL;

    //Referencia a Handler
    /**
     * Created with the no-arg constructor, so it binds to the Looper of the thread that first
     * loads this class; every listener callback here is posted to that thread.
     *
     * Created when the class loads, bound to the Looper of the thread that loads it.
     *
     * The no-argument Handler binds to the Looper of the thread that first loads this class. Every
     * callback below is posted to that thread, never run on the caller's thread.
     *
     * The no-argument Handler binds to the Looper of whichever thread first loads this class.
     * Every status and error callback posted through it runs on that thread, so the class must
     * first be touched from a thread with a Looper, normally the main thread.
     *
     * Created by the no-argument constructor, this Handler is bound to the Looper of the thread
     * that first loads the class. Every listener callback below runs later on that thread, never
     * inside this method, so the method returns before any error or status arrives.
     *
     * Created when the class loads, so every callback in this class runs on the looper of the
     * thread that first loads it. That thread must have a Looper.
     *
     * Created during static initialization, so it binds to the Looper of the thread that first
     * loads the class.
     *
     * The no-argument Handler binds to the Looper of the thread that first loads this class. That
     * thread must have a Looper, and every posted status event runs on it.
     *
     * The no-argument Handler binds to the Looper of the thread that first loads this class. On
     * Android that thread must have a Looper, or construction throws. All listener callbacks here
     * are delivered through this handler.
     *
     * The no-argument Handler binds to the Looper of the thread that loads this class, so every
     * post in this file runs on that thread. Loading the class from a thread without a Looper
     * throws.
     *
     * new Handler() binds to the Looper of the thread that first loads this class, and throws if
     * that thread has none. Every listener callback posted here runs on that thread.
     *
     * Created when the class loads, so it posts to the Looper of the thread that first loads
     * QpayControlador. All callbacks to QpayControlEventosLCL go through it and run on that
     * thread, not on the reader's callback thread.
     */
    private static Handler qpHandler = new Handler();

    // Set by ObtenerInstancia before the constructor runs. The constructor branches on its own
    // argument, while every later reader-dependent method reads this static copy, so a new
    // instance changes the behaviour of older ones too.
    private static qpLector tipoLector;

    //variables estaticas del controlador
    /**
     * Single instance held statically and replaced by every ObtenerInstancia call.
     *
     * This shared instance is handed to Util.qpSolicitaDevolucionECommerce, and it receives the
     * identifier and password before a request is sent.
     *
     * Shared by every instance. The method dereferences it on both the missing-key path and the
     * send path, so it must be set before a cancellation gets that far.
     *
     * The listener calls back through this static instance, not the enclosing one, for state
     * updates and the reversal credentials, so it must be non-null before a result arrives.
     */
    private static QpayControlador qplclController;

    // Log tag used only by fnVerificaBluetooth, qpDesconectaDispositivo and the listener's
    // onBTDisconnected; every other log call in the class passes null.
    String tag = "qpSDK Controlador";

    // Replaced by a new Util on each construction. The listener calls fnObtenerFechaHora,
    // qpObtenHASH, qpRSAEncryptBlocks and qpEnviaDatos through it, while the outer methods call
    // Util by class name.
    protected static Util ClsUtil = null;

    /*Se activa al enviar al lector el resultado online de una reversa*/
    private static boolean isSendOnlineProcessError= false;

    // Set from BBDeviceController.getInstance when a Bluetooth, BLE or USB controller is built and
    // left null for audio. Many Bluetooth and USB branches call it without a null check, so such a
    // controller must have been built first.
    protected static BBDeviceController bbDeviceController;

    /**
     * Holds 36 single-character entries: A to Z, then 0 to 9.
     *
     * The default name filter for a BLE scan when the caller passes no list.
     */
    protected static final String[] DEVICE_NAMES = new String[]{
            "A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","0","1","2","3","4","5","6","7","8","9",
    };

    /**
     * Fixed three-entry table filled once at class load; valid indexes are 0 to 2.
     *
     * Plan values accepted by fnValidaPlan.
     */
    private static int[] pPlanOpciones;

    static{
        // Static initializer: the plan table is filled once when the class loads, and fnValidaPlan
        // then accepts exactly the values 0, 3 and 5 and nothing else.
        pPlanOpciones = new int[3];
        pPlanOpciones[0] = 0;
        pPlanOpciones[1] = 3;
        pPlanOpciones[2] = 5;
    }

    // Private, so the only way in is ObtenerInstancia, which checks the arguments, sets tipoLector
    // and pAmbientePruebas first, and stores the result in qplclController.
    private QpayControlador(Context qpContexto,QpayControlEventos manejadorEventos, qpLector TipoLector, qpAmbiente TipoAmbiente){
        // Kept for the QpayALMACEN preferences read and written by fnContinuaOperacion and the
        // completion methods, and passed to Util by the key requests.
        qpGblContexto = qpContexto;
        // A newly built controller starts with no transaction in progress, so a flag left by an
        // earlier instance does not block qpRealizaTransaccion with error 3047.
        isTransaction = false;
        // The environment value is passed to Util as given, including null, while ObtenerInstancia
        // maps it separately to pAmbientePruebas.
        ClsUtil = new Util(TipoAmbiente);
        Commond.fnImprimeLog(null,"llama de nuevo a QpayControlador");
        // Every reader kind gets the listener, so an audio reader hears its errors too. Only
        // Bluetooth, BLE and USB get a BBDeviceController; pAudioActivo is cleared only for the
        // two Bluetooth kinds.
        QpayControlEventosLCL = manejadorEventos;
        if (TipoLector == qpLector.qpBluetooth || TipoLector == qpLector.qpBluetoothBLE){
            pAudioActivo = false;
            // The listener is a new qpUSBController tied to this object; since it reads the static
            // fields, it sees state written by whichever instance is current.
            bbDeviceController = BBDeviceController.getInstance(qpContexto, new qpUSBController());
        } else if (TipoLector == qpLector.qpUSB){
            bbDeviceController = BBDeviceController.getInstance(qpContexto, new qpUSBController());
        }
    }

    // Clears isTransaction and the shared reading flag on the calling thread before posting, so a
    // new operation can start before the app even receives the error. Only the posted qpError call
    // runs later on the handler thread.
    private void fnLanzarError(final String strError,final int intError,final qpOrigen OrigenError){
        isTransaction = false;
        Commond.gblisReadingInformation = false;
        // The error is delivered through the handler, never inline, so callers can return right
        // after calling this method without the callback running first.
        qpHandler.post(new Runnable() {
            @Override
            public void run(){
                QpayControlEventosLCL.qpError(strError,intError,OrigenError);
            }
        });
    }

    // Writes the shared reader state that the cancel checks read throughout the class;
    // synchronized locks this controller object while doing so.
    private synchronized void fnActualizaEstadoTransaccion( final Commond.estado_lector gblTransaccionStatus) {
        Commond.gblTransaccionStatus = gblTransaccionStatus;
    }

    // Only posts a status text with its code; unlike fnLanzarError it changes no flag or state.
    private void fnMostrarActualizacionTexto(final int intCodigo, final String strTexto){
        qpHandler.post(new Runnable() {
            @Override
            public void run(){
                QpayControlEventosLCL.qpMostrarEstadoTexto(intCodigo,strTexto);
            }
        });
    }

    // Stores the flag that fnContinuaOperacion tests before anything else: 1 makes it blank the
    // stored key and request a new one instead of resuming the parked operation.
    protected void fnActualizaClaveEstado(int gblActualizaClave){
        ActualizaClave = gblActualizaClave;
    }

    // Sets the pending-operation code fnContinuaOperacion switches on. Example: 19 reruns
    // qpRealizaDevolucion, 119 resends its stored body, and 0 lands in the default branch with
    // error 3047.
    protected void fnTipoOperacionEstado(int gblTipoOperacion){
        TipoOperacion = gblTipoOperacion;
    }

    // Hands the online result of a reversal to the reader and sets isSendOnlineProcessError, so
    // the next APPROVED, DECLINED or ICC_CARD_REMOVED in onReturnTransactionResult is treated as
    // part of that reversal.
    protected void fnEMVFullReversa(String strEMVData, HashMap gblMapResultadoExtra){
        // An empty EMV string is replaced by a fixed default before it is sent; a null one throws
        // on the equals call.
        if(strEMVData.equals(""))
            strEMVData = "8A023030";
        // The new map is replaced at once by the caller's map, so gblMapResultado ends up
        // referring to the caller's object, which qpRealizaReversa and the APPROVED branch read
        // later.
        gblMapResultado = new HashMap<>();
        gblMapResultado = gblMapResultadoExtra;
        if (tipoLector == qpLector.qpBluetooth || tipoLector == qpLector.qpBluetoothBLE){
            // The flag is set before sendOnlineProcessResult, so it is already true whenever
            // onReturnTransactionResult reads it; the Bluetooth branch sets it again after the
            // call.
            isSendOnlineProcessError = true;
            bbDeviceController.sendOnlineProcessResult(strEMVData);
            isSendOnlineProcessError = true;
        }else if (tipoLector == qpLector.qpUSB){
            isSendOnlineProcessError = true;
            bbDeviceController.sendOnlineProcessResult(strEMVData);
        }else {
            // Audio or unset reader: nothing is sent to a reader, the transaction flag is cleared
            // and error 4016 is posted with the reversal origin.
            isTransaction = false;
            qpHandler.post(new Runnable() {
                @Override
                public void run(){
                    QpayControlEventosLCL.qpError("No se ha definido un tipo de lector",4016,qpOrigen.qpOrigen_qpRealizaReversa);
                }
            });
        }
    }

    protected void fnActualizaEstadoTransaccion(boolean gblValor){
        isTransaction = gblValor;
    }

    // The reply comes back later through the listener's onDeviceHere, which posts
    // qpRegresaVerificaLectorConectado with true or false; nothing is returned here.
    public void qpVerificaLectorConectado() {
        if (tipoLector == qpLector.qpBluetooth || tipoLector == qpLector.qpBluetoothBLE){
            bbDeviceController.isDeviceHere();
        } else if (tipoLector == qpLector.qpUSB){
            bbDeviceController.isDeviceHere();
        }else {
            // With no Bluetooth or USB reader configured, the transaction flag is cleared and
            // error 4016 is posted instead of asking any device.
            isTransaction = false;
            qpHandler.post(new Runnable() {
                @Override
                public void run(){
                    QpayControlEventosLCL.qpError("No se ha definido un tipo de lector",4016,qpOrigen.qpOrigen_qpObtenDispositivos);
                }
            });
        }
    }

    /**
     * Any failure to open or read the key store yields false, so callers cannot tell a missing
     * alias from a failed lookup.
     */
    protected boolean fnExisteClaveSim(String pAlias) {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Loading with null is how the AndroidKeyStore provider is opened; it takes no stream
            // and no password.
            keyStore.load(null);
            // true only when the alias is present in the Android key store; any exception is
            // printed and mapped to false below.
            return keyStore.containsAlias(pAlias);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    protected void fnEliminarClaveSim(String pAlias){
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Removes the entry for this alias; failures are only logged, so the caller gets no
            // sign of whether anything was deleted.
            keyStore.deleteEntry(pAlias);
        } catch (GeneralSecurityException | IOException e) {
            Commond.fnImprimeLog(null,Log.getStackTraceString(e));
        }
    }

    // Resumes work parked before a key request. ActualizaClave 1 forces a fresh key; otherwise
    // TipoOperacion picks either a public entry point to rerun with the parked gblInterp values or
    // a completion step that re-encrypts a body already built.
    protected void fnContinuaOperacion(){
        Commond.fnImprimeLog(null,"fnContinuaOperacion:"+TipoOperacion);
        // Key refresh path, taken instead of the TipoOperacion switch: the parked operation is not
        // resumed in this call.
        if (ActualizaClave == 1) {
            Commond.fnImprimeLog(null,"ActualizaClave 1, Actualizar clave sin ECDH");
            qpHandler.post(new Runnable() {
                @Override
                public void run(){
                    QpayControlEventosLCL.qpMostrarEstadoTexto(101,"Asegurando canal");
                }
            });

            // Cleared both directly and through the setter before the key request, so if
            // fnContinuaOperacion runs again it takes the TipoOperacion switch.
            ActualizaClave = 0;
            fnActualizaClaveEstado(0);

            // Writes an empty string under "qpClave" plus the identifier hash; every entry point
            // that reads this key afterwards treats it as missing and requests it again.
            SharedPreferences.Editor editor = qpGblContexto.getSharedPreferences("QpayALMACEN", Context.MODE_PRIVATE).edit();
            editor.putString("qpClave" + Util.qpObtenHASH(gblInterpIdentificador), "");
            editor.apply();
            String strURL = Util.obtenerURL(pAmbientePruebas);
            try {
                // The fourth argument is "1" here and "0" in case 100; apart from that string and
                // the error origin, both key requests in this method pass the same values.
                Util.fnObtenerClaveBackground(gblInterpIdentificador, strURL, qpGblContexto, "1", gblInterpContrasena, qpHandler,qplclController,QpayControlEventosLCL);
            } catch (JSONException | NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | IOException e) {
                // Any checked failure while starting the key request posts 3040 with origin
                // qpOperacionSecuridad_nivel1 and prints the stack trace; the stored key stays
                // blank.
                qpHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        QpayControlEventosLCL.qpError("Error al procesar los datos",3040,qpOrigen.qpOrigen_qpOperacionSecuridad_nivel1);
                    }
                });
                e.printStackTrace();
            }
        }
        else{
            Commond.fnImprimeLog(null,"ActualizaClave 0,");
            // Codes equal to a qpOrigen Id rerun that public method with the parked values; codes
            // equal to Id plus 100, and 110 or 111 from the listener, complete a body built
            // earlier.
            switch (TipoOperacion){
                // Code 1 is accepted and does nothing at all, with no callback.
                case 1:
                break;
                // Card sale rerun: the stored fallback flag picks the overload, so the sale
                // restarts with the same fallback setting the parked call had.
                case 13:
                    // A null flag is treated as "0", which reruns the sale without fallback.
                    if (gblpFallBack == null)
                        gblpFallBack = "0";
                    if (gblpFallBack.equals("0")){
                        // gblpFallBack still holds the value from the parked call, because
                        // qpRealizaTransaccion runs fnDefinirFallBack before its key lookup.
                        qplclController.qpRealizaTransaccion(gblInterpIdentificador,gblInterpContrasena,gblInterpMonto,gblInterpReferencia,gblInterpDiferimiento,gblInterpPlan,gblInterpNumeroPagos);
                    }else{
                        qplclController.qpRealizaTransaccion(gblInterpIdentificador,gblInterpContrasena,gblInterpMonto,gblInterpReferencia,gblInterpDiferimiento,gblInterpPlan,gblInterpNumeroPagos,true);
                    }
                    break;
                // 110 is set by the listener after a swiped card was encrypted;
                // fnCompletaTransaccion(0) re-encrypts gblpDataPlano and sends it with pConChip
                // "0".
                case 110:
                    Commond.fnImprimeLog(null,"case 110:"+gblInterpIdentificador);
                    fnCompletaTransaccion(0);
                    break;
                // The reruns below call the public methods again; each reads the key anew and, if
                // it is still missing, parks the values and requests it once more.
                case 25:
                    qplclController.qpRealizaDevolucionECommerce(gblInterpIdentificador,gblInterpContrasena,gblInterpNumeroTransaccion,gblInterpMonto,gblInterpCodigoAprobacion,gblInterpFechaTransaccion,gblInterpHoraTransaccion,gblInterpReferencia);
                    break;
                case 23:
                    qplclController.qpRealizaCancelacionECommerce(gblInterpIdentificador,gblInterpContrasena,gblInterpNumeroTransaccion,gblInterpMonto,gblInterpCodigoAprobacion,gblInterpFechaTransaccion,gblInterpHoraTransaccion,gblInterpReferencia);
                    break;
                // The eCommerce sale reruns with the card number, expiry, CVV and holder parked by
                // its first call; that call blanks them only after it builds a request.
                case 21:
                    qplclController.qpRealizaVentaECommerce(gblInterpIdentificador, gblInterpContrasena, gblInterpMonto, gblInterpReferencia,gblInterpNumeroTarjeta,gblInterpMes,gblInterpAnio,gblInterpCVV,gblInterpTitular,gblInterpDiferimiento,gblInterpPlan,gblInterpNumeroPagos);
                    break;
                // Card refund rerun with the eight values parked by qpRealizaDevolucion.
                case 19:
                    qplclController.qpRealizaDevolucion(gblInterpIdentificador,gblInterpContrasena,gblInterpNumeroTransaccion,gblInterpMonto,gblInterpCodigoAprobacion,gblInterpFechaTransaccion,gblInterpHoraTransaccion,gblInterpReferencia);
                    break;
                // Card cancellation rerun with the values parked by qpRealizaCancelacion.
                case 17:
                    qplclController.qpRealizaCancelacion(gblInterpIdentificador, gblInterpContrasena, gblInterpNumeroTransaccion, gblInterpMonto, gblInterpCodigoAprobacion, gblInterpFechaTransaccion, gblInterpHoraTransaccion, gblInterpReferencia);
                    break;
                // Reversal rerun with only the credentials; qpRealizaReversa reads the transaction
                // values from gblMapResultado again rather than from the parked fields.
                case 18:
                    qplclController.qpRealizaReversa(gblInterpIdentificador, gblInterpContrasena);
                    break;
                // Codes of the form Id plus 100 mean the plain body is already in gblpDataPlano;
                // fnCompletaEnvioTransaccion re-encrypts it with the key now stored and sends it
                // to the matching service.
                case 118:
                    fnCompletaEnvioTransaccion(118);
                    break;
                // 111 is set by the listener after a chip card was read by swipe;
                // fnCompletaTransaccion(1) resends it with pConChip "1".
                case 111:
                    Commond.fnImprimeLog(null, "case 111:" + gblInterpIdentificador);
                    fnCompletaTransaccion(1);
                    break;
                // 113 comes from qpEnviarTransaccion; mode 3 resends the chip sale without a
                // pConChip field and with modoEspecial true.
                case 113:
                    Commond.fnImprimeLog(null,"case 113:"+gblInterpIdentificador);
                    fnCompletaTransaccion(3);
                    break;
                // Card voucher rerun; the number, approval code, date and time come from the
                // fields qpObtenVaucher parked.
                case 29:
                    qplclController.qpObtenVaucher(gblInterpIdentificador,gblInterpContrasena,gblInterpNumeroTransaccion,gblInterpCodigoAprobacion,gblInterpFechaTransaccion,gblInterpHoraTransaccion);
                break;
                // History rerun with the filters parked by qpObtenHistorial on the shared
                // controller.
                case 27:
                    qplclController.qpObtenHistorial(gblInterpIdentificador,gblInterpContrasena,gblInterpNumeroTransaccion,gblInterpFechaInicio,gblInterpFechaFin,gblInterpIdAConsultar);
                    break;
                // Service status needs only the credentials to rerun.
                case 31:
                    qplclController.qpObtenEstadoServicio(gblInterpIdentificador,gblInterpContrasena);
                    break;
                case 115:
                    Commond.fnImprimeLog(null,"case 115:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(115);
                    break;
                // Service voucher rerun, code 201, using the same parked fields as the card
                // voucher.
                case 201:
                    qplclController.qpObtenVaucherServicios(gblInterpIdentificador,gblInterpContrasena,gblInterpNumeroTransaccion,gblInterpCodigoAprobacion,gblInterpFechaTransaccion,gblInterpHoraTransaccion);
                    break;
                case 117:
                    Commond.fnImprimeLog(null,"case 117:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(117);
                    break;
                // Service history rerun, code 202, with the parked filters.
                case 202:
                    qplclController.qpObtenHistorialServicios(gblInterpIdentificador,gblInterpContrasena,gblInterpNumeroTransaccion,gblInterpFechaInicio,gblInterpFechaFin,gblInterpIdAConsultar);
                    break;
                case 119:
                    Commond.fnImprimeLog(null,"case 119:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(119);
                    break;
                case 203:
                    qplclController.qpObtenCatalgoServicios(gblInterpIdentificador,gblInterpContrasena);
                    break;
                case 121:
                    Commond.fnImprimeLog(null,"case 121:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(121);
                    break;
                // Service sale rerun, code 204, with platform, product, account and amount parked
                // by qpRealizaVentaServicio.
                case 204:
                    qplclController.qpRealizaVentaServicio(gblInterpIdentificador,gblInterpContrasena,gblInterpPlataforma,gblInterpProducto_id,gblInterpCuenta,gblInterpMonto);
                    break;
                case 123:
                    Commond.fnImprimeLog(null,"case 123:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(123);
                    break;
                // Balance rerun, code 205; the platform is read through qplclController, where
                // qpObtenSaldoServicio parked it.
                case 205:
                    qplclController.qpObtenSaldoServicio(gblInterpIdentificador,gblInterpContrasena,qplclController.gblInterpPlataforma);
                    break;
                case 125:
                    Commond.fnImprimeLog(null,"case 125:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(125);
                    break;
                // Codes 125 to 131 and 301 to 305 below all resend stored bodies, each through the
                // Util sender of its operation.
                case 127:
                    Commond.fnImprimeLog(null,"case 127:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(127);
                    break;
                case 129:
                    Commond.fnImprimeLog(null,"case 129:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(129);
                    break;
                case 131:
                    Commond.fnImprimeLog(null,"case 131:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(131);
                    break;
                case 301:
                    Commond.fnImprimeLog(null,"case 301:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(301);
                    break;
                case 302:
                    Commond.fnImprimeLog(null,"case 302:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(302);
                    break;
                case 303:
                    Commond.fnImprimeLog(null,"case 303:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(303);
                    break;
                case 304:
                    Commond.fnImprimeLog(null,"case 304:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(304);
                    break;
                case 305:
                    Commond.fnImprimeLog(null,"case 305:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(305);
                    break;
                // Forced key renewal: TipoOperacion is cleared first, so if fnContinuaOperacion
                // runs again without a new operation it reaches the default error.
                case 100:
                    TipoOperacion = 0;
                    Commond.fnImprimeLog(null,"Eliminar clave publica y obtener nueva");
                    SharedPreferences.Editor editor = qpGblContexto.getSharedPreferences("QpayALMACEN", Context.MODE_PRIVATE).edit();
                    // Same key name as every lookup: "qpClave" followed by the hash of the parked
                    // identifier.
                    String gblQPAY_CLAVEPUBLICA = "qpClave" + Util.qpObtenHASH(gblInterpIdentificador);
                    Commond.fnImprimeLog(null,"case 100:"+gblInterpIdentificador);
                    Commond.fnImprimeLog(null,"qpClave:"+gblQPAY_CLAVEPUBLICA);
                    // Blanks the stored key, so the next lookup for this identifier reads an empty
                    // string and requests a new key.
                    editor.putString(gblQPAY_CLAVEPUBLICA, "");
                    editor.apply();
                    String strURL = Util.obtenerURL(pAmbientePruebas);
                    try {
                        // Requests the key with "0" as the fourth argument, unlike the "1" of the
                        // ActualizaClave path.
                        Util.fnObtenerClaveBackground(gblInterpIdentificador, strURL, qpGblContexto, "0", gblInterpContrasena, qpHandler,qplclController,QpayControlEventosLCL);
                    } catch (JSONException | NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | IOException e) {
                        qpHandler.post(new Runnable() {
                            @Override
                            public void run(){
                                QpayControlEventosLCL.qpError("Error al procesar los datos",3040,qpOrigen.qpOrigen_qpOperacionSecuridad_nivel1);
                            }
                        });
                        e.printStackTrace();
                    }
                    break;
                // Reached for 0, which every entry point sets on start, and for any code without a
                // case; the app is asked to call the operation again with error 3047.
                default:
                    qpHandler.post(new Runnable() {
                        @Override
                        public void run(){
                            QpayControlEventosLCL.qpError("Por favor, realiza la invocaci\u00f3n de la operaci\u00f3n nuevamente",3047,qpOrigen.qpOrigen_qpProcesaFirma_nivel1);
                        }
                    });
                    Commond.fnImprimeLog(null,"sin operaci\u00f3n a realizar");
            }
        }
    }

    /**
     * Cifra los datos pendientes y los envía al servicio que corresponde a la operación.
     */
    private void fnCompletaEnvioTransaccion(final int operacion)
    {
        // Resend step for service and non-sale operations: it rereads the key, encrypts the stored
        // plain body, wraps it with the identifier hash and key hash, and dispatches by the
        // operation code.
        try {
            SharedPreferences configuracion;
            configuracion = qpGblContexto.getSharedPreferences("QpayALMACEN", Context.MODE_PRIVATE);
            // The key is read again from preferences, so the value used is the one now stored for
            // the parked identifier, not whatever gblpClavePublica held before.
            String pKey = "qpClave" + Util.qpObtenHASH(gblInterpIdentificador);
            gblpClavePublica = configuracion.getString(pKey, "");
            Commond.fnImprimeLog(null, "case 100 gblInterpIdentificador:" + gblInterpIdentificador);
            Commond.fnImprimeLog(null, "qpClave:" + pKey);
            // pHash carries the hash of the public key, not of the payload, in every request built
            // in this class.
            String qpHASH = Util.qpObtenHASH(gblpClavePublica);
            String datosCifrados = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);
            // The plain body is cleared right after encryption; a second call for the same payload
            // would find it empty.
            gblpDataPlano = "";
            // A null or an empty cipher text both give 3031; this path leaves isTransaction as it
            // is, unlike fnCompletaTransaccion.
            if (datosCifrados == null) {
                qpHandler.post(new Runnable() {
                    public final void run() {
                        QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpReanudaOperacion);
                    }
                });
            } else if (datosCifrados.equals("")) {
                qpHandler.post(new Runnable() {
                    public final void run()
                    {
                        QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpReanudaOperacion);
                    }
                });
            } else {
                JSONObject envioJSON = new JSONObject();
                // gblpIdentificadorHash is not recomputed here; it holds the value set by the last
                // entry point or by qpObtenClave.
                envioJSON.put("pID", gblpIdentificadorHash);
                envioJSON.put("pData", datosCifrados);
                envioJSON.put("pHash", qpHASH);
                String url = Util.obtenerURL(pAmbientePruebas);
                // Cleared before dispatch, so a later fnContinuaOperacion call takes the
                // TipoOperacion switch rather than another key refresh.
                ActualizaClave = 0;
                // Each code goes to the Util sender of its operation; a code not listed, such as
                // 113, sends nothing and posts no error.
                switch (operacion) {
                    case 301:
                        Util.qpSolicitaVaucherServicios(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 302:
                        Util.qpSolicitaHistorialServicios(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 303:
                        Util.qpCatalogoServicios(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 304:
                        Util.qpVentaServicio(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 305:
                        Util.qpSaldoSerivcio(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 115:
                        Util.qpEnviaFirma(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 117:
                        Util.qpSolicitaCancelacion(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 118:
                        Util.qpProcesaReversa(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 119:
                        Util.qpSolicitaDevolucion(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 121:
                        Util.qpVentaECommerce(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 123:
                        Util.qpSolicitaCancelacionECommerce(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 125:
                        Util.qpSolicitaDevolucionECommerce(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 127:
                        Util.qpSolicitaHistorial(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 129:
                        Util.qpSolicitaVaucher(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 131:
                        Util.qpEstadoServicio(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                }
            }
        } catch (JSONException e) {
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (NoSuchPaddingException e) {
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (NoSuchAlgorithmException e) {
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (IllegalBlockSizeException e) {
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (BadPaddingException e) {
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (InvalidKeyException e) {
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (InvalidKeySpecException e) {
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        }
    }

    /**
     * Cifra los datos de la tarjeta leída y los envía al banco.
     */
    private void fnCompletaTransaccion(final int modoEntrada)
    {
        // Resend step for card sales: the same steps as fnCompletaEnvioTransaccion, but every
        // failure also clears isTransaction, the request gets a pConChip field by mode, a
        // cancelled sale stops silently, and the bank state is set before qpEnviaDatos.
        try {
            SharedPreferences configuracion;
            configuracion = qpGblContexto.getSharedPreferences("QpayALMACEN", Context.MODE_PRIVATE);
            String pKey = "qpClave" + Util.qpObtenHASH(gblInterpIdentificador);
            // Rereads the stored key for the parked identifier; the request pHash is computed from
            // this value.
            gblpClavePublica = configuracion.getString(pKey, "");
            Commond.fnImprimeLog(null, "case 100 gblInterpIdentificador:" + gblInterpIdentificador);
            Commond.fnImprimeLog(null, "qpClave:" + pKey);
            String qpHASH = Util.qpObtenHASH(gblpClavePublica);
            String datosCifrados = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);
            gblpDataPlano = "";
            // null and empty cipher text both end the sale: isTransaction clears and 3031 is
            // posted.
            if (datosCifrados == null) {
                isTransaction = false;
                qpHandler.post(new Runnable() {
                    public final void run()
                    {
                        QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpReanudaOperacion);
                    }
                });
            } else if (datosCifrados.equals("")) {
                isTransaction = false;
                qpHandler.post(new Runnable() {
                    public final void run()
                    {
                        QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpReanudaOperacion);
                    }
                });
            } else {
                JSONObject envioJSON = new JSONObject();
                envioJSON.put("pID", gblpIdentificadorHash);
                envioJSON.put("pData", datosCifrados);
                envioJSON.put("pHash", qpHASH);
                // Mode 0 adds pConChip "0" and mode 1 adds "1"; mode 3 adds none and passes
                // modoEspecial true, and any other mode adds none and passes false.
                boolean modoEspecial = modoEntrada == 3;
                if (modoEntrada == 0) {
                    envioJSON.put("pConChip", "0");
                } else if (modoEntrada == 1) {
                    envioJSON.put("pConChip", "1");
                }
                // A sale cancelled meanwhile returns here with no callback;
                // qpDesconectaDispositivo, which sets CANCELADA, has already posted error 3050.
                if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA) return;
                String url = Util.obtenerURL(pAmbientePruebas);
                ActualizaClave = 0;
                // The 116 status text and PROCESANDOBANCO are set just before the request, the
                // same sequence qpEnviarTransaccion and the listener use.
                fnMostrarActualizacionTexto(116, "Contactando al banco");
                // qpDesconectaDispositivo checks for PROCESANDOBANCO to tell the app that the bank
                // is already processing the sale.
                fnActualizaEstadoTransaccion(Commond.estado_lector.PROCESANDOBANCO);
                Util.qpEnviaDatos(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController, modoEspecial);
            }
        } catch (JSONException e) {
            // Every catch here clears isTransaction before posting, so a failed resend frees the
            // controller for a new sale.
            isTransaction = false;
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (NoSuchPaddingException e) {
            isTransaction = false;
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (NoSuchAlgorithmException e) {
            isTransaction = false;
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (IllegalBlockSizeException e) {
            isTransaction = false;
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (BadPaddingException e) {
            isTransaction = false;
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (InvalidKeyException e) {
            isTransaction = false;
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (InvalidKeySpecException e) {
            isTransaction = false;
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        }
    }

    // Cancels a pending card check on the shared controller; audio does nothing, and the null
    // checks make this safe to call before any Bluetooth or USB controller exists.
    protected void fnCancelarCheckCard(qpLector tipoLector)
    {
        switch (tipoLector) {
            case qpAudio:
                break;
            case qpBluetooth:
                if (bbDeviceController != null) bbDeviceController.cancelCheckCard();
                break;
            case qpBluetoothBLE:
                if (bbDeviceController != null) bbDeviceController.cancelCheckCard();
                break;
            case qpUSB:
                if (bbDeviceController != null) bbDeviceController.cancelCheckCard();
                break;
        }
    }

    // Stores the reader serial sent as Serial in the sale payload. Only qpUSB starts a checkCard;
    // qpBluetooth and qpBluetoothBLE cancel a pending check and audio does nothing.
    protected void fnLanzarCheckCard(qpLector tipoLector, String serial)
    {
        gblpSerial = serial;
        switch (tipoLector) {
            case qpAudio:
                break;
            case qpBluetooth:
                if (bbDeviceController != null) bbDeviceController.cancelCheckCard();
                break;
            case qpBluetoothBLE:
                if (bbDeviceController != null) bbDeviceController.cancelCheckCard();
                break;
            case qpUSB:
                if (bbDeviceController != null) {
                    // The reader is asked for a swipe or an insert, with the timeout passed as the
                    // string "120".
                    Hashtable<String, Object> checkCardHashtable = new Hashtable<String, Object>();
                    checkCardHashtable.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
                    checkCardHashtable.put("checkCardTimeout", "120");
                    // ESPERATARJETA is set before checkCard, so a cancel arriving meanwhile takes
                    // the card-check branch of qpDesconectaDispositivo.
                    fnActualizaEstadoTransaccion(Commond.estado_lector.ESPERATARJETA);
                    bbDeviceController.checkCard(checkCardHashtable);
                }
                break;
        }
    }

    // Linear search of pPlanOpciones; setting i to the table length ends the loop at the first
    // match. Example: 3 matches index 1 and returns true, while 6 matches nothing and returns
    // false.
    private boolean fnValidaPlan(int pPlanValor)
    {
        Commond.fnImprimeLog(null, "fnValidaPlan ");
        boolean r = false;
        for (int i = 0; i < pPlanOpciones.length; i++) {
            if (pPlanValor == pPlanOpciones[i]) {
                r = true;
                i = pPlanOpciones.length;
            }
        }
        return r;
    }

    // Accepts exactly two digits with no range check, used for both month and year: "07" and "99"
    // pass, while "7", "2027" and null fail.
    private boolean fnValidaExpiracion(String pExpiraValor)
    {
        Pattern pattern;
        Matcher matcher;
        if (pExpiraValor == null) return false;
        String patronExpiracion = "[0-9]{2}";

        pattern = Pattern.compile(patronExpiracion);
        matcher = pattern.matcher(pExpiraValor);
        if (matcher.matches()) {
            Commond.fnImprimeLog(null, "Coincide:" + pExpiraValor);

            return true;
        } else {
            Commond.fnImprimeLog(null, "No Coincide:" + pExpiraValor);

            return false;
        }

    }

    /**
     * Recorta los márgenes blancos de la imagen y la reduce a un máximo de 429x300.
     */
    private byte[] fnCropImage(byte[] input)
    {
        // Null in gives null out; qpProcesaFirma rejects a null signature before calling, and for
        // any null result it encodes the original bytes.
        if (input == null) return null;
        try {
            // decodeByteArray gives null for bytes it cannot decode; the getWidth call then throws
            // and the catch returns null.
            Bitmap original = BitmapFactory.decodeByteArray(input, 0, input.length);
            int w = original.getWidth();
            int h = original.getHeight();
            // Bounding box of all pixels that are not -1, the int value of opaque white. Example:
            // ink only from (10,5) to (109,54) leaves minx 10, maxx 109, miny 5 and maxy 54.
            int minx = Integer.MAX_VALUE;
            int miny = Integer.MAX_VALUE;
            int maxx = Integer.MIN_VALUE;
            int maxy = Integer.MIN_VALUE;

            // Reads every pixel once through getPixel, so the cost grows with width times height.
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    int pixel = original.getPixel(x, y);
                    if (pixel != -1) {
                        if (x < minx) {
                            minx = x;
                        }
                        if (y < miny) {
                            miny = y;
                        }
                        if (x > maxx) {
                            maxx = x;
                        }
                        if (y > maxy) {
                            maxy = y;
                        }
                    }
                }
            }
            // Defaults for a bound no pixel updated.
            if (miny == Integer.MAX_VALUE) {
                miny = 0;
            }
            if (maxy == Integer.MIN_VALUE) {
                maxy = original.getHeight();
            }
            if (maxx == Integer.MIN_VALUE) {
                maxx = original.getWidth();
            }
            if (minx == Integer.MAX_VALUE) {
                minx = 0;
            }
            // The width expression reduces to maxx - minx + 1 and the height to maxy - miny + 1;
            // the example box gives 100 by 50, so pix holds 5000 ints.
            int[] pix = new int[(maxx - w - (minx - w) + 1) * (maxy - h - (miny - h) + 1)];

            // Copies only the box into pix with a row stride equal to its width, then builds an
            // ARGB_8888 bitmap from that array.
            original.getPixels(pix, 0, maxx - w - (minx - w) + 1, minx, miny, maxx - w - (minx - w) + 1, maxy - h - (miny - h) + 1);
            Bitmap croppedBmp = Bitmap.createBitmap(pix, 0, maxx - w - (minx - w) + 1, maxx - w - (minx - w) + 1, maxy - h - (miny - h) + 1, Bitmap.Config.ARGB_8888);

            // 30000 / height is integer division before the float cast, so the factor keeps two
            // decimals at most: a height of 450 gives 66, then 0.66, and a 600-pixel width becomes
            // 396 at height 300.
            if (croppedBmp.getHeight() > 300) {
                float Escala = (float) (30000 / croppedBmp.getHeight());
                Escala = Escala / 100;
                int nuevoAlto = 300;
                croppedBmp = Bitmap.createScaledBitmap(croppedBmp, Math.round(croppedBmp.getWidth() * Escala), nuevoAlto, true);
            }

            // Same step for the width with 42900: a width of 500 gives 85, so 0.85, and a height
            // of 300 becomes 255 while the width is set to 429.
            if (croppedBmp.getWidth() > 429) {
                float Escala = (float) (42900 / croppedBmp.getWidth());
                Escala = Escala / 100;
                int nuevoAncho = 429;
                croppedBmp = Bitmap.createScaledBitmap(croppedBmp, nuevoAncho, Math.round(croppedBmp.getHeight() * Escala), true);
            }
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 5 does not change the pixels that are
            // written.
            croppedBmp.compress(Bitmap.CompressFormat.PNG, 5, blob);
            return blob.toByteArray();
        } catch (Exception err) {
            return null;
        }
    }

    // Allows 0 to 50 ASCII letters, spaces, dots and slashes, so an empty holder passes; accented
    // letters such as "Ñ" fail.
    private boolean fnValidaTitular(String pTitular)
    {
        Pattern pattern;
        Matcher matcher;
        if (pTitular == null) return false;
        String patronTitular = "[a-zA-Z .\\/]{0,50}";

        pattern = Pattern.compile(patronTitular);
        matcher = pattern.matcher(pTitular);
        if (matcher.matches()) {
            Commond.fnImprimeLog(null, "Coincide:" + pTitular);

            return true;
        } else {
            Commond.fnImprimeLog(null, "No Coincide:" + pTitular);

            return false;
        }

    }

    // 14 to 19 digits only; spaces or dashes fail, and no check digit is computed.
    private boolean fnValidacionTarjeta(String pTarjeta)
    {
        Pattern pattern;
        Matcher matcher;
        if (pTarjeta == null) return false;
        String patronTarjeta = "[0-9]{14,19}";

        pattern = Pattern.compile(patronTarjeta);
        matcher = pattern.matcher(pTarjeta);
        if (matcher.matches()) {
            // el número de tarjeta no se escribe en el log
            Commond.fnImprimeLog(null, "Coincide");

            return true;
        } else {
            Commond.fnImprimeLog(null, "No Coincide");

            return false;
        }

    }

    // Each call builds a new controller and replaces the static controller, listener, reader kind
    // and environment, so earlier instances act on the new shared state.
    public static QpayControlador ObtenerInstancia(Context Contexto, QpayControlEventos CallBack, QpayControlador.qpAmbiente Ambiente, qpLector tipoLector)
    {

        // A null reader kind throws before anything is stored; the if-chain then copies the
        // argument into the static field.
        if (tipoLector == null)
            throw new IllegalArgumentException("QPControlador: debe proporcionar el tipo de lector a utilizar");
        if (tipoLector == QpayControlador.qpLector.qpAudio) {
            QpayControlador.tipoLector = qpLector.qpAudio;
        } else if (tipoLector == QpayControlador.qpLector.qpBluetooth) {
            QpayControlador.tipoLector = qpLector.qpBluetooth;
        } else if (tipoLector == QpayControlador.qpLector.qpBluetoothBLE) {
            QpayControlador.tipoLector = qpLector.qpBluetoothBLE;
        } else if (tipoLector == QpayControlador.qpLector.qpUSB) {
            QpayControlador.tipoLector = qpLector.qpUSB;
        } else {
            throw new IllegalArgumentException("QPControlador: debe proporcionar el tipo de lector válido a utilizar");
        }

        // null and qpPRUEBAS select the test setting; only qpPRODUCCION sets pAmbientePruebas to
        // false.
        if (Ambiente == null) {
            pAmbientePruebas = true;
        } else if (Ambiente == QpayControlador.qpAmbiente.qpPRODUCCION) {
            pAmbientePruebas = false;
        } else {
            pAmbientePruebas = true;
        }
        // Opens the QpayALMACEN preferences, where keys are stored under "qpClave" plus the
        // identifier hash; every lookup in this class reads them through sdkConfiguracion.
        sdkConfiguracion = Contexto.getSharedPreferences("QpayALMACEN", Context.MODE_PRIVATE);
        if (sdkConfiguracion == null)
            throw new IllegalArgumentException("QPControlador error al acceder a la configuración");

        // The listener is required because every posted callback calls it without a null check.
        if (CallBack == null)
            throw new IllegalArgumentException("QPControlador cannot be null");
        if (Contexto == null)
            throw new IllegalArgumentException("Context cannot be null");
        // The static field is assigned only after the constructor returns, so qplclController
        // refers to the instance returned here.
        qplclController = new QpayControlador(Contexto, CallBack, QpayControlador.tipoLector, Ambiente);
        if (pAmbientePruebas) {
            pAmbientePruebas = true;
        } else {
            pAmbientePruebas = false;
        }
        return qplclController;
    }

    /**
     * Devuelve la versión
     */
    public String qpObtenVersionSDK()
    {
        // The version is a fixed string returned directly, not through a callback.
        return "3.5.1";
    }

    // Service status: validate the identifier, look up the key and request it if missing;
    // otherwise validate the password and send a body that holds only the hashed password.
    public void qpObtenEstadoServicio(String Identificador, String Contrasena) {

        // 0 marks a new operation with nothing pending; it becomes the Id when a key is requested
        // and Id plus 100 just before the send.
        TipoOperacion = 0;
        if (!Util.fnValidarIdentificador(Identificador)) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpObtenEstadoServicio);
                }
            });
            return;
        }

        // Lower-casing with the default locale makes "Caja1" and "caja1" share one stored key and
        // one identifier hash.
        Identificador = Identificador.toLowerCase(java.util.Locale.getDefault());

        // Key name: "qpClave" followed by the identifier hash; a missing entry reads as the empty
        // string.
        String clave = "qpClave" + Util.qpObtenHASH(Identificador);
        gblpClavePublica = sdkConfiguracion.getString(clave, "");
        Commond.fnImprimeLog(null, "qpObtenEstadoServicio gblpClavePublica:" + gblpClavePublica);

        // Posted before the key check, so the app sees this status even when the call only fetches
        // the key.
        qpHandler.post(new Runnable() {
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(114, "Solicitando el estado del servicio");
            }
        });

        // No stored public key yet: request it first
        if(gblpClavePublica.equals("")) {
            // fnContinuaOperacion's case 31 calls this method again with the credentials parked
            // below.
            TipoOperacion = qpOrigen.qpOrigen_qpObtenEstadoServicio.Id;
            Identificador = Identificador.toLowerCase(java.util.Locale.getDefault());
            qplclController.gblInterpIdentificador = Identificador;
            qplclController.gblInterpContrasena = Contrasena;
            qpObtenClave(Identificador, Contrasena);
            return;
        }


        if (!Util.fnValidarIdentificador(Identificador)) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpObtenEstadoServicio);
                }
            });
            return;
        }


        // The password is checked only once a key exists, so a key request can start with a null
        // or overlong password.
        if (Contrasena == null) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpObtenEstadoServicio);
                }
            });
            return;
        }
        // More than 30 characters is rejected with 2002; an empty password passes.
        if (Contrasena.length() > 30) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado contraseña, el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpObtenEstadoServicio);
                }
            });
            return;
        }

        JSONObject jsonRootObject = new JSONObject();
        try {
            Identificador = Identificador.toLowerCase((java.util.Locale.getDefault()));
            gblpIdentificadorHash = Util.qpObtenHASH(Identificador);

            // The password travels only as its hash, inside the encrypted body.
            gblpContrasena = Util.qpObtenHASH(Contrasena);
            jsonRootObject.put("Contrasena", gblpContrasena);

            // Removes every backslash, such as the ones org.json writes before slashes, so "a/b"
            // goes out as "a/b" rather than "a\/b".
            gblpDataPlano = jsonRootObject.toString().replace("\\","");

            Commond.fnImprimeLog(null, "qpObtenEstadoServicio gblpDataPlano longitud:" + gblpDataPlano.length());

            String pDataHASH = Util.qpObtenHASH(gblpClavePublica);

            // A null and an empty result both count as failure with 3031; the checked exceptions
            // are mapped below to 3031 through 3037.
            String DataByteCipher = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);

            if(DataByteCipher == null) {
                qpHandler.post(new Runnable() {
                    public void run() {
                        QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenEstadoServicio);
                    }
                });
                return;
            }

            if(DataByteCipher.equals("")) {
                qpHandler.post(new Runnable() {
                    public void run() {
                        QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenEstadoServicio);
                    }
                });
                return;
            }

            

            JSONObject jsonRootObject2 = new JSONObject();

            // Outer request: pID is the identifier hash, pData the cipher text and pHash the
            // public key hash.
            jsonRootObject2.put("pID", gblpIdentificadorHash);
            jsonRootObject2.put("pData", DataByteCipher);

            jsonRootObject2.put("pHash", pDataHASH);

            String psURL = Util.obtenerURL(pAmbientePruebas);
            // 131 is set before the send; fnContinuaOperacion's case 131 resends gblpDataPlano
            // through fnCompletaEnvioTransaccion.
            TipoOperacion = qpOrigen.qpOrigen_qpObtenEstadoServicio.Id + 100;
            // The plain credentials are parked on the shared controller so a later key refresh or
            // resend can reuse them.
            qplclController.gblInterpIdentificador = Identificador;
            qplclController.gblInterpContrasena = Contrasena;
            Util.qpEstadoServicio(jsonRootObject2, qpHandler, QpayControlEventosLCL, gblpClavePublica, psURL, qplclController);
        }
        catch (JSONException e) {
            // These catches post directly, so isTransaction and the reading flag keep their
            // values, unlike the methods that use fnLanzarError.
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenEstadoServicio);
                }
            });
        } catch (NoSuchPaddingException e) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpObtenEstadoServicio);
                }
            });
        } catch (NoSuchAlgorithmException e) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpObtenEstadoServicio);
                }
            });
        } catch (IllegalBlockSizeException e) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpObtenEstadoServicio);
                }
            });
        } catch (BadPaddingException e) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpObtenEstadoServicio);
                }
            });
        } catch (InvalidKeyException e) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpObtenEstadoServicio);
                }
            });
        } catch (InvalidKeySpecException e) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpObtenEstadoServicio);
                }
            });
        }
    }

    // Card voucher: identifies a past sale by number, approval code, date and time, and sends
    // TipoTransaccion "B" in the encrypted body.
    public void qpObtenVaucher(String Identificador, String Contrasena, String NumeroTransaccion, String CodigoAprobacion, String FechaTransaccion, String HoraTransaccion) {

        TipoOperacion = 0;
        if (!Util.fnValidarIdentificador(Identificador)) {
            // Errors here go through fnLanzarError, which also clears isTransaction and the
            // reading flag before posting.
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpObtenVaucher);
            return;
        }
        Identificador = Identificador.toLowerCase(java.util.Locale.getDefault());

        String clave = "qpClave" + Util.qpObtenHASH(Identificador);

        gblpClavePublica = sdkConfiguracion.getString(clave, "");
        // Status 113 is posted before the key check, so it appears even when only the key is
        // fetched.
        qpHandler.post(new Runnable() {
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(113, "Obteniendo váucher");
            }
        });

        // No stored public key yet: request it first
        if(gblpClavePublica.equals("")) {
            TipoOperacion = qpOrigen.qpOrigen_qpObtenVaucher.Id;
            qplclController.gblInterpIdentificador = Identificador;
            qplclController.gblInterpContrasena = Contrasena;

            // These four values go to this instance, while identifier and password go to
            // qplclController; case 29 reads them unqualified when it reruns the voucher.
            this.gblInterpNumeroTransaccion = NumeroTransaccion;
            this.gblInterpCodigoAprobacion = CodigoAprobacion;
            this.gblInterpFechaTransaccion = FechaTransaccion;
            this.gblInterpHoraTransaccion = HoraTransaccion;

            qpObtenClave(Identificador, Contrasena);
            return;
        }


        if (Contrasena == null) {
            fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpObtenVaucher);
            return;
        }

        if (Contrasena.length() > 30) {
            fnLanzarError("No ha proporcionado contraseña, el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpObtenVaucher);
            return;
        }


        // Number and approval code must be non-empty (4001 for a null number, 4002 for an empty
        // one, 4009 for the code); date and time must be non-null and at most 30 characters, so
        // empty ones pass.
        if (NumeroTransaccion== null) {
            fnLanzarError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4001, qpOrigen.qpOrigen_qpObtenVaucher);
            return;
        }
        if (NumeroTransaccion.equals("")) {
            fnLanzarError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4002, qpOrigen.qpOrigen_qpObtenVaucher);
            return;
        }

        if (CodigoAprobacion== null) {
            fnLanzarError("No se ha proporcionado el código de aprobación o es inválido", 4009, qpOrigen.qpOrigen_qpObtenVaucher);
            return;
        }
        if (CodigoAprobacion.equals("")) {
            fnLanzarError("No se ha proporcionado el código de aprobación o es inválido", 4009, qpOrigen.qpOrigen_qpObtenVaucher);
            return;
        }

        if (FechaTransaccion== null) {
            fnLanzarError("No se ha proporcionado la fecha de la transacción o es inválida", 4007, qpOrigen.qpOrigen_qpObtenVaucher);
            return;
        }
        if (FechaTransaccion.length() > 30) {
            fnLanzarError("No se ha proporcionado la fecha de la transacción o es inválida", 4007, qpOrigen.qpOrigen_qpObtenVaucher);
            return;
        }

        if (HoraTransaccion== null) {
            fnLanzarError("No se ha proporcionado la hora de transacción o es inválida", 4008, qpOrigen.qpOrigen_qpObtenVaucher);
            return;
        }
        if (HoraTransaccion.length() > 30) {
            fnLanzarError("No se ha proporcionado la hora de transacción o es inválida", 4008, qpOrigen.qpOrigen_qpObtenVaucher);
            return;
        }

        JSONObject jsonRootObject = new JSONObject();
        try {
            Identificador = Identificador.toLowerCase((java.util.Locale.getDefault()));
            gblpIdentificadorHash = Util.qpObtenHASH(Identificador);

            gblpContrasena = Util.qpObtenHASH(Contrasena);

            jsonRootObject.put("Contrasena", gblpContrasena);
            jsonRootObject.put("NumeroTransaccion", NumeroTransaccion);
            jsonRootObject.put("CodigoAprobacion", CodigoAprobacion);
            // The services voucher sends "S" here and names the code IdentificadorTransaccion
            // instead of CodigoAprobacion.
            jsonRootObject.put("TipoTransaccion", "B");
            jsonRootObject.put("FechaTransaccion", FechaTransaccion);
            jsonRootObject.put("HoraTransaccion", HoraTransaccion);

            gblpDataPlano = jsonRootObject.toString().replace("\\","");

            String pDataHASH = Util.qpObtenHASH(gblpClavePublica);

            String DataByteCipher = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);

            if(DataByteCipher== null) {
                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenVaucher);
                return;
            }

            if(DataByteCipher.equals("")) {
                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenVaucher);
                return;
            }

            JSONObject jsonRootObject2 = new JSONObject();

            jsonRootObject2.put("pID", gblpIdentificadorHash);
            jsonRootObject2.put("pData", DataByteCipher);

            jsonRootObject2.put("pHash", pDataHASH);

            String psURL = Util.obtenerURL(pAmbientePruebas);
            // 129 is the resend code for this voucher in fnContinuaOperacion.
            TipoOperacion = qpOrigen.qpOrigen_qpObtenVaucher.Id + 100;
            qplclController.gblInterpIdentificador = Identificador;
            qplclController.gblInterpContrasena = Contrasena;
            // The identifier and password are parked just before the send, so a reply that needs a
            // new key can repeat this request.
            Util.qpSolicitaVaucher(jsonRootObject2, qpHandler, QpayControlEventosLCL, gblpClavePublica, psURL, qplclController);
        }
        catch (JSONException e) {
            fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenVaucher);
        } catch (NoSuchPaddingException e) {
            fnLanzarError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpObtenVaucher);
        } catch (NoSuchAlgorithmException e) {
            fnLanzarError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpObtenVaucher);
        } catch (IllegalBlockSizeException e) {
            fnLanzarError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpObtenVaucher);
        } catch (BadPaddingException e) {
            fnLanzarError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpObtenVaucher);
        } catch (InvalidKeyException e) {
            fnLanzarError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpObtenVaucher);
        } catch (InvalidKeySpecException e) {
            fnLanzarError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpObtenVaucher);
        }
    }

    // Service voucher: same flow and checks as qpObtenVaucher, with origin 201, TipoTransaccion
    // "S" and resend code 301.
    public void qpObtenVaucherServicios(String Identificador, String Contrasena, String NumeroTransaccion, String CodigoAprobacion, String FechaTransaccion, String HoraTransaccion) {

        TipoOperacion = 0;
        if (!Util.fnValidarIdentificador(Identificador)) {
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpObtenVaucherServicios);
            return;
        }
        Identificador = Identificador.toLowerCase(java.util.Locale.getDefault());

        String clave = "qpClave" + Util.qpObtenHASH(Identificador);

        gblpClavePublica = sdkConfiguracion.getString(clave, "");

        qpHandler.post(new Runnable() {
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(113, "Obteniendo váucher servicios");
            }
        });

        // No stored public key yet: request it first
        if(gblpClavePublica.equals("")) {
            TipoOperacion = qpOrigen.qpOrigen_qpObtenVaucherServicios.Id;
            qplclController.gblInterpIdentificador = Identificador;
            qplclController.gblInterpContrasena = Contrasena;

            // Parked on this instance for case 201, which passes them back to this method.
            this.gblInterpNumeroTransaccion = NumeroTransaccion;
            this.gblInterpCodigoAprobacion = CodigoAprobacion;
            this.gblInterpFechaTransaccion = FechaTransaccion;
            this.gblInterpHoraTransaccion = HoraTransaccion;

            qpObtenClave(Identificador, Contrasena);
            return;
        }


        if (Contrasena == null) {
            fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpObtenVaucherServicios);
            return;
        }

        if (Contrasena.length() > 30) {
            fnLanzarError("No ha proporcionado contraseña, el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpObtenVaucherServicios);
            return;
        }


        if (NumeroTransaccion== null) {
            fnLanzarError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4001, qpOrigen.qpOrigen_qpObtenVaucherServicios);
            return;
        }
        if (NumeroTransaccion.equals("")) {
            fnLanzarError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4002, qpOrigen.qpOrigen_qpObtenVaucherServicios);
            return;
        }

        if (CodigoAprobacion== null) {
            fnLanzarError("No se ha proporcionado el identificador de la transacción o es inválido", 4009, qpOrigen.qpOrigen_qpObtenVaucherServicios);
            return;
        }
        if (CodigoAprobacion.equals("")) {
            fnLanzarError("No se ha proporcionado el identificador de la transacción o es inválido", 4009, qpOrigen.qpOrigen_qpObtenVaucherServicios);
            return;
        }

        if (FechaTransaccion== null) {
            fnLanzarError("No se ha proporcionado la fecha de la transacción o es inválida", 4007, qpOrigen.qpOrigen_qpObtenVaucherServicios);
            return;
        }
        if (FechaTransaccion.length() > 30) {
            fnLanzarError("No se ha proporcionado la fecha de la transacción o es inválida", 4007, qpOrigen.qpOrigen_qpObtenVaucherServicios);
            return;
        }

        if (HoraTransaccion== null) {
            fnLanzarError("No se ha proporcionado la hora de transacción o es inválida", 4008, qpOrigen.qpOrigen_qpObtenVaucherServicios);
            return;
        }
        if (HoraTransaccion.length() > 30) {
            fnLanzarError("No se ha proporcionado la hora de transacción o es inválida", 4008, qpOrigen.qpOrigen_qpObtenVaucherServicios);
            return;
        }

        JSONObject jsonRootObject = new JSONObject();
        try {
            Identificador = Identificador.toLowerCase((java.util.Locale.getDefault()));
            gblpIdentificadorHash = Util.qpObtenHASH(Identificador);

            gblpContrasena = Util.qpObtenHASH(Contrasena);

            jsonRootObject.put("Contrasena", gblpContrasena);
            jsonRootObject.put("NumeroTransaccion", NumeroTransaccion);
            // The caller's CodigoAprobacion argument is sent under the IdentificadorTransaccion
            // key.
            jsonRootObject.put("IdentificadorTransaccion", CodigoAprobacion);
            jsonRootObject.put("TipoTransaccion", "S");
            jsonRootObject.put("FechaTransaccion", FechaTransaccion);
            jsonRootObject.put("HoraTransaccion", HoraTransaccion);

            gblpDataPlano = jsonRootObject.toString().replace("\\","");

            String pDataHASH = Util.qpObtenHASH(gblpClavePublica);

            String DataByteCipher = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);

            if(DataByteCipher== null) {
                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenVaucherServicios);
                return;
            }

            if(DataByteCipher.equals("")) {
                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenVaucherServicios);
                return;
            }

            JSONObject jsonRootObject2 = new JSONObject();

            jsonRootObject2.put("pID", gblpIdentificadorHash);
            jsonRootObject2.put("pData", DataByteCipher);

            jsonRootObject2.put("pHash", pDataHASH);

            String psURL = Util.obtenerURL(pAmbientePruebas);
            // 201 plus 100 gives 301, the resend case that calls qpSolicitaVaucherServicios.
            TipoOperacion = qpOrigen.qpOrigen_qpObtenVaucherServicios.Id + 100;
            qplclController.gblInterpIdentificador = Identificador;
            qplclController.gblInterpContrasena = Contrasena;
            Util.qpSolicitaVaucherServicios(jsonRootObject2, qpHandler, QpayControlEventosLCL, gblpClavePublica, psURL, qplclController);
        }
        catch (JSONException e) {
            fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenVaucherServicios);
        } catch (NoSuchPaddingException e) {
            fnLanzarError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpObtenVaucherServicios);
        } catch (NoSuchAlgorithmException e) {
            fnLanzarError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpObtenVaucherServicios);
        } catch (IllegalBlockSizeException e) {
            fnLanzarError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpObtenVaucherServicios);
        } catch (BadPaddingException e) {
            fnLanzarError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpObtenVaucherServicios);
        } catch (InvalidKeyException e) {
            fnLanzarError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpObtenVaucherServicios);
        } catch (InvalidKeySpecException e) {
            fnLanzarError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpObtenVaucherServicios);
        }
    }

    // Returns the stored key for an identifier the caller has already lower-cased, or "" when
    // there is none; it does not lower-case on its own.
    private String qpObtenerClave(String pIdentificador){
        String clave = "qpClave" + Util.qpObtenHASH(pIdentificador);

        return sdkConfiguracion.getString(clave, "");

    }

    // Método llamado para enviar la transacción de consulta de saldo
    // El parámetro identificador: es el identificador de la cuenta
    // El parámetro contraseña: es la contraseña de la cuenta
    // El parámetro plataforma: especifica la plataforma que procesa la solicitud
    public void qpObtenSaldoServicio(String identificador, String contrasena, int plataforma)
    {
        // Service balance: both identifier and password pass Util's checks before the key lookup
        // here, whereas most operations check the password only once a key exists.
        TipoOperacion = 0;

        //Validar identificador
        if (!Util.fnValidarIdentificador(identificador))
        {
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpbtenSaldoServicios);
            return;
        }
        //Validar contraseña
        if (!Util.fnValidarContrasena(contrasena))
        {
            fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpbtenSaldoServicios);
            return;
        }

        // Identificador en minúsculas
        String identificadorMinusculas = identificador.toLowerCase(Locale.getDefault());

        //Verificar si existe una clave almacenada para el identificador
        gblpClavePublica = qpObtenerClave(identificadorMinusculas);

        // Status 112 is posted after both checks pass and before the key check.
        qpHandler.post(new Runnable() {

            @Override
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(112, "Ejecutando solicitud de saldo");
            }
        });

        if(gblpClavePublica.equals("")){
            //Se guarda la operación pendiente para ejecutarla al recibir la clave
            TipoOperacion = qpOrigen.qpOrigen_qpbtenSaldoServicios.Id;

            qplclController.gblInterpIdentificador = identificadorMinusculas;
            qplclController.gblInterpContrasena = contrasena;
            // The platform is parked too; case 205 passes qplclController.gblInterpPlataforma back
            // to this method.
            qplclController.gblInterpPlataforma = plataforma;

            //Se llama al método para la obtención de la clave pública
            qpObtenClave(identificadorMinusculas, contrasena);
            return;
        }

        //Convertir a HASH identificador y password
        gblpIdentificadorHash = Util.qpObtenHASH(identificadorMinusculas);
        gblpContrasena = Util.qpObtenHASH(contrasena);

        //Forma el objeto JSON con contraseña y plataforma
        JSONObject jobject = new JSONObject();
        try
        {
            String lclIdentificador = identificadorMinusculas.toLowerCase(Locale.getDefault());

            gblpIdentificadorHash = Util.qpObtenHASH(lclIdentificador);

            gblpContrasena = Util.qpObtenHASH(contrasena);

            //Agregar los datos en el JSONObject
            jobject.put("Contrasena", gblpContrasena);
            // Plataforma is sent as text, so 7 becomes "7", while qpRealizaVentaServicio sends it
            // as a JSON number.
            jobject.put("Plataforma", plataforma + "");

            //Conversión a string de JSONObject
            gblpDataPlano = jobject.toString();

            //Se elimina el caracter de escape si es que existe
            gblpDataPlano = gblpDataPlano.replace("\\", "");

            //Convierte la clave pública a HASH
            String Hash = Util.qpObtenHASH(gblpClavePublica);

            String cify = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);

            if (cify == null)
            {

                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpbtenSaldoServicios);
                return;
            }

            if (cify.equals(""))
            {
                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpbtenSaldoServicios);
                return;
            }

            //Agregar los datos en el JSONObject
            JSONObject joFinal = new JSONObject();
            joFinal.put("pID", gblpIdentificadorHash);
            joFinal.put("pData", cify);
            joFinal.put("pHash", Hash);

            // Petición al servicio REST
            String url = Util.obtenerURL(pAmbientePruebas);

            // 205 plus 100 is 305, the resend case that calls qpSaldoSerivcio.
            TipoOperacion = qpOrigen.qpOrigen_qpbtenSaldoServicios.Id + 100;

            qplclController.gblInterpIdentificador = lclIdentificador;
            qplclController.gblInterpContrasena = contrasena;

            Util.qpSaldoSerivcio(joFinal, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);

        } catch (JSONException js) {

            fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpbtenSaldoServicios);

        } catch (NoSuchPaddingException e) {

            fnLanzarError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpbtenSaldoServicios);

        } catch (NoSuchAlgorithmException e) {

            fnLanzarError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpbtenSaldoServicios);

        } catch (IllegalBlockSizeException e) {
            fnLanzarError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpbtenSaldoServicios);

        } catch (BadPaddingException e) {

            fnLanzarError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpbtenSaldoServicios);

        } catch (InvalidKeyException e) {

            fnLanzarError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpbtenSaldoServicios);

        } catch (InvalidKeySpecException e) {

            fnLanzarError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpbtenSaldoServicios);

        }
    }

    // Método llamado para enviar la transacción de venta de servicios.
    public void qpRealizaVentaServicio(String identificador, String password, int plataforma, String producto_id, String cuenta, double monto)
    {
        // Service sale: after the identifier check and key lookup, the product id and account go
        // through Util's checks, the amount is formatted, and the encrypted body is sent.
        TipoOperacion = 0;

        //Validar identificador
        if (!Util.fnValidarIdentificador(identificador))
        {
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpRealizaVentaServicio);
            return;
        }

        // Identificador en minúsculas
        String identificadorMinusculas = identificador.toLowerCase(Locale.getDefault());

        //Verificar si existe una clave almacenada para el identificador
        gblpClavePublica = qpObtenerClave(identificadorMinusculas);

        qpHandler.post(new Runnable() {

            @Override
            public void run() {
                // Status 112 is posted before the key check.
                QpayControlEventosLCL.qpMostrarEstadoTexto(112, "Realizando venta de servicio");
            }
        });

        if(gblpClavePublica.equals("")){
            //Si no hay clave, se solicita ésta, y se almacenan los datos necesarios para ejecutar la venta del servicio
            TipoOperacion = qpOrigen.qpOrigen_qpRealizaVentaServicio.Id;

            qplclController.gblInterpIdentificador = identificadorMinusculas;
            qplclController.gblInterpContrasena = password;
            qplclController.gblInterpPlataforma = plataforma;
            qplclController.gblInterpProducto_id = producto_id;
            qplclController.gblInterpCuenta = cuenta;
            // All sale values are parked on the shared controller; case 204 reads them back to
            // rerun the sale.
            qplclController.gblInterpMonto = monto;


            //Se llama al método para la obtención de la clave pública
            qpObtenClave(identificadorMinusculas, password);
            return;
        }

        // Product id and account are checked only once a key exists, giving 2009 and 2010.
        if (!Util.fnValidarProductoID(producto_id))
        {
            fnLanzarError("No ha proporcionado identificador del producto, el valor es inválido o excede el tamaño permitido", 2009, qpOrigen.qpOrigen_qpRealizaVentaServicio);

            return;
        }

        //Validar la cuenta
        if (!Util.fnValidarCuenta(cuenta))
        {
            fnLanzarError("No ha proporcionado identificador de la cuenta, el valor es inválido o excede el tamaño permitido", 2010, qpOrigen.qpOrigen_qpRealizaVentaServicio);
            return;
        }

        JSONObject jObject = new JSONObject();

        //Convertir a HASH identificador y password
        gblpIdentificadorHash = Util.qpObtenHASH(identificadorMinusculas);
        gblpContrasena = Util.qpObtenHASH(password);

        String tempMonto = "";

        // Formats with the default locale and then swaps a comma for a dot, so 12.5 becomes
        // "12.50" even where the locale writes "12,50"; %.2f adds no grouping separators.
        tempMonto = String.format(Locale.getDefault(), "%.2f", monto)+"";

        tempMonto = tempMonto.replace(",", ".");

        try
        {
            //Agregar los datos en el JSON y codificar
            jObject.put("Contrasena", gblpContrasena);
            // Plataforma goes in as an int, unlike the balance request, which sends it as text.
            jObject.put("Plataforma", plataforma);
            jObject.put("Producto_id", producto_id);
            jObject.put("Cuenta", cuenta);
            jObject.put("Monto", tempMonto);

            //Conversión a string de JSONObject
            gblpDataPlano = jObject.toString();

            //Se elimina el caracter de escape si es que existe
            gblpDataPlano = gblpDataPlano.replace("\\", "");

            //Convierte la clave pública a HASH
            String Hash = Util.qpObtenHASH(gblpClavePublica);


            String cify = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);

            if (cify == null)
            {

                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaVentaServicio);
                return;
            }

            if (cify.equals(""))
            {


                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaVentaServicio);
                return;
            }

            //Agregar los datos en el JSONObject
            JSONObject joFinal = new JSONObject();
            joFinal.put("pID", gblpIdentificadorHash);
            joFinal.put("pData", cify);
            joFinal.put("pHash", Hash);


            // Petición al servicio REST
            String url = Util.obtenerURL(pAmbientePruebas);

            // 204 plus 100 is 304, the resend case for qpVentaServicio.
            TipoOperacion = qpOrigen.qpOrigen_qpRealizaVentaServicio.Id + 100;

            qplclController.gblInterpIdentificador = identificadorMinusculas;
            qplclController.gblInterpContrasena = password;

            Util.qpVentaServicio(joFinal, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);

        } catch (JSONException js) {

            // The JSON failure prints its stack trace and posts 3031 through fnLanzarError.
            js.printStackTrace();
            fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaVentaServicio);
            return;

        } catch (NoSuchPaddingException e) {

            fnLanzarError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpRealizaVentaServicio);
            return;
        } catch (NoSuchAlgorithmException e) {

            fnLanzarError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpRealizaVentaServicio);
            return;
        } catch (IllegalBlockSizeException e) {
            fnLanzarError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpRealizaVentaServicio);
            return;
        } catch (BadPaddingException e) {

            fnLanzarError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpRealizaVentaServicio);

        } catch (InvalidKeyException e) {

            fnLanzarError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpRealizaVentaServicio);
            return;
        } catch (InvalidKeySpecException e) {

            fnLanzarError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpRealizaVentaServicio);
            return;
        }
    }

    // Método llamado para comunicar con QPay que se requiere realizar una cancelación / devolución de un cobro realizado.
    public void qpRealizaDevolucion(String identificador, String password, String numTransaccion, double montotrx, String codAprobacion, String fecha, String hora, String referencia)
    {
        // Card refund: with no stored key the eight values are parked and the key requested;
        // otherwise an else-if chain reports only the first invalid value and builds the request
        // when all pass.
        TipoOperacion = 0;

        //Validar identificador
        if (!Util.fnValidarIdentificador(identificador))
        {
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpRealizaDevolucion);
            return;
        }
        // Identificador en minúsculas
        String identificadorMinusculas = identificador.toLowerCase(Locale.getDefault());

        //Verificar si existe una clave almacenada para el identificador
        String clave = "qpClave" + Util.qpObtenHASH(identificadorMinusculas);
        // Key read under "qpClave" plus the hash of the lower-cased identifier.
        gblpClavePublica = sdkConfiguracion.getString(clave,"");

        qpHandler.post(new Runnable() {

            @Override
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(112, "Realizando devolución");
            }
        });

        if(gblpClavePublica.equals("")){
            //Si no hay clave, se solicita ésta, y se almacenan los datos necesarios para ejecutar la devolución
            TipoOperacion = qpOrigen.qpOrigen_qpRealizaDevolucion.Id;

            qplclController.gblInterpIdentificador = identificadorMinusculas;
            qplclController.gblInterpContrasena = password;
            // These go to this instance's gblInterp fields, while the credentials go to
            // qplclController; case 19 reads them to rerun the refund.
            gblInterpNumeroTransaccion = numTransaccion;
            gblInterpMonto = montotrx;
            gblInterpCodigoAprobacion = codAprobacion;
            gblInterpFechaTransaccion = fecha;
            gblInterpHoraTransaccion = hora;
            gblInterpReferencia = referencia;

            //Se llama al método para la obtención de la clave pública
            qpObtenClave(identificadorMinusculas, password);
            return;
        }

        //Validar identificador
        if (!Util.fnValidarIdentificador(identificadorMinusculas))
        {
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpRealizaDevolucion);

        }
        //Validar contraseña
        else if (!Util.fnValidarContrasena(password))
        {
            // else-if order: password, number, approval code, date, time, reference, amount; the
            // first failure is posted and nothing is sent.
            fnLanzarError("No ha proporcionado contraseña, el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpRealizaDevolucion);

        }


        else if (numTransaccion == null)
        {
            fnLanzarError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4001, qpOrigen.qpOrigen_qpRealizaDevolucion);


        }
        else if (numTransaccion.equals(""))
        {
            fnLanzarError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4002, qpOrigen.qpOrigen_qpRealizaDevolucion);

        }

        else if (codAprobacion == null)
        {
            fnLanzarError("No se ha proporcionado el código de aprobación o es inválido", 4009, qpOrigen.qpOrigen_qpRealizaDevolucion);
        }
        else if (codAprobacion.equals(""))
        {
            fnLanzarError("No se ha proporcionado el código de aprobación o es inválido", 4009, qpOrigen.qpOrigen_qpRealizaDevolucion);
        }

        else if (fecha == null)
        {
            fnLanzarError("No se ha proporcionado la fecha de la transacción o es inválida", 4007, qpOrigen.qpOrigen_qpRealizaDevolucion);
        }
        else if (fecha.length() > 30)
        {
            fnLanzarError("No se ha proporcionado la fecha de la transacción o es inválida", 4007, qpOrigen.qpOrigen_qpRealizaDevolucion);
        }

        else if (hora == null)
        {
            fnLanzarError("No se ha proporcionado la hora de transacción o es inválida", 4008, qpOrigen.qpOrigen_qpRealizaDevolucion);
        }
        else if (hora.length() > 30)
        {
            fnLanzarError("No se ha proporcionado la hora de transacción o es inválida", 4008, qpOrigen.qpOrigen_qpRealizaDevolucion);
        }
        else if (referencia == null)
        {

            fnLanzarError("No ha proporcionado referencia, el valor es inválido o excede el tamaño permitido", 2004, qpOrigen.qpOrigen_qpRealizaDevolucion);

        }
        else if (!Pattern.matches("[a-zA-Z0-9 ]{1,30}", referencia))
        {
            // Reference must be 1 to 30 letters, digits or spaces: "Pedido 42" passes, while
            // "Pedido-42" and "" fail.
            fnLanzarError("No ha proporcionado referencia, el valor es inválido o excede el tamaño permitido", 2004, qpOrigen.qpOrigen_qpRealizaDevolucion);

        }

        else if (montotrx <= 0)
        {
            // Amount must be positive: 0.0 and negative values give 2003.
            fnLanzarError("No ha proporcionado monto o el valor es inválido", 2003, qpOrigen.qpOrigen_qpRealizaDevolucion);

        }
        else
        {

            JSONObject jObject = new JSONObject();
            String tempMonto = "";

            try
            {
                //Convertir a HASH identificador y password
                gblpIdentificadorHash = Util.qpObtenHASH(identificadorMinusculas);
                gblpContrasena = Util.qpObtenHASH(password);

                //Convertir el monto a string con dos decimales
                tempMonto = String.format(Locale.getDefault(), "%.2f", montotrx)+"";

                //Sustituir comas por puntos
                tempMonto = tempMonto.replace(",", ".");


                //Agregar los datos en el JSONObject y codificar
                jObject.put("Contrasena", gblpContrasena);
                jObject.put("NumeroTransaccion", numTransaccion);
                jObject.put("CodigoAprobacion", codAprobacion);
                jObject.put("Monto", tempMonto);
                jObject.put("FechaTransaccion", fecha);
                jObject.put("HoraTransaccion", hora);
                jObject.put("Referencia", referencia);

                //Conversión a string de JSONObject
                gblpDataPlano = jObject.toString();

                //Se elimina el caracter de escape si es que existe
                gblpDataPlano = gblpDataPlano.replace("\\", "");

                //Convierte la clave pública a HASH
                String Hash = Util.qpObtenHASH(gblpClavePublica);

                String cify = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);

                if (cify == null)
                {

                    fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaDevolucion);
                    return;
                }

                if (cify.equals(""))
                {


                    fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaDevolucion);
                    return;
                }

                //Agregar los datos en el JSONObject
                JSONObject joFinal = new JSONObject();
                joFinal.put("pID", gblpIdentificadorHash);
                joFinal.put("pData", cify);
                joFinal.put("pHash", Hash);


                // Petición al servicio REST
                String url = Util.obtenerURL(pAmbientePruebas);

                // 119 is the resend code; case 119 calls fnCompletaEnvioTransaccion, which sends
                // through qpSolicitaDevolucion.
                TipoOperacion = qpOrigen.qpOrigen_qpRealizaDevolucion.Id + 100;

                qplclController.gblInterpIdentificador = identificadorMinusculas;
                qplclController.gblInterpContrasena = password;

                // The request is sent only after TipoOperacion and the parked credentials are set,
                // so the reply handling can read both.
                Util.qpSolicitaDevolucion(joFinal, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);

            } catch (JSONException js) {

                // These catches post directly, so isTransaction keeps its value.
                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaDevolucion);

                    }
                });
            } catch (NoSuchPaddingException e) {

                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpRealizaDevolucion);

                    }
                });
            } catch (NoSuchAlgorithmException e) {

                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpRealizaDevolucion);

                    }
                });
            } catch (IllegalBlockSizeException e) {

                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpRealizaDevolucion);

                    }
                });
            } catch (BadPaddingException e) {

                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpRealizaDevolucion);

                    }
                });
            } catch (InvalidKeyException e) {

                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpRealizaDevolucion);

                    }
                });
            } catch (InvalidKeySpecException e) {

                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpRealizaDevolucion);

                    }
                });
            }

        }


    }

    // Envía una nueva solicitud de devolución eCommerce, validando previamente los parámetros recibidos.
    public void qpRealizaDevolucionECommerce(final String pIdentificador, final String pContrasena, final String pNumeroTransaccion, final double pMonto, final String pCodigoAprobacion, final String pFechaTransaccion, final String pHoraTransaccion, final String pReferencia) {
        // Asigna el tipo de transacción correspondiente.
        TipoOperacion = 0;
        // Stays empty only when the identifier check fails, and in that case the outer else
        // reports 2001.
        String lIdentificador = "";

        // Verifica si el identificador proporcionado tiene un valor permitido.
        if (Util.fnValidarIdentificador(pIdentificador)) {
            // Convierte el identificador a minúsculas.
            lIdentificador = pIdentificador.toLowerCase(Locale.getDefault());

            // Crea una clave para identificar la clave pública almacenada.
            String lClave = "qpClave" + Util.qpObtenHASH(lIdentificador);
            // A missing key leads to parking and a key request; a present key leads to the
            // validation chain below.
            gblpClavePublica = sdkConfiguracion.getString(lClave, "");

            // Muestra un mensaje indicando que se realizará la devolución.
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Status 111 is posted before the key check.
                    QpayControlEventosLCL.qpMostrarEstadoTexto(111, "Realizando devolución eCommerce");
                }
            });

            // Verifica si falta la clave pública para continuar con la operación.
            if (gblpClavePublica.equals("")) {
                // Asigna el código del tipo de transacción para obtener la clave y completar la información.
                TipoOperacion = qpOrigen.qpOrigen_qpRealizaDevolucionECommerce.Id;

                // Guarda los datos recibidos en variables temporales
                qplclController.gblInterpIdentificador = lIdentificador;
                qplclController.gblInterpContrasena = pContrasena;
                this.gblInterpNumeroTransaccion = pNumeroTransaccion;
                this.gblInterpMonto = pMonto;
                this.gblInterpCodigoAprobacion = pCodigoAprobacion;
                this.gblInterpFechaTransaccion = pFechaTransaccion;
                this.gblInterpHoraTransaccion = pHoraTransaccion;
                this.gblInterpReferencia = pReferencia;

                // Obtiene la clave pública.
                qpObtenClave(lIdentificador, pContrasena);
            } else { // Si ya se cuenta con la clave pública, valida los demás parámetros.

                // lIdentificador came from toLowerCase, so it is never null here; the pattern then
                // allows 1 to 50 letters, digits and the characters . - @ _.
                if (lIdentificador == null) {
                    // Muestra un mensaje de error si no se proporciona el identificador.
                    qpHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Indica que toda la llamada causó un error
                            QpayControlEventosLCL.qpError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                        }
                    });
                } else if (!Pattern.matches("[a-zA-Z0-9\\.\\-@_]{1,50}", lIdentificador)) {
                    // Muestra un mensaje de error si el identificador no cumple con el formato requerido.
                    qpHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Indica que toda la llamada causó un error
                            QpayControlEventosLCL.qpError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                        }
                    });
                } else if (pContrasena == null) {
                    // Muestra un mensaje de error si no se proporciona la contraseña.
                    qpHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Indica que toda la llamada causó un error
                            QpayControlEventosLCL.qpError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                        }
                    });
                } else if (pContrasena.length() > 30) {
                    // Muestra un mensaje de error si la contraseña excede la longitud permitida.
                    qpHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Indica que toda la llamada causó un error
                            QpayControlEventosLCL.qpError("No ha proporcionado contraseña, el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                        }
                    });
                } else if (pNumeroTransaccion == null) {
                    // Muestra un mensaje de error si no se proporciona el número de transacción.
                    qpHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Indica que toda la llamada causó un error
                            QpayControlEventosLCL.qpError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4001, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                        }
                    });
                } else if (pNumeroTransaccion.equals("")) {
                    // Muestra un mensaje de error si el número de transacción está vacío.
                    qpHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Indica que toda la llamada causó un error
                            QpayControlEventosLCL.qpError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4002, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                        }
                    });
                } else if (pCodigoAprobacion == null) {
                    // Muestra un mensaje de error si no se proporciona el código de aprobación.
                    qpHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Indica que toda la llamada causó un error
                            QpayControlEventosLCL.qpError("No se ha proporcionado el código de aprobación o es inválido", 4009, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                        }
                    });
                } else if (pCodigoAprobacion.equals("")) {
                    // Muestra un mensaje de error si el código de aprobación está vacío.
                    qpHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Indica que toda la llamada causó un error
                            QpayControlEventosLCL.qpError("No se ha proporcionado el código de aprobación o es inválido", 4009, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                        }
                    });
                } else if (pFechaTransaccion == null) {
                    // Muestra un mensaje de error si no se proporciona la fecha de transacción.
                    qpHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Indica que toda la llamada causó un error
                            QpayControlEventosLCL.qpError("No se ha proporcionado la fecha de la transacción o es inválida", 4007, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                        }
                    });
                } else if (pFechaTransaccion.length() > 30) {
                    // Muestra un mensaje de error si la fecha de transacción excede la longitud permitida.
                    qpHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Indica que toda la llamada causó un error
                            QpayControlEventosLCL.qpError("No se ha proporcionado la fecha de la transacción o es inválida", 4007, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                        }
                    });
                } else if (pHoraTransaccion == null) {
                    // Muestra un mensaje de error si no se proporciona la hora de transacción.
                    qpHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Indica que toda la llamada causó un error
                            QpayControlEventosLCL.qpError("No se ha proporcionado la hora de transacción o es inválida", 4008, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                        }
                    });
                } else if (pHoraTransaccion.length() > 30) {
                    // Muestra un mensaje de error si la hora de transacción excede la longitud permitida.
                    qpHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Indica que toda la llamada causó un error
                            QpayControlEventosLCL.qpError("No se ha proporcionado la hora de transacción o es inválida", 4008, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                        }
                    });
                } else if (pReferencia == null) {
                    // Muestra un mensaje de error si no se proporciona la referencia.
                    qpHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Indica que toda la llamada causó un error
                            QpayControlEventosLCL.qpError("No ha proporcionado referencia, el valor es inválido o excede el tamaño permitido", 2004, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                        }
                    });
                } else if (!Pattern.matches("[a-zA-Z0-9 ]{1,30}", pReferencia)) {
                    // Muestra un mensaje de error si la referencia no cumple con el formato requerido.
                    qpHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Indica que toda la llamada causó un error
                            QpayControlEventosLCL.qpError("No ha proporcionado referencia, el valor es inválido o excede el tamaño permitido", 2004, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                        }
                    });
                } else if (pMonto <= 0) {
                    // Muestra un mensaje de error si el monto es menor o igual a cero.
                    qpHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Indica que toda la llamada causó un error
                            QpayControlEventosLCL.qpError("No ha proporcionado monto o el valor es inválido", 2003, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                        }
                    });
                } else {
                    // Crea un objeto JSON que guardará los datos necesarios para la devolución.
                    JSONObject lJSONPlano = new JSONObject();
                    try {
                        // Asigna los datos obligatorios para la devolución.
                        gblpIdentificadorHash = Util.qpObtenHASH(lIdentificador);
                        gblpContrasena = Util.qpObtenHASH(pContrasena);
                        // Same two-decimal formatting as the other refunds: 45.5 becomes "45.50".
                        String lMonto = String.format(Locale.getDefault(), "%.2f", pMonto);
                        lMonto = (lMonto + "").replace(",", ".");

                        lJSONPlano.put("Contrasena", gblpContrasena);
                        lJSONPlano.put("NumeroTransaccion", pNumeroTransaccion);
                        lJSONPlano.put("CodigoAprobacion", pCodigoAprobacion);
                        lJSONPlano.put("Monto", lMonto);
                        lJSONPlano.put("FechaTransaccion", pFechaTransaccion);
                        lJSONPlano.put("HoraTransaccion", pHoraTransaccion);
                        lJSONPlano.put("Referencia", pReferencia);

                        // Guarda la solicitud en formato de texto.
                        gblpDataPlano = lJSONPlano.toString().replace("\\", "");
                        // Crea un hash de la clave pública.
                        String lPDataEncriptado;
                        // The key hash is computed before encryption, from the same key read at
                        // the start.
                        String lHashPublico = Util.qpObtenHASH(gblpClavePublica);
                        // Encripta los datos usando la clave pública.
                        lPDataEncriptado = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);
                        // Nested checks: a null or an empty cipher text both give 3031 and nothing
                        // is sent.
                        if (lPDataEncriptado != null) {
                            if (!lPDataEncriptado.equals("")) {
                                // Crea el objeto JSON con la información final a enviar.
                                JSONObject lJSONAEnviar = new JSONObject();
                                lJSONAEnviar.put("pID", gblpIdentificadorHash);
                                lJSONAEnviar.put("pData", lPDataEncriptado);
                                lJSONAEnviar.put("pHash", lHashPublico);

                                // Obtiene la URL del servicio según el ambiente.
                                String lURLServicio = Util.obtenerURL(pAmbientePruebas);
                                // Asigna el código del tipo de transacción.
                                TipoOperacion = qpOrigen.qpOrigen_qpRealizaDevolucionECommerce.Id + 100;

                                // Guarda los datos recibidos en variables temporales
                                qplclController.gblInterpIdentificador = lIdentificador;
                                qplclController.gblInterpContrasena = pContrasena;

                                // Llama a la función para enviar la devolución al servidor.
                                Util.qpSolicitaDevolucionECommerce(lJSONAEnviar, qpHandler, QpayControlEventosLCL, gblpClavePublica, lURLServicio, qplclController);
                            } else {
                                // Muestra un mensaje de error si no se pudieron procesar los datos.
                                qpHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Indica que toda la llamada causó un error
                                        QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                                    }
                                });
                            }
                        } else {
                            // Muestra un mensaje de error si no se pudieron procesar los datos.
                            qpHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Indica que toda la llamada causó un error
                                    QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // Muestra un mensaje de error si hubo un problema con los datos JSON.
                        qpHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Indica que toda la llamada causó un error
                                QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                            }
                        });
                    } catch (NoSuchPaddingException e) {
                        // Muestra un mensaje de error si hubo un problema con el cifrado de datos.
                        qpHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Indica que toda la llamada causó un error
                                QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                            }
                        });
                    } catch (NoSuchAlgorithmException e) {
                        // Muestra un mensaje de error si hubo un problema con el algoritmo de cifrado.
                        qpHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Indica que toda la llamada causó un error
                                QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                            }
                        });
                    } catch (IllegalBlockSizeException e) {
                        // Muestra un mensaje de error si el tamaño del bloque de datos no es válido.
                        qpHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Indica que toda la llamada causó un error
                                QpayControlEventosLCL.qpError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                            }
                        });
                    } catch (BadPaddingException e) {
                        // Muestra un mensaje de error si el formato de los datos cifrados es inválido.
                        qpHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Indica que toda la llamada causó un error
                                QpayControlEventosLCL.qpError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                            }
                        });
                    } catch (InvalidKeyException e) {
                        // Muestra un mensaje de error si la clave utilizada para cifrar no es válida.
                        qpHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Indica que toda la llamada causó un error
                                QpayControlEventosLCL.qpError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                            }
                        });
                    } catch (InvalidKeySpecException e) {
                        // Muestra un mensaje de error si la especificación de la clave en el sistema no es válida.
                        qpHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Indica que toda la llamada causó un error
                                QpayControlEventosLCL.qpError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                            }
                        });
                    }
                }
            }
            // Si el identificador proporcionado no es válido, muestra un mensaje de error.
        } else {
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Indica que toda la llamada causó un error
                    QpayControlEventosLCL.qpError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                }
            });

        }
    }

    //Realiza una cancelación
    public void qpRealizaCancelacion(final String qpIdentificador,
                                     final String qpContrasenia,
                                     String qpNumeroTransaccion,
                                     double qpMonto,
                                     String qpCodigoAprobacion,
                                     String qpFechaTransaccion,
                                     String qpHoraTransaccion,
                                     String qpReferencia) {

        // TipoOperacion is not reset on entry in this method; it changes only when a key is
        // requested (17) or the request is sent (117).
        if (!Util.fnValidarIdentificador(qpIdentificador)) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado identificador, el valor es inválido o excede el tama" +
                            "ño permitido", 2001,
                            qpOrigen.qpOrigen_qpRealizaCancelacion);
                }
            });
            return;
        }

        //Informamos el estado de la operación
        qpHandler.post(new Runnable() {
            public void run() {
                String qpRazon=109 + "";
                QpayControlEventosLCL.qpMostrarEstadoTexto(Integer.parseInt(qpRazon),
                        "Realizando cancelación");
            }
        });


        // Lower-cased once and final; the key lookup, hashing and parked values all use this copy.
        final String qpIdentificadoramin= qpIdentificador.toLowerCase(Locale.getDefault());

        /*Obtenemos inicialmente la clave PúBLICA*/
        gblpClavePublica = sdkConfiguracion.getString(("qpClave" +
                Util.qpObtenHASH(qpIdentificadoramin)), "");

        // Parks the eight cancellation values; case 17 of fnContinuaOperacion passes them back to
        // this method.
        if (gblpClavePublica.equals("")) {
            TipoOperacion = qpOrigen.qpOrigen_qpRealizaCancelacion.Id;
            qplclController.gblInterpIdentificador = qpIdentificadoramin;
            qplclController.gblInterpContrasena = qpContrasenia;

            this.gblInterpNumeroTransaccion = qpNumeroTransaccion;
            this.gblInterpMonto = qpMonto;
            this.gblInterpCodigoAprobacion = qpCodigoAprobacion;
            this.gblInterpFechaTransaccion = qpFechaTransaccion;
            this.gblInterpHoraTransaccion = qpHoraTransaccion;
            this.gblInterpReferencia = qpReferencia;

            qpObtenClave(qpIdentificadoramin, qpContrasenia);

            return;
        }

        // else-if chain in the order password, number, approval code, date, time, reference,
        // amount; only the first failure is reported.
        if (qpContrasenia == null) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado" +
                            " contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpRealizaCancelacion);
                }
            });
        } else if (qpContrasenia.length() > 30) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado" +
                            " contraseña, el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpRealizaCancelacion);
                }
            });
        } else if (qpNumeroTransaccion == null) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado el" +
                            " número de transacción, el valor es inválido o excede el tamaño permitido", 4001, qpOrigen.qpOrigen_qpRealizaCancelacion);
                }
            });
        } else if (qpNumeroTransaccion.equals("")) {

            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado el" +
                            " número de transacción, el valor es inválido o excede el tamaño permitido", 4002, qpOrigen.qpOrigen_qpRealizaCancelacion);
                }
            });
        } else if (qpCodigoAprobacion == null) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado" +
                            " el código de aprobación o es inválido", 4009, qpOrigen.qpOrigen_qpRealizaCancelacion);
                }
            });
        } else if (qpCodigoAprobacion.equals("")) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado" +
                            " el código de aprobación o es inválido", 4009, qpOrigen.qpOrigen_qpRealizaCancelacion);
                }
            });
        } else if (qpFechaTransaccion == null) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado la" +
                            " fecha de la transacción o es inválida", 4007, qpOrigen.qpOrigen_qpRealizaCancelacion);
                }
            });
        } else if (qpFechaTransaccion.length() > 30) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado la" +
                            " fecha de la transacción o es inválida", 4007, qpOrigen.qpOrigen_qpRealizaCancelacion);
                }
            });
        } else if (qpHoraTransaccion == null) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado" +
                            " la hora de transacción o es inválida", 4008, qpOrigen.qpOrigen_qpRealizaCancelacion);
                }
            });
        } else if (qpHoraTransaccion.length() > 30) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado" +
                            " la hora de transacción o es inválida", 4008, qpOrigen.qpOrigen_qpRealizaCancelacion);
                }
            });
        } else if (qpReferencia == null) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado" +
                            " referencia, el valor es inválido o excede el tamaño permitido", 2004, qpOrigen.qpOrigen_qpRealizaCancelacion);
                }
            });
        } else {
            // Reference rule: 1 to 30 letters, digits or spaces.
            if (!Pattern.matches("[a-zA-Z0-9 ]{1,30}", qpReferencia)) {
                qpHandler.post(new Runnable() {
                    public void run() {
                        QpayControlEventosLCL.qpError("No ha proporcionado" +
                                " referencia, el valor es inválido o excede el tamaño permitido", 2004, qpOrigen.qpOrigen_qpRealizaCancelacion);
                    }
                });
            } else if (qpMonto <= 0) {
                // A zero or negative amount gives 2003.
                qpHandler.post(new Runnable() {
                    public void run() {
                        QpayControlEventosLCL.qpError("No ha proporcionado" +
                                " monto o el valor es inválido",2003,qpOrigen.qpOrigen_qpRealizaCancelacion);
                    }
                });
            } else {
                final JSONObject qpJSONObjectoQP = new JSONObject();
                try {
                    gblpIdentificadorHash = Util.qpObtenHASH(qpIdentificadoramin);
                    gblpContrasena = Util.qpObtenHASH(qpContrasenia);


                    // Formatted like the refunds, so 250 becomes "250.00".
                    String qpMontoTexto = String.format(Locale.getDefault(),
                            "%.2f", qpMonto) + "";

                    qpMontoTexto = qpMontoTexto.replace(",", ".");

                    qpJSONObjectoQP.put("Contrasena", gblpContrasena);
                    qpJSONObjectoQP.put("NumeroTransaccion",
                            qpNumeroTransaccion);
                    qpJSONObjectoQP.put("CodigoAprobacion",
                            qpCodigoAprobacion);
                    qpJSONObjectoQP.put("Monto", qpMontoTexto);
                    qpJSONObjectoQP.put("FechaTransaccion",
                            qpFechaTransaccion);
                    qpJSONObjectoQP.put("HoraTransaccion",
                            qpHoraTransaccion);
                    qpJSONObjectoQP.put("Referencia",
                            qpReferencia);

                    // Backslashes are stripped from the body text before it is stored and
                    // encrypted.
                    gblpDataPlano = qpJSONObjectoQP.toString().replace("\\", "");

                    final String qpHash = Util.qpObtenHASH(gblpClavePublica);

                    final String qpData = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);
                    if (qpData!=null) {
                        if (!qpData.equals("")) {
                            JSONObject qpJSONData = new JSONObject();

                            qpJSONData.put("pID", gblpIdentificadorHash);
                            qpJSONData.put("pData", qpData);
                            qpJSONData.put("pHash", qpHash);

                            final String qpURL = Util.obtenerURL(pAmbientePruebas);

                            // 117 is the resend code that routes to qpSolicitaCancelacion.
                            TipoOperacion = qpOrigen.qpOrigen_qpRealizaCancelacion.Id + 100;

                            qplclController.gblInterpIdentificador = qpIdentificadoramin;
                            qplclController.gblInterpContrasena = qpContrasenia;

                            Util.qpSolicitaCancelacion(qpJSONData,
                                    qpHandler, QpayControlEventosLCL,
                                    gblpClavePublica, qpURL, qplclController);
                        } else {
                            qpHandler.post(new Runnable() {
                                public void run() {
                                    // 3031 is built as a string and parsed back, the same code the
                                    // other paths post directly.
                                    String qpRazon=3031+"";
                                    QpayControlEventosLCL.qpError("Error al procesar " +
                                            "los datos", Integer.parseInt(qpRazon),
                                            qpOrigen.qpOrigen_qpRealizaCancelacion);
                                }
                            });
                        }
                    } else {
                        qpHandler.post(new Runnable() {
                            public void run() {
                                String qpRazon=3031+"";
                                QpayControlEventosLCL.qpError("Error al procesar " +
                                        "los datos", Integer.parseInt(qpRazon),
                                        qpOrigen.qpOrigen_qpRealizaCancelacion);
                            }
                        });
                    }
                } catch (JSONException qpEx) {
                    qpHandler.post(new Runnable() {
                        public void run() {
                            String qpRazon=3031+"";
                            QpayControlEventosLCL.qpError("Error al procesar " +
                                    "los datos", Integer.parseInt(qpRazon),
                                    qpOrigen.qpOrigen_qpRealizaCancelacion);
                        }
                    });
                } catch (NoSuchPaddingException qpEx ) {
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlEventosLCL.qpError("No se pudo realizar" +
                                    " el cifrado de datos", 3032, qpOrigen.qpOrigen_qpRealizaCancelacion);
                        }
                    });
                } catch (NoSuchAlgorithmException qpEx) {
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlEventosLCL.qpError("No se pudo realizar" +
                                    " el cifrado de datos", 3033, qpOrigen.qpOrigen_qpRealizaCancelacion);
                        }
                    });
                } catch (IllegalBlockSizeException qpEx) {
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlEventosLCL.qpError("Tamaño de bloque " +
                                    "inválido", 3034, qpOrigen.qpOrigen_qpRealizaCancelacion);
                        }
                    });
                } catch (BadPaddingException qpEx) {
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlEventosLCL.qpError("Formato de datos para " +
                                    "el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpRealizaCancelacion);
                        }
                    });
                } catch (InvalidKeyException qpEx) {
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlEventosLCL.qpError("Clave inválida para" +
                                    " el cifrado", 3036, qpOrigen.qpOrigen_qpRealizaCancelacion);
                        }
                    });
                } catch (InvalidKeySpecException qpEx) {
                    qpHandler.post(new Runnable() {
                        public void run() {
                            QpayControlEventosLCL.qpError("Definición de la clave" +
                                    " es inválida", 3037, qpOrigen.qpOrigen_qpRealizaCancelacion);
                        }
                    });
                }
            }
        }
    }

    // Reverses the last card sale from gblMapResultado rather than from arguments; only a result
    // whose CodigoTransaccion is "10000" is reversed, and any other result is handed back through
    // qpRegresaTransaccion.
    protected void qpRealizaReversa(String pIdentificador, String pContrasena) {
        String strCodigoTransaccion = "";
        //validar que la transaccion sea 10000
        strCodigoTransaccion = (gblMapResultado.get("CodigoTransaccion") == null ? "" : gblMapResultado.get("CodigoTransaccion"));
        if (!strCodigoTransaccion.equals("10000")) {
            qpHandler.post(new Runnable() {

                public final void run() {
                    QpayControlEventosLCL.qpRegresaTransaccion(gblMapResultado);
                }
            });
            return;
        }
        // containsKey only proves each key is present; the null and length checks further down
        // test the values. Referencia is not required here but is validated below.
        if (!gblMapResultado.containsKey("NumeroTransaccion")) {
            fnLanzarError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4001, qpOrigen.qpOrigen_qpRealizaReversa);
            return;
        }
        if (!this.gblMapResultado.containsKey("CodigoAprobacion")) {
            fnLanzarError("No ha proporcionado el código de aprobación de la transacción, el valor es inválido o excede el tamaño permitido", 4001, qpOrigen.qpOrigen_qpRealizaReversa);
            return;
        }
        if (!this.gblMapResultado.containsKey("FechaTransaccion")) {
            fnLanzarError("No ha proporcionado la fecha de la transacción, el valor es inválido o excede el tamaño permitido", 4001, qpOrigen.qpOrigen_qpRealizaReversa);
            return;
        }
        if (!this.gblMapResultado.containsKey("HoraTransaccion")) {
            fnLanzarError("No ha proporcionado la hora de la transacción, el valor es inválido o excede el tamaño permitido", 4001, qpOrigen.qpOrigen_qpRealizaReversa);
            return;
        }
        if (!this.gblMapResultado.containsKey("Monto")) {
            fnLanzarError("No ha proporcionado el monto de la transacción, el valor es inválido o excede el tamaño permitido", 4001, qpOrigen.qpOrigen_qpRealizaReversa);
            return;
        }
        String strNumeroTransaccion = "";
        String strCodigoAprobacion = "";
        String strFechaTransaccion = "";
        String strHoraTransaccion = "";
        String strMonto = "";
        String strReferencia = "";
        strNumeroTransaccion = this.gblMapResultado.get("NumeroTransaccion");
        strCodigoAprobacion = this.gblMapResultado.get("CodigoAprobacion");
        strFechaTransaccion = this.gblMapResultado.get("FechaTransaccion");
        strHoraTransaccion = this.gblMapResultado.get("HoraTransaccion");
        strMonto = this.gblMapResultado.get("Monto");
        strReferencia = this.gblMapResultado.get("Referencia");
        // This empty-number check reports origin qpRealizaTransaccion, while the later checks
        // report qpRealizaReversa.
        if (strNumeroTransaccion.equals("")) {
            fnLanzarError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4002, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        } else if (!Util.fnValidarIdentificador(pIdentificador)) {
            qpHandler.post(new Runnable() {

                public final void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001,
                            qpOrigen.qpOrigen_qpRealizaReversa);
                }
            });
            return;

        }
        // Status 121 is posted once the map and identifier checks pass.
        qpHandler.post(new Runnable() {

            public final void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(121, "Realizando reversa");
            }
        });
        // Lower-cased after validation, so the key name and hash match those of the other
        // operations for the same account.
        pIdentificador = pIdentificador.toLowerCase(Locale.getDefault());
        String strClavePublica = "qpClave" + Util.qpObtenHASH(pIdentificador);
        this.gblpClavePublica = this.sdkConfiguracion.getString(strClavePublica, "");
        // With no stored key, the reversal data is saved in the gblInterp fields and TipoOperacion
        // 18 (the reversal's origin) marks the pending step. The key is then requested and this
        // call ends without sending anything.
        if (this.gblpClavePublica.equals("")) {
            this.TipoOperacion = qpOrigen.qpOrigen_qpRealizaReversa.Id;
            this.qplclController.gblInterpIdentificador = pIdentificador;
            this.qplclController.gblInterpContrasena = pContrasena;
            this.gblInterpNumeroTransaccion = strNumeroTransaccion;
            this.gblInterpCodigoAprobacion = strCodigoAprobacion;
            this.gblInterpFechaTransaccion = strFechaTransaccion;
            this.gblInterpHoraTransaccion = strHoraTransaccion;
            this.gblInterpReferencia = strReferencia;
            qpObtenClave(pIdentificador, pContrasena);
            return;
        }
        // Same validation order as qpRealizaCancelacion; each failure posts directly and returns.
        if (pContrasena == null) {
            qpHandler.post(new Runnable() {

                public final void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002,
                            qpOrigen.qpOrigen_qpRealizaReversa);
                }
            });
            return;
        } else if (pContrasena.length() > 30) {
            qpHandler.post(new Runnable() {

                public final void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado contraseña, el valor es inválido o excede el tamaño permitido", 2002,
                            qpOrigen.qpOrigen_qpRealizaReversa);
                }
            });
            return;

        } else if (strNumeroTransaccion == null) {
            qpHandler.post(new Runnable() {

                public final void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4001,
                            qpOrigen.qpOrigen_qpRealizaReversa);
                }
            });
            return;
        } else if (strNumeroTransaccion.equals("")) {
            qpHandler.post(new Runnable() {

                public final void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4002,
                            qpOrigen.qpOrigen_qpRealizaReversa);
                }
            });
            return;


        } else if (strCodigoAprobacion == null) {
            qpHandler.post(new Runnable() {

                public final void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado el código de aprobación o es inválido", 4009,
                            qpOrigen.qpOrigen_qpRealizaReversa);
                }
            });
            return;
        } else if (strCodigoAprobacion.equals("")) {
            qpHandler.post(new Runnable() {

                public final void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado el código de aprobación o es inválido", 4009,
                            qpOrigen.qpOrigen_qpRealizaReversa);
                }
            });
            return;
        } else if (strFechaTransaccion == null) {
            qpHandler.post(new Runnable() {

                public final void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado la fecha de la transacción o es inválida", 4007,
                            qpOrigen.qpOrigen_qpRealizaReversa);
                }
            });
            return;
        } else if (strFechaTransaccion.length() > 30) {
            qpHandler.post(new Runnable() {

                public final void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado la fecha de la transacción o es inválida", 4007,
                            qpOrigen.qpOrigen_qpRealizaReversa);
                }
            });
            return;
        } else if (strHoraTransaccion == null) {
            qpHandler.post(new Runnable() {

                public final void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado la hora de transacción o es inválida", 4008,
                            qpOrigen.qpOrigen_qpRealizaReversa);
                }
            });
            return;
        } else if (strHoraTransaccion.length() > 30) {
            qpHandler.post(new Runnable() {

                public final void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado la hora de transacción o es inválida", 4008,
                            qpOrigen.qpOrigen_qpRealizaReversa);
                }
            });
            return;
        } else if (strReferencia == null) {
            qpHandler.post(new Runnable() {

                public final void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado referencia, el valor es inválido o excede el tamaño permitido", 2004,
                            qpOrigen.qpOrigen_qpRealizaReversa);
                }
            });
            return;

        } else if (!Pattern.matches("[a-zA-Z0-9 ]{1,30}", strReferencia)) {
            qpHandler.post(new Runnable() {

                public final void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado referencia, el valor es inválido o excede el tamaño permitido", 2004,
                            qpOrigen.qpOrigen_qpRealizaReversa);
                }
            });
            return;
        } else {
            String strEgresoJSON = "";
            String strDataCifrada = "";
            JSONObject objJSON;
            String strPetici = "";
            objJSON = new JSONObject();
            try {
                this.gblpIdentificadorHash = Util.qpObtenHASH(pIdentificador);
                this.gblpContrasena = Util.qpObtenHASH(pContrasena);
                objJSON.put("Contrasena", this.gblpContrasena);
                objJSON.put("NumeroTransaccion", strNumeroTransaccion);
                objJSON.put("CodigoAprobacion", strCodigoAprobacion);
                // Monto is sent as stored in the result map, without the two-decimal formatting
                // used by the other refunds.
                objJSON.put("Monto", strMonto);
                objJSON.put("FechaTransaccion", strFechaTransaccion);
                objJSON.put("HoraTransaccion", strHoraTransaccion);
                objJSON.put("Referencia", strReferencia);
                strEgresoJSON = objJSON.toString();
                strEgresoJSON = strEgresoJSON.replace("\\", "");
                this.gblpDataPlano = strEgresoJSON;
                String strHash = Util.qpObtenHASH(this.gblpClavePublica);
                strDataCifrada = Util.qpRSAEncryptBlocks(this.gblpClavePublica, strEgresoJSON);
                if (strDataCifrada != null) {
                    if (!strDataCifrada.equals("")) {
                        objJSON = new JSONObject();
                        objJSON.put("pID", this.gblpIdentificadorHash);
                        objJSON.put("pData", strDataCifrada);
                        objJSON.put("pHash", strHash);
                        strPetici = Util.obtenerURL(this.pAmbientePruebas);
                        // TipoOperacion 118 and the credentials are set on the controller before
                        // the request starts, so the asynchronous reply handling can read them.
                        this.TipoOperacion = qpOrigen.qpOrigen_qpRealizaReversa.Id + 100;
                        this.qplclController.gblInterpIdentificador = pIdentificador;
                        this.qplclController.gblInterpContrasena = pContrasena;
                        // Case 118 of fnContinuaOperacion resends through this same sender.
                        Util.qpProcesaReversa(objJSON, qpHandler, QpayControlEventosLCL, this.gblpClavePublica, strPetici, qplclController);
                    } else {
                        // An empty or null cipher text posts 3031 and stops.
                        qpHandler.post(new Runnable() {

                            public final void run() {
                                QpayControlEventosLCL.qpError("Error al procesar los datos", 3031,
                                        qpOrigen.qpOrigen_qpRealizaReversa);
                            }
                        });
                        return;
                    }
                } else {
                    qpHandler.post(new Runnable() {

                        public final void run() {
                            QpayControlEventosLCL.qpError("Error al procesar los datos", 3031,
                                    qpOrigen.qpOrigen_qpRealizaReversa);
                        }
                    });
                    return;
                }
            } catch (JSONException jsonExcepcion) {
                qpHandler.post(new Runnable() {

                    public final void run() {
                        QpayControlEventosLCL.qpError("Error al procesar los datos", 3031,
                                qpOrigen.qpOrigen_qpRealizaReversa);
                    }
                });
                return;
            } catch (NoSuchPaddingException nspExcepcion) {
                qpHandler.post(new Runnable() {

                    public final void run() {
                        QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3032,
                                qpOrigen.qpOrigen_qpRealizaReversa);
                    }
                });
                return;
            } catch (NoSuchAlgorithmException nsaExcepcion) {
                qpHandler.post(new Runnable() {

                    public final void run() {
                        QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3033,
                                qpOrigen.qpOrigen_qpRealizaReversa);
                    }
                });
                return;
            } catch (IllegalBlockSizeException ibsExcepcion) {
                qpHandler.post(new Runnable() {

                    public final void run() {
                        QpayControlEventosLCL.qpError("Tamaño de bloque inválido", 3034,
                                qpOrigen.qpOrigen_qpRealizaReversa);
                    }
                });
                return;
            } catch (BadPaddingException bpExcepcion) {
                qpHandler.post(new Runnable() {

                    public final void run() {
                        QpayControlEventosLCL.qpError("Formato de datos para el cifrado es inválido", 3035,
                                qpOrigen.qpOrigen_qpRealizaReversa);
                    }
                });
                return;
            } catch (InvalidKeyException ikExcepcion) {
                qpHandler.post(new Runnable() {

                    public final void run() {
                        QpayControlEventosLCL.qpError("Clave inválida para el cifrado", 3036,
                                qpOrigen.qpOrigen_qpRealizaReversa);
                    }
                });
                return;
            } catch (InvalidKeySpecException ikExcepcion) {
                qpHandler.post(new Runnable() {

                    public final void run() {
                        QpayControlEventosLCL.qpError("Definición de la clave es inválida", 3037,
                                qpOrigen.qpOrigen_qpRealizaReversa);
                    }
                });
                return;
            }
        }
    }

    // eCommerce cancellation: same checks and body as qpRealizaCancelacion, with origin 23 and
    // resend code 123, each failure posted and returned one at a time.
    public void qpRealizaCancelacionECommerce(String pIdentificador, final String pContrasena, final String pNumeroTransaccion, final double pMonto, final String pCodigoAprobacion, final String pFechaTransaccion, final String pHoraTransaccion, final String pReferencia) {
        TipoOperacion = 0;

        if (!Util.fnValidarIdentificador(pIdentificador)) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        // Status 110 is posted after the identifier check and before the key check.
        qpHandler.post(new Runnable() {
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(110, "Realizando cancelación eCommerce");
            }
        });

        // Final lower-cased copy, used for the key lookup, the hash and the parked identifier.
        final String Identificador = pIdentificador.toLowerCase(Locale.getDefault());

        String ClaveId = "qpClave" + Util.qpObtenHASH(Identificador);
        gblpClavePublica = sdkConfiguracion.getString(ClaveId, "");

        // No public key stored yet: keep the request data and fetch the key first
        if (gblpClavePublica.equals("")) {
            TipoOperacion = qpOrigen.qpOrigen_qpRealizaCancelacionECommerce.Id;

            qplclController.gblInterpIdentificador = Identificador;
            qplclController.gblInterpContrasena = pContrasena;
            gblInterpNumeroTransaccion = pNumeroTransaccion;
            gblInterpMonto = pMonto;
            gblInterpCodigoAprobacion = pCodigoAprobacion;
            gblInterpFechaTransaccion = pFechaTransaccion;
            gblInterpHoraTransaccion = pHoraTransaccion;
            gblInterpReferencia = pReferencia;

            qpObtenClave(Identificador, pContrasena);
            return;
        }

        // Validation order matches the card cancellation, from the password through the amount.
        if (pContrasena == null) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        if (pContrasena.length() > 30) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado contraseña, el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        if (pNumeroTransaccion == null) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4001, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        if (pNumeroTransaccion.equals("")) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4002, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        if (pCodigoAprobacion == null) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado el código de aprobación o es inválido", 4009, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        if (pCodigoAprobacion.equals("")) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado el código de aprobación o es inválido", 4009, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        if (pFechaTransaccion == null) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado la fecha de la transacción o es inválida", 4007, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        if (pFechaTransaccion.length() > 30) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado la fecha de la transacción o es inválida", 4007, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        if (pHoraTransaccion == null) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado la hora de transacción o es inválida", 4008, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        if (pHoraTransaccion.length() > 30) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado la hora de transacción o es inválida", 4008, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        if (pReferencia == null) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado referencia, el valor es inválido o excede el tamaño permitido", 2004, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        if (!Pattern.matches("[a-zA-Z0-9 ]{1,30}", pReferencia)) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado referencia, el valor es inválido o excede el tamaño permitido", 2004, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        // Compared with 0.0, the same positive-amount rule as the card cancellation.
        if (pMonto <= 0.0) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado monto o el valor es inválido", 2003, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        String Movimiento = "";
        JSONObject DatosPlano = new JSONObject();

        try {
            gblpIdentificadorHash = Util.qpObtenHASH(Identificador);
            gblpContrasena = Util.qpObtenHASH(pContrasena);

            // Two decimals with a dot, so 99.9 becomes "99.90".
            Movimiento = "" + String.format(Locale.getDefault(), "%.2f", pMonto);
            Movimiento = Movimiento.replace(",", ".");

            DatosPlano.put("Contrasena", gblpContrasena);
            DatosPlano.put("NumeroTransaccion", pNumeroTransaccion);
            DatosPlano.put("CodigoAprobacion", pCodigoAprobacion);
            DatosPlano.put("Monto", Movimiento);
            DatosPlano.put("FechaTransaccion", pFechaTransaccion);
            DatosPlano.put("HoraTransaccion", pHoraTransaccion);
            DatosPlano.put("Referencia", pReferencia);

            gblpDataPlano = DatosPlano.toString();

            gblpDataPlano = gblpDataPlano.replace("\\", "");

            String Signature = Util.qpObtenHASH(gblpClavePublica);

            String pData = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);

            // !(pData != null) is the same test as pData == null.
            if (!(pData != null)) {
                qpHandler.post(new Runnable() {
                    public void run() {
                        QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                    }
                });
                return;
            }

            if (pData.equals("")) {
                qpHandler.post(new Runnable() {
                    public void run() {
                        QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                    }
                });
                return;
            }

            JSONObject Peticion = new JSONObject();
            Peticion.put("pID", gblpIdentificadorHash);
            Peticion.put("pData", pData);
            Peticion.put("pHash", Signature);

            String URL = Util.obtenerURL(QpayControlador.pAmbientePruebas);

            // 123 is the resend code routed to qpSolicitaCancelacionECommerce.
            TipoOperacion = qpOrigen.qpOrigen_qpRealizaCancelacionECommerce.Id + 100;

            qplclController.gblInterpIdentificador = Identificador;
            qplclController.gblInterpContrasena = pContrasena;

            Util.qpSolicitaCancelacionECommerce(Peticion, qpHandler, QpayControlEventosLCL, gblpClavePublica, URL, qplclController);
        } catch (JSONException e) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
        } catch (NoSuchPaddingException e) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
        } catch (NoSuchAlgorithmException e) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
        } catch (IllegalBlockSizeException e) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
        } catch (BadPaddingException e) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
        } catch (InvalidKeyException e) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
        } catch (InvalidKeySpecException e) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
        }
    }

    // Service catalogue: identifier and password must both pass Util's checks before the status
    // text, the key lookup and the request, whose body holds only the hashed password.
    public void qpObtenCatalgoServicios(String pIdentificador, final String pContrasena) {
        TipoOperacion = 0;

        if (!Util.fnValidarIdentificador(pIdentificador)) {
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
            return;
        }

        if (!Util.fnValidarContrasena(pContrasena)) {
            fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
            return;
        }

        qpHandler.post(new Runnable() {
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(120, "Ejecutando la solicitud del catálogo de servicios");
            }
        });

        final String Identificador = pIdentificador.toLowerCase(Locale.getDefault());

        String ClaveId = "qpClave" + Util.qpObtenHASH(Identificador);

        // The logged key name contains only the identifier hash.
        Commond.fnImprimeLog(null, "ClaveId:" + ClaveId);
        gblpClavePublica = sdkConfiguracion.getString(ClaveId, "");

        if (gblpClavePublica.equals("")) {
            // 203 is the fnContinuaOperacion case that reruns this request.
            TipoOperacion = qpOrigen.qpOrigen_qpObtenCatalgoServicios.Id;

            qplclController.gblInterpIdentificador = Identificador;
            qplclController.gblInterpContrasena = pContrasena;

            qpObtenClave(Identificador, pContrasena);
            return;
        }

        gblpIdentificadorHash = Util.qpObtenHASH(Identificador);
        gblpContrasena = Util.qpObtenHASH(pContrasena);

        JSONObject DatosPlano = new JSONObject();

        try {
            String lclIdentificador = Identificador.toLowerCase(Locale.getDefault());

            gblpIdentificadorHash = Util.qpObtenHASH(lclIdentificador);
            gblpContrasena = Util.qpObtenHASH(pContrasena);

            DatosPlano.put("Contrasena", gblpContrasena);

            gblpDataPlano = DatosPlano.toString();

            gblpDataPlano = gblpDataPlano.replace("\\", "");

            String Signature = Util.qpObtenHASH(gblpClavePublica);

            String pData = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);

            if (!(pData != null)) {
                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
                return;
            }

            if (pData.equals("")) {
                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
                return;
            }

            JSONObject Peticion = new JSONObject();
            Peticion.put("pID", gblpIdentificadorHash);
            Peticion.put("pData", pData);
            Peticion.put("pHash", Signature);

            String URL = Util.obtenerURL(QpayControlador.pAmbientePruebas);

            // 303 is the resend code for qpCatalogoServicios.
            TipoOperacion = qpOrigen.qpOrigen_qpObtenCatalgoServicios.Id + 100;

            qplclController.gblInterpIdentificador = lclIdentificador;
            qplclController.gblInterpContrasena = pContrasena;

            Util.qpCatalogoServicios(Peticion, qpHandler, QpayControlEventosLCL, gblpClavePublica, URL, qplclController);
        } catch (JSONException e) {
            fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
        } catch (NoSuchPaddingException e) {
            fnLanzarError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
        } catch (NoSuchAlgorithmException e) {
            fnLanzarError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
        } catch (IllegalBlockSizeException e) {
            fnLanzarError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
        } catch (BadPaddingException e) {
            fnLanzarError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
        } catch (InvalidKeyException e) {
            fnLanzarError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
        } catch (InvalidKeySpecException e) {
            fnLanzarError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
        }
    }

    // Lists readers: BLE starts a name-filtered scan whose results arrive through
    // onBTReturnScanResults, while classic Bluetooth returns the bonded devices at once.
    public void qpObtenDispositivos(String[] ListaDipositivos, int pTiempo) {
        // Audio and USB are rejected with 4001 before any status text is posted.
        if (tipoLector == qpLector.qpAudio) {
            fnLanzarError("La función está deshabilitada para dispositivos de Audio", 4001, qpOrigen.qpOrigen_qpObtenDispositivos);
            return;
        }

        if (tipoLector == qpLector.qpUSB) {
            fnLanzarError("La función está deshabilitada para dispositivos USB", 4001, qpOrigen.qpOrigen_qpObtenDispositivos);
            return;
        }

        qpHandler.post(new Runnable() {
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(108, "Obteniendo dispositivos");
            }
        });

        // Only an unset reader kind reaches this check, since audio and USB returned above.
        if ((tipoLector != qpLector.qpBluetooth) && (tipoLector != qpLector.qpBluetoothBLE)) {
            fnLanzarError("No se ha definido un tipo de lector", 4016, qpOrigen.qpOrigen_qpObtenDispositivos);
            return;
        }

        if (tipoLector == qpLector.qpBluetoothBLE) {
            // A null list scans with the 36 DEVICE_NAMES entries and int__defecto_tiempoespera; a
            // given list uses the caller's pTiempo.
            if (ListaDipositivos == null) {
                bbDeviceController.startBTScan(DEVICE_NAMES, int__defecto_tiempoespera);
            } else {
                bbDeviceController.startBTScan(ListaDipositivos, pTiempo);
            }
        } else {
            Commond.fnImprimeLog(null, "scanBTv2 Activado");

            // Bonded devices are filtered by name, keeping those containing "WP" or "CHB":
            // "WP1234" is kept, "Headset" is not.
            Set<BluetoothDevice> deviceSet = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            Object[] devices = deviceSet.toArray();

            final List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();

            for(int i = 0 ; i < devices.length ; i++){
                BluetoothDevice device = (BluetoothDevice) devices[i];
                if (device.getName().contains("WP") || device.getName().contains("CHB")){
                    list.add(device);
                }
            }

            // The list is built on the calling thread and delivered on the handler thread; it is
            // final and not changed afterwards.
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpRegresaDispositivos(list);
                }
            });
        }
    }

    // Builds and sends the chip sale once the reader hands over its TLV: the TLV in pDatos goes
    // with amount, reference, plan, serial and fallback flag, encrypted with the key loaded at
    // sale start.
    private void qpEnviarTransaccion() {
        // Reading ends here, so qpRealizaTransaccion's reading check no longer blocks while the
        // bank request runs; isTransaction still does.
        Commond.gblisReadingInformation = false;
        JSONObject pValues = new JSONObject();
        // gblpClavePublica was loaded by qpRealizaTransaccion; a null or empty value gives 3041.
        if (gblpClavePublica == null) {
            fnLanzarError("Es necesario proporcionar una clave para el cifrado", 3041, qpOrigen.qpOrigen_qpRealizaTransaccion_nivel3);
            return;
        }
        if (gblpClavePublica.equals("")) {
            fnLanzarError("Es necesario proporcionar una clave para el cifrado", 3041, qpOrigen.qpOrigen_qpRealizaTransaccion_nivel3);
            return;
        }
        try {

            // gblpContrasena already holds the password hash computed in qpRealizaTransaccion.
            pValues.put("Contrasena", gblpContrasena);
            pValues.put("Monto", gblStrMonto);
            pValues.put("Referencia", gblpReferencia);
            pValues.put("Diferimiento", gblpDiferimiento);
            pValues.put("NumeroPagos", gblpNumeroPagos);
            pValues.put("Plan", gblpPlan);
            // TipoDispositivo: audio "1"; Bluetooth, BLE and USB "2"; anything else, including an
            // unset kind, "3".
            if (tipoLector == qpLector.qpAudio) {
                pValues.put("TipoDispositivo", "1");
            } else if (tipoLector == qpLector.qpBluetooth || tipoLector == qpLector.qpBluetoothBLE) {
                pValues.put("TipoDispositivo", "2");
            } else if (tipoLector == qpLector.qpUSB) {
                pValues.put("TipoDispositivo", "2");
            } else {
                pValues.put("TipoDispositivo", "3");
            }
            pValues.put("Datos", pDatos);
            pValues.put("Serial", gblpSerial);
            pValues.put("FallBack", gblpFallBack);
            String mValues = pValues.toString();
            // gblpDataPlano keeps the plain payload so case 113 can re-encrypt and resend it; no
            // backslashes are stripped from this one.
            gblpDataPlano = mValues;
            //No se registran los datos en claro: contienen datos de la tarjeta y la contraseña
            Commond.fnImprimeLog(null, "pValues generados");
            String pIdHash = Util.qpObtenHASH(gblpClavePublica);
            mValues = Util.qpRSAEncryptBlocks(gblpClavePublica, mValues);
            if (mValues == null) {
                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaTransaccion_nivel3);
                return;
            }
            if (mValues.equals("")) {
                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaTransaccion_nivel3);
                return;
            }
            JSONObject pJsonStr = new JSONObject();
            pJsonStr.put("pID", gblpIdentificadorHash);
            pJsonStr.put("pData", mValues);
            pJsonStr.put("pHash", pIdHash);
            //Validar si se canceló
            if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA) {
                fnLanzarError("La transacción fue cancelada desde la aplicación", 3050, qpOrigen.qpOrigen_qpObtenInformacionLector);
                return;
            }
            String pURL = Util.obtenerURL(pAmbientePruebas);
            // 113 makes fnContinuaOperacion complete with mode 3, matching the true passed to
            // qpEnviaDatos here.
            TipoOperacion = 113;
            fnMostrarActualizacionTexto(116, "Contactando al banco");
            fnActualizaEstadoTransaccion(Commond.estado_lector.PROCESANDOBANCO);
            Util.qpEnviaDatos(pJsonStr, qpHandler, QpayControlEventosLCL, gblpClavePublica, pURL, qplclController, true);
        } catch (JSONException ex) {
            ///Error al procesar los datos
            fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaTransaccion_nivel3);
        } catch (NoSuchPaddingException ex) {
            //No se pudo realizar el cifrado
            fnLanzarError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpRealizaTransaccion_nivel3);
        } catch (NoSuchAlgorithmException ex) {
            //No se pudo realizar el cifrado
            fnLanzarError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpRealizaTransaccion_nivel3);
        } catch (IllegalBlockSizeException ex) {
            //Tamaño de bloque inválido
            fnLanzarError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpRealizaTransaccion_nivel3);
        } catch (BadPaddingException ex) {
            //Formato de datos para el cifrado es inválido
            fnLanzarError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpRealizaTransaccion_nivel3);
        } catch (InvalidKeyException ex) {
            //Clave inválida para el cifrado
            fnLanzarError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpRealizaTransaccion_nivel3);
        } catch (InvalidKeySpecException ex) {
            //Definición de la clave es inválida
            fnLanzarError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpRealizaTransaccion_nivel3);
        }
    }

    // Requests the public key for an identifier through Util.fnObtenerClave after checking the
    // identifier against its own pattern; any error Util records is read back and posted with
    // origin qpOperacionSecuridad.
    private void qpObtenClave(String pIdentificador, String pPwd) {
        // Status 102 is posted first, even when the identifier is then rejected.
        qpHandler.post(new Runnable() {
            @Override
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(102, "Validación de seguridad en canal de comunicación");
            }
        });
        try {
            String pURL = Util.obtenerURL(pAmbientePruebas);
            // A null identifier gives 2001 and no request.
            if (pIdentificador == null) {
                //Mostrar error "No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido"
                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpOperacionSecuridad);
                    }
                });
            } else {
                String ptrn = "[a-zA-Z0-9\\.\\-@_]{1,50}"; //Se deben permitir numeros, letras y los caracteres (.), (-), (@), (_)
                // Example: "caja.01@tienda" passes, "caja 01" fails on the space, and 51
                // characters fail on length.
                if (!Pattern.matches(ptrn, pIdentificador)) {
                    //No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido
                    qpHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            QpayControlEventosLCL.qpError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpOperacionSecuridad);
                        }
                    });
                } else {
                    // fnCompletaEnvioTransaccion sends this value as pID without recomputing it.
                    gblpIdentificadorHash = Util.qpObtenHASH(pIdentificador);
                    Util.fnDefinirEstado(true);
                    Util.fnObtenerClave(pIdentificador, pPwd, qpHandler, QpayControlEventosLCL, pURL, qpGblContexto, qplclController);
                    // Util.errOcurrio is read right after fnObtenerClave returns; only an error
                    // recorded by then is posted here.
                    if (Util.errOcurrio) {
                        //Hubo un error al obtener la clave
                        final String strText = Util.fnObtenErrTexto();
                        final int intCodigo = Util.fnObtenErrCodigo();
                        qpHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                QpayControlEventosLCL.qpError(strText, intCodigo, qpOrigen.qpOrigen_qpOperacionSecuridad);
                            }
                        });


                    }
                }
            }
        } catch (JSONException ex) {
            // error de serialización
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpOperacionSecuridad);
                }
            });
        } catch (NoSuchProviderException ex) {
            // proveedor no encontrado
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpError("No se encontró la definición para el manejador", 3038, qpOrigen.qpOrigen_qpOperacionSecuridad);
                }
            });
        } catch (NoSuchAlgorithmException ex) {
            // algoritmo para cifrar datos no encontrado
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpOperacionSecuridad);
                }
            });
        } catch (InvalidAlgorithmParameterException ex) {
            // error de entradas para el cifrado
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpError("Error de entrada de datos al cifrado", 3040, qpOrigen.qpOrigen_qpOperacionSecuridad);
                }
            });
        } catch (IOException ex) {
            // error de entrada salida
            ex.printStackTrace();
            // I/O failures print the stack trace and post 3039.
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpError("Error de entrada/salida", 3039, qpOrigen.qpOrigen_qpOperacionSecuridad);
                }
            });
        }
    }

    // Starts the EMV session once a server date and time is available: USB builds its own terminal
    // time from the phone clock, Bluetooth passes the server value, and audio starts nothing.
    protected void fnRegresaFechaHora(final String pFechaHora, String pError) {
        Commond.gblisReadingInformation = false;
        // A null or empty time posts 3035, with pError's text when it is non-empty and a fixed
        // message otherwise.
        if (pFechaHora == null || pFechaHora.equals("")) {
            //No se pudo obtener la fecha y hora del servidor
            if (pError != null) {
                isTransaction = false;
                if (!pError.equals("")) {
                    fnLanzarError(pError, 3035, qpOrigen.qpOrigen_qpObtenerFechayHora);
                } else {
                    isTransaction = false;
                    fnLanzarError("No se pudo obtener fecha y hora del servidor", 3035, qpOrigen.qpOrigen_qpObtenerFechayHora);
                }
            } else {
                isTransaction = false;
                fnLanzarError("No se pudo obtener fecha y hora del servidor", 3035, qpOrigen.qpOrigen_qpObtenerFechayHora);
            }
            return;
        }
        // Stored for onRequestTerminalTime, which sends it to the reader.
        QpayControlador.pFechaHora = pFechaHora;
        if (tipoLector == qpLector.qpUSB) {
            //Para USB
            ////Set params
            QpayControlador.pFechaHora = pFechaHora;

            Commond.fnImprimeLog(null, "fnRegresaFechaHora qpUSB");
            Hashtable<String, Object> timeout = new Hashtable<String, Object>();
            // Twelve digits from the phone clock, two each for year, month, day, hour, minute and
            // second.
            String terminalTime = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime());
            Commond.fnImprimeLog(null, "terminalTime android:" + terminalTime);
            timeout.put("emvOption", BBDeviceController.EmvOption.START);
            timeout.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
            timeout.put("terminalTime", terminalTime);
            BBDeviceController.CurrencyCharacter mtd;
            mtd = BBDeviceController.CurrencyCharacter.M;
            mtd = BBDeviceController.CurrencyCharacter.X;
            mtd = BBDeviceController.CurrencyCharacter.N;

            timeout.put("currencyCode", "484");
            String amount;
            // Drops the decimal point and leading zeros: "0.05" gives "5", "0.45" gives "45" and
            // "12.50" gives "1250".
            if (Pattern.matches("0\\.0[0-9]{1}", gblStrMonto)) {
                amount = gblStrMonto.replace("0.0", "");
            } else if (Pattern.matches("0\\.[0-9]{2}", gblStrMonto)) {
                Commond.fnImprimeLog(null, "qpQposControllerListener 0. match");
                amount = gblStrMonto.replace("0.", "");
            } else {
                Commond.fnImprimeLog(null, "qpQposControllerListener 0.0 match");
                amount = gblStrMonto.replace(".", "");

            }
            Commond.fnImprimeLog(null, "amount: " + amount);
            Commond.fnImprimeLog(null, "gblStrMonto: " + gblStrMonto);
            // The reading flag and LECTURATARJETA are set just before startEmv, so a disconnect
            // during the session reports 3049 and a new sale is refused with 3047.
            Commond.gblisReadingInformation = true;
            fnActualizaEstadoTransaccion(Commond.estado_lector.LECTURATARJETA);
            bbDeviceController.startEmv(timeout);
        } else {
            //Para audio y bluetooth
            Hashtable<String, Object> timeout = new Hashtable<String, Object>();
            // Bluetooth options: the server time and "120" for each step timeout, with card mode
            // and tag lists added below.
            timeout.put("terminalTime", pFechaHora);
            timeout.put("checkCardTimeout", "120");
            timeout.put("setAmountTimeout", "120");
            timeout.put("selectApplicationTimeout", "120");
            timeout.put("finalConfirmTimeout", "120");
            timeout.put("onlineProcessTimeout", "120");
            timeout.put("pinEntryTimeout", "120");
            timeout.put("emvOption", "START");
            Commond.fnImprimeLog(null, "startEmv");

            ///Si es BT
            if (tipoLector == qpLector.qpBluetooth || tipoLector == qpLector.qpBluetoothBLE) {
                timeout.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
                Commond.fnImprimeLog(null, "fnRegresaFechaHora qpBluetooth-qpBluetoothBLE");
                timeout.put("encOnlineMessageTags", new String[]{"9F09"});
                timeout.put("encBatchDataTags", new String[]{"9F09"});
                timeout.put("encReversalDataTags", new String[]{"9F09"});
                Commond.gblisReadingInformation = true;
                fnActualizaEstadoTransaccion(Commond.estado_lector.LECTURATARJETA);
                bbDeviceController.startEmv(timeout);
            }
        }
    }

    //Historial
    public void qpObtenHistorial(String pIdentificador, String pPwd, String pTransaccionId, String pFechaInicio, String pFechaFin, String pAConsultar) {
        // These locals copy the arguments under the field names and shadow the inherited gblInterp
        // fields inside this method.
        final String gblInterpIdentificador = pIdentificador;
        final String gblInterpContrasena = pPwd;
        final String gblInterpNumeroTransaccion = pTransaccionId;
        final String gblInterpFechaInicio = pFechaInicio;
        final String gblInterpFechaFin = pFechaFin;
        final String gblInterpIdAConsultar = pAConsultar;

        // Parked values are cleared first, so a failed identifier check leaves nothing for a later
        // resume.
        qplclController.gblInterpIdentificador = "";
        qplclController.gblInterpContrasena = "";
        qplclController.gblInterpNumeroTransaccion = "";
        qplclController.gblInterpFechaInicio = "";
        qplclController.gblInterpFechaFin = "";
        qplclController.gblInterpIdAConsultar = "";

        if (!Util.fnValidarIdentificador(pIdentificador)) {
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpObtenHistorial);
            return;
        }
        qpHandler.post(new Runnable() {
            @Override
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(103, "Ejecutando la solicitud del Historial");
            }
        });
        String lclIdentificador = gblInterpIdentificador.toLowerCase(Locale.getDefault());
        String ClaveId = "qpClave" + Util.qpObtenHASH(lclIdentificador);
        Commond.fnImprimeLog(null, "ClaveId:" + ClaveId);
        gblpClavePublica = sdkConfiguracion.getString(ClaveId, "");
        if (gblpClavePublica.equals("")) {
            //Entonces hay que obtener la clave publica
            TipoOperacion = qpOrigen.qpOrigen_qpObtenHistorial.Id;
            qplclController.gblInterpIdentificador = lclIdentificador;
            qplclController.gblInterpContrasena = gblInterpContrasena;
            qplclController.gblInterpNumeroTransaccion = gblInterpNumeroTransaccion;
            qplclController.gblInterpFechaInicio = gblInterpFechaInicio;
            qplclController.gblInterpFechaFin = gblInterpFechaFin;
            qplclController.gblInterpIdAConsultar = gblInterpIdAConsultar;
            qpObtenClave(lclIdentificador, gblInterpContrasena);
            return;
        }
        // When Util.errOcurrio is set, the flag is reset and the key reread; the method then goes
        // on to validate and send.
        if (Util.errOcurrio) {
            //Se limpia el indicador de error y se vuelve a leer la clave guardada
            Util.errOcurrio = false;
            Commond.fnImprimeLog(null, "Ocurrió error");
            gblpClavePublica = sdkConfiguracion.getString(ClaveId, "");
            Commond.fnImprimeLog(null, "Clave obtenida:" + gblpClavePublica);
        }

        if (gblInterpContrasena == null) {
            fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpObtenHistorial);
            return;
        }
        if (gblInterpContrasena.length() > 30) {
            fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpObtenHistorial);
            return;
        }

        String pNumTransaccion = gblInterpNumeroTransaccion;
        String pFechaIni = gblInterpFechaInicio;
        String pFechaFn = gblInterpFechaFin;
        String pIdAConsultar = gblInterpIdAConsultar;

        // Optional filters: null becomes "", so an unfiltered search sends empty strings for
        // number, dates and id.
        if (pNumTransaccion == null) {
            pNumTransaccion = "";
        }
        if (pFechaIni == null) {
            pFechaIni = "";
        }
        if (pFechaFn == null) {
            pFechaFn = "";
        }
        if (pIdAConsultar == null) {
            pIdAConsultar = "";
        }


        gblpClavePublica = sdkConfiguracion.getString(ClaveId, "");
        Commond.fnImprimeLog(null, "Clave obtenida:" + gblpClavePublica);
        // Dates longer than 10 characters give 8011; the format is not checked, so any value of 10
        // characters or fewer passes.
        if (pFechaIni.length() > 10) {
            fnLanzarError("El formato de la fecha es inválido", 8011, qpOrigen.qpOrigen_qpObtenHistorial);
            return;
        }
        if (pFechaFn.length() > 10) {
            fnLanzarError("El formato de la fecha es inválido", 8011, qpOrigen.qpOrigen_qpObtenHistorial);
            return;
        }

        gblpIdentificadorHash = Util.qpObtenHASH(lclIdentificador);
        gblpContrasena = Util.qpObtenHASH(gblInterpContrasena);
        JSONObject pValues = new JSONObject();
        try {
            pValues.put("Contrasena", gblpContrasena);
            pValues.put("NumeroTransaccion", pNumTransaccion);
            pValues.put("FechaInicio", pFechaIni);
            pValues.put("TipoTransaccion", "B");
            pValues.put("FechaFin", pFechaFn);
            pValues.put("IdAConsultar", pIdAConsultar);
            String mValues = pValues.toString();
            mValues = mValues.replace("\\", "");
            gblpDataPlano = mValues;
            String pIdHash = Util.qpObtenHASH(gblpClavePublica);
            mValues = Util.qpRSAEncryptBlocks(gblpClavePublica, mValues);
            if (mValues == null) {
                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenHistorial);
                return;
            }
            if (mValues.equals("")) {
                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenHistorial);
                return;
            }
            JSONObject pJsonStr = new JSONObject();
            pJsonStr.put("pID", gblpIdentificadorHash);
            pJsonStr.put("pData", mValues);
            pJsonStr.put("pHash", pIdHash);
            // Logs the whole outer request, which holds the cipher text and the two hashes.
            Commond.fnImprimeLog(null, "pJsonStr:" + pJsonStr.toString());
            String pURL = Util.obtenerURL(pAmbientePruebas);
            // 127 routes a resend to qpSolicitaHistorial.
            TipoOperacion = qpOrigen.qpOrigen_qpObtenHistorial.Id + 100;
            qplclController.gblInterpIdentificador = lclIdentificador;
            qplclController.gblInterpContrasena = gblInterpContrasena;
            Util.qpSolicitaHistorial(pJsonStr, qpHandler, QpayControlEventosLCL, gblpClavePublica, pURL, qplclController);
        } catch (JSONException ex) {
            ///Error al procesar los datos
            fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenHistorial);
        } catch (NoSuchPaddingException ex) {
            //No se pudo realizar el cifrado
            fnLanzarError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpObtenHistorial);
        } catch (NoSuchAlgorithmException ex) {
            //No se pudo realizar el cifrado
            fnLanzarError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpObtenHistorial);
        } catch (IllegalBlockSizeException ex) {
            //Tamaño de bloque inválido
            fnLanzarError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpObtenHistorial);
        } catch (BadPaddingException ex) {
            //Formato de datos para el cifrado es inválido
            fnLanzarError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpObtenHistorial);
        } catch (InvalidKeyException ex) {
            //Clave inválida para el cifrado
            fnLanzarError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpObtenHistorial);
        } catch (InvalidKeySpecException ex) {
            //Definición de la clave es inválida
            fnLanzarError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpObtenHistorial);
        }
    }

    // Service history: same filters as qpObtenHistorial with TipoTransaccion "S" and codes 202 and
    // 302; the parameters carry the gblInterp names and shadow the fields.
    public void qpObtenHistorialServicios(String gblInerpIdenetificador,
                                          String gblInterpContrasena,
                                          String gblInterpNumeroTransaccion,
                                          String gblInterpFechaInicio ,
                                          String gblInterpFechaFin ,
                                          String gblInterpIdAConsultar)
    {
        qplclController.gblInterpIdentificador = "";
        qplclController.gblInterpContrasena = "";
        qplclController.gblInterpNumeroTransaccion = "";
        qplclController.gblInterpFechaInicio = "";
        qplclController.gblInterpFechaFin = "";
        qplclController.gblInterpIdAConsultar = "";


        if(!Util.fnValidarIdentificador(gblInerpIdenetificador))
        {
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpObtenHistorialServicios);
            return;
        }

        String strIdentificador;

        qpHandler.post(new Runnable() {
            @Override
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(103, "Ejecutando la solicitud del historial de servicios");
            }
        });

        strIdentificador = gblInerpIdenetificador.toLowerCase(Locale.getDefault());
        String strShareName = "qpClave" + Util.qpObtenHASH(strIdentificador);
        Commond.fnImprimeLog(null, "ClaveId:" + strShareName);
        gblpClavePublica = sdkConfiguracion.getString(strShareName, "");

        if(gblpClavePublica.equals(""))
        {
            // 202 reruns this method with the parked filters.
            TipoOperacion = qpOrigen.qpOrigen_qpObtenHistorialServicios.Id;
            qplclController.gblInterpIdentificador = strIdentificador;
            qplclController.gblInterpContrasena = gblInterpContrasena;
            qplclController.gblInterpNumeroTransaccion = gblInterpNumeroTransaccion;
            qplclController.gblInterpFechaInicio = gblInterpFechaInicio;
            qplclController.gblInterpFechaFin = gblInterpFechaFin;
            qplclController.gblInterpIdAConsultar = gblInterpIdAConsultar;
            qpObtenClave(strIdentificador, gblInterpContrasena);
            return;
        }
        else
        {
            // When Util.errOcurrio is set, the flag is cleared and the key reread, and the
            // password checks in the else branch are skipped for this call.
            if(Util.errOcurrio)
            {
                Util.errOcurrio = false;
                Commond.fnImprimeLog(null, "Ocurrió error");
                gblpClavePublica = sdkConfiguracion.getString(strShareName, "");
                Commond.fnImprimeLog(null, "Clave obtenida:" + gblpClavePublica);
            }
            else
            {
                if(gblInterpContrasena == null)
                {
                    fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpObtenHistorialServicios);
                    return;
                }
                else
                {
                    if (gblInterpContrasena.length() > 30)
                    {
                        fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpObtenHistorialServicios);
                        return;
                    }
                }
            }
        }


        if (gblInterpNumeroTransaccion == null) {
            gblInterpNumeroTransaccion = "";
        }

        if (gblInterpFechaInicio == null) {
            gblInterpFechaInicio = "";
        }

        if (gblInterpFechaFin == null) {
            gblInterpFechaFin = "";
        }

        if (gblInterpIdAConsultar == null) {
            gblInterpIdAConsultar = "";
        }

        gblpClavePublica = sdkConfiguracion.getString(strShareName, "");
        Commond.fnImprimeLog(null, "Clave obtenida:" + gblpClavePublica);

        // 8011 for a date longer than 10 characters, as in the card history.
        if (gblInterpFechaInicio.length() > 10)
        {
            fnLanzarError("El formato de la fecha es inválido", 8011, qpOrigen.qpOrigen_qpObtenHistorialServicios);
            return;
        }

        if (gblInterpFechaFin.length() > 10)
        {
            fnLanzarError("El formato de la fecha es inválido", 8011, qpOrigen.qpOrigen_qpObtenHistorialServicios);
            return;
        }

        gblpIdentificadorHash = Util.qpObtenHASH(strIdentificador);
        gblpContrasena = Util.qpObtenHASH(gblInterpContrasena);
        JSONObject jDataCifrar = new JSONObject();
        try {


            jDataCifrar.put("Contrasena", gblpContrasena);
            jDataCifrar.put("NumeroTransaccion", gblInterpNumeroTransaccion);
            jDataCifrar.put("FechaInicio", gblInterpFechaInicio);
            jDataCifrar.put("FechaFin", gblInterpFechaFin);
            jDataCifrar.put("TipoTransaccion", "S");
            jDataCifrar.put("IdAConsultar", gblInterpIdAConsultar);

            gblpDataPlano = jDataCifrar.toString().replace("\\","");
            String strHashDataPlano = Util.qpObtenHASH(gblpClavePublica);
            String strDataCifrar = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);
            if(strDataCifrar == null)
            {
                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenHistorialServicios);
                return;
            }
            else
            {
                if(strDataCifrar.equals(""))
                {
                    fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenHistorialServicios);
                    return;
                }
            }

            JSONObject jVrs = new JSONObject();
            jVrs.put("pID", gblpIdentificadorHash);
            jVrs.put("pData", strDataCifrar);
            jVrs.put("pHash", strHashDataPlano);

            String strUrl = Util.obtenerURL(pAmbientePruebas);
            // 302 routes a resend to qpSolicitaHistorialServicios.
            TipoOperacion = qpOrigen.qpOrigen_qpObtenHistorialServicios.Id + 100;
            qplclController.gblInterpIdentificador = strIdentificador;
            qplclController.gblInterpContrasena = gblInterpContrasena;
            Util.qpSolicitaHistorialServicios(jVrs, qpHandler, QpayControlEventosLCL, gblpClavePublica, strUrl, qplclController);


        } catch (JSONException e) {
            fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenHistorialServicios);
            return;
        } catch (NoSuchPaddingException e) {
            fnLanzarError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpObtenHistorialServicios);
            return;
        } catch (NoSuchAlgorithmException e) {
            fnLanzarError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpObtenHistorialServicios);
            return;
        } catch (IllegalBlockSizeException e) {
            fnLanzarError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpObtenHistorialServicios);
            return;
        } catch (BadPaddingException e) {
            fnLanzarError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpObtenHistorialServicios);
            return;
        } catch (InvalidKeyException e) {
            fnLanzarError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpObtenHistorialServicios);
            return;
        } catch (InvalidKeySpecException e) {
            fnLanzarError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpObtenHistorialServicios);
            return;
        }

    }

    // Sends a signature image for a sale: validates the inputs, crops and scales the image,
    // Base64-encodes it and sends it with the DevuelveVaucher value through qpEnviaFirma.
    public void qpProcesaFirma(String gblInterpIdentificador,
                               String gblInterpContrasena,
                               String gblInterpNumeroTransaccion,
                               byte[] baFirma,
                               String gblInterpCodigoAprobacion,
                               String gblInterpFechaTransaccion,
                               String gblInterpHoraTransaccion,
                               String gblInterpDevuelveVaucher)
    {

        TipoOperacion = 0;

        // Status 104 is posted before any check.
        qpHandler.post(new Runnable() {
            @Override
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(104, "Procesando firma");
            }
        });

        if(!Util.fnValidarIdentificador(gblInterpIdentificador))
        {
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        }


        String strIdentificador = gblInterpIdentificador.toLowerCase(Locale.getDefault());
        String strShareName = "qpClave" + Util.qpObtenHASH(strIdentificador);
        gblpClavePublica = sdkConfiguracion.getString(strShareName, "");
        if(gblpClavePublica.equals(""))
        {
            // Only the identifier and password are parked before the key request.
            TipoOperacion = qpOrigen.qpOrigen_qpProcesaFirma.Id;
            qplclController.gblInterpIdentificador = strIdentificador;
            qplclController.gblInterpContrasena = gblInterpContrasena;
            qpObtenClave(strIdentificador, gblInterpContrasena);
            return;
        }

        if(gblInterpNumeroTransaccion == null)
        {
            fnLanzarError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4001, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        }

        if(gblInterpNumeroTransaccion.equals(""))
        {
            fnLanzarError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4001, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        }

        if(gblInterpContrasena == null)
        {
            fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        }
        else
        {
            if (gblInterpContrasena.length() > 30)
            {
                fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpProcesaFirma);
                return;
            }
        }

        if(baFirma == null)
        {
            fnLanzarError("No ha proporcionado el valor de la firma", 4004, qpOrigen.qpOrigen_qpProcesaFirma);
            return;

        }

        if(gblInterpCodigoAprobacion == null)
        {
            fnLanzarError("No se ha proporcionado el código de aprobación o es inválido", 4009, qpOrigen.qpOrigen_qpProcesaFirma);
            return;

        }

        if(gblInterpCodigoAprobacion.equals(""))
        {
            fnLanzarError("No se ha proporcionado el código de aprobación o es inválido", 4009, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        }

        if(gblInterpFechaTransaccion == null)
        {
            fnLanzarError("No se ha proporcionado la fecha de la transacción o es inválida", 4007, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        }
        else
        {
            // Date and time are limited to 20 characters here, against 30 in the other operations.
            if (gblInterpFechaTransaccion.length() > 20)
            {
                fnLanzarError("No se ha proporcionado la fecha de la transacción o es inválida", 4007, qpOrigen.qpOrigen_qpProcesaFirma);
                return;
            }
        }

        if(gblInterpHoraTransaccion == null)
        {
            fnLanzarError("No se ha proporcionado la hora de transacción o es inválida", 4008, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        }
        else
        {
            if (gblInterpHoraTransaccion.length() > 20)
            {
                fnLanzarError("No se ha proporcionado la hora de transacción o es inválida", 4008, qpOrigen.qpOrigen_qpProcesaFirma);
                return;
            }
        }
        // A null DevuelveVaucher is sent as "0".
        if(gblInterpDevuelveVaucher == null)
        {
            gblInterpDevuelveVaucher = "0";
        }

        gblpIdentificadorHash = Util.qpObtenHASH(strIdentificador);
        gblpContrasena = Util.qpObtenHASH(gblInterpContrasena);

        // A null hash gives 3042 for the identifier or 3043 for the password.
        if(gblpIdentificadorHash == null)
        {
            fnLanzarError("Error al procesar el identificador de usuario", 3042, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        }

        if(gblpContrasena == null)
        {
            fnLanzarError("Error al procesar la contraseña de usuario", 3043, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        }


        String base64Image = "";
        // NO_WRAP keeps the Base64 text on one line; a null crop result falls back to the original
        // bytes.
        byte[] baFirmaRecortada = fnCropImage(baFirma);

        if(baFirmaRecortada != null)
            base64Image = Base64.encodeToString(baFirmaRecortada, Base64.NO_WRAP);
        else
            base64Image = Base64.encodeToString(baFirma, Base64.NO_WRAP);

        JSONObject jDataCifrar = new JSONObject();
        try {


            jDataCifrar.put("Contrasena", gblpContrasena);
            jDataCifrar.put("NumeroTransaccion", gblInterpNumeroTransaccion);
            jDataCifrar.put("Firma", base64Image);
            jDataCifrar.put("CodigoAprobacion", gblInterpCodigoAprobacion);
            jDataCifrar.put("FechaTransaccion", gblInterpFechaTransaccion);
            jDataCifrar.put("HoraTransaccion", gblInterpHoraTransaccion);
            jDataCifrar.put("DevuelveVaucher", gblInterpDevuelveVaucher);

            gblpDataPlano = jDataCifrar.toString().replace("\\","");
            String strHashDataPlano = Util.qpObtenHASH(gblpClavePublica);
            Commond.fnImprimeLog(null, "Antes qpRSAEncryptBlocks");
            String strDataCifrar = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);
            Commond.fnImprimeLog(null, "despues qpRSAEncryptBlocks");
            if(strDataCifrar == null)
            {
                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpProcesaFirma);
                return;
            }
            else
            {
                if(strDataCifrar.equals(""))
                {
                    fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpProcesaFirma);
                    return;
                }
            }

            JSONObject jVrs = new JSONObject();
            jVrs.put("pID", gblpIdentificadorHash);
            jVrs.put("pData", strDataCifrar);
            jVrs.put("pHash", strHashDataPlano);

            String strUrl = Util.obtenerURL(pAmbientePruebas);
            // 115 is the resend code for qpEnviaFirma.
            TipoOperacion = qpOrigen.qpOrigen_qpProcesaFirma.Id + 100;
            qplclController.gblInterpIdentificador = strIdentificador;
            qplclController.gblInterpContrasena = gblInterpContrasena;
            Util.qpEnviaFirma(jVrs, qpHandler, QpayControlEventosLCL, gblpClavePublica, strUrl, qplclController);


        } catch (JSONException e) {
            fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        } catch (NoSuchPaddingException e) {
            fnLanzarError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        } catch (NoSuchAlgorithmException e) {
            fnLanzarError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        } catch (IllegalBlockSizeException e) {
            fnLanzarError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        } catch (BadPaddingException e) {
            fnLanzarError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        } catch (InvalidKeyException e) {
            fnLanzarError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        } catch (InvalidKeySpecException e) {
            fnLanzarError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        }

    }

    // Stores the flag as the string "1" or "0", the form sent as FallBack and tested by case 13.
    private void fnDefinirFallBack(boolean gblpFB)
    {
        if(gblpFB)
            gblpFallBack = "1";
        else
            gblpFallBack = "0";

    }

    // Starts a card-present sale: after the checks it stores the sale values in gblp fields, marks
    // the transaction active and asks the reader for device info; onReturnDeviceInfo then starts
    // the card check.
    public void qpRealizaTransaccion(String gblInterpIdentificador,
                                     String gblInterpContrasena,
                                     double gblInterpMonto,
                                     String gblInterpReferencia,
                                     int gblInterpDiferimiento,
                                     int gblInterpTipoPlan,
                                     int gblInterpNumeroPagos,
                                     boolean fallBack)
    {
        // The fallback flag is set before any check, so it stays set even when validation fails.
        fnDefinirFallBack(fallBack);

        qpHandler.post(new Runnable() {
            @Override
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(105, "Realizando transacción");
            }
        });
        //Se asigna el tipo de operación como cero,
        // esto es para indicar que la operación  ha iniciado
        TipoOperacion = 0;
        String strIdentificador;

        //Se verifica que se se pueda ejecuta una nueva operación
        if (Commond.gblisReadingInformation)
        {
            fnLanzarError("No se puede ejecutar una transacción mientras exista una en curso", 3047, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }

        // Connection is checked before the key lookup so a disconnected reader fails fast. It is
        // checked again further on, once the key is known.
        if(!bolEstaConectado)
        {
            // Error 3001 with no key lookup when the reader is not connected.
            fnLanzarError("El lector no está conectado, por favor realice la conexión e intente de nuevo", 3001, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }

        if(!Util.fnValidarIdentificador(gblInterpIdentificador))
        {
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }


        // Lower-cased identifier for the key lookup and the hash.
        strIdentificador = gblInterpIdentificador.toLowerCase(Locale.getDefault());
        String strShareName = "qpClave" + Util.qpObtenHASH(strIdentificador);
        gblpClavePublica = sdkConfiguracion.getString(strShareName, "");
        if(gblpClavePublica.equals(""))
        {
            // With no key, 13 is stored and the amount, reference and plan values are parked; case
            // 13 reruns the sale with the stored fallback.
            TipoOperacion = qpOrigen.qpOrigen_qpRealizaTransaccion.Id;
            ActualizaClave = 0;
            qplclController.gblInterpIdentificador = strIdentificador;
            qplclController.gblInterpContrasena = gblInterpContrasena;

            this.gblInterpMonto = gblInterpMonto;
            this.gblInterpReferencia = gblInterpReferencia;
            this.gblInterpDiferimiento = gblInterpDiferimiento ;
            this.gblInterpPlan = gblInterpTipoPlan ;
            this.gblInterpNumeroPagos = gblInterpNumeroPagos ;

            qpObtenClave(strIdentificador, gblInterpContrasena);
            return;
        }
        else
        {
            // When Util.errOcurrio is set, the flag is cleared and the call ends without posting
            // anything.
            if(Util.errOcurrio)
            {
                Util.errOcurrio = false;
                Commond.fnImprimeLog(null, "Ocurrió error");
                return;
            }
        }

        if(!bolEstaConectado)
        {
            fnLanzarError("El lector no está conectado, por favor realice la conexión e intente de nuevo", 3001, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }

        if(gblInterpContrasena == null)
        {
            fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }
        else
        {
            if (gblInterpContrasena.length() > 30)
            {
                fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpRealizaTransaccion);
                return;
            }
        }
        //Se validan el monto
        if (gblInterpMonto <= 0) {
            fnLanzarError("No ha proporcionado monto o el valor es inválido", 2003, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }
        //Se valida la referencia
        if (gblInterpReferencia == null) {
            fnLanzarError("No ha proporcionado referencia, el valor es inválido o excede el tamaño permitido", 2004, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }

        // The plan must be 0, 3 or 5; 4010 otherwise.
        if(!fnValidaPlan(gblInterpTipoPlan))
        {
            fnLanzarError("Debe proporcionar un tipo de plan válido", 4010, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }

        if (!Pattern.matches("[a-zA-Z0-9 ]{1,30}", gblInterpReferencia)) {
            fnLanzarError("No ha proporcionado referencia, el valor es inválido o excede el tamaño permitido", 2004, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }

        // The gblp fields are cleared and refilled, so each sale uses the caller's values.
        gblpIdentificadorHash = "";
        gblpContrasena = "";
        gblpReferencia = "";
        gblpMonto = 0;
        gblpDiferimiento = 0;
        gblpPlan = 0;
        gblpNumeroPagos = 0;

        gblpReferencia = gblInterpReferencia;
        gblpMonto = gblInterpMonto;
        gblpDiferimiento = gblInterpDiferimiento ;
        gblpPlan = gblInterpTipoPlan ;
        gblpNumeroPagos = gblInterpNumeroPagos ;

        strIdentificador = strIdentificador.toLowerCase(Locale.getDefault());

        gblpIdentificadorHash = Util.qpObtenHASH(strIdentificador);
        gblpContrasena = Util.qpObtenHASH(gblInterpContrasena);

        if(gblpIdentificadorHash == null)
        {
            fnLanzarError("Error al procesar el identificador de usuario", 3042, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }

        if(gblpContrasena == null)
        {
            fnLanzarError("Error al procesar la contraseña de usuario", 3043, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }

        if(isTransaction) {
            fnLanzarError("No se puede ejecutar una transacción mientras exista una en curso", 3047, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }

        // Two decimals with a dot, so 1234.5 becomes "1234.50"; this string goes into the payload
        // and into setAmount.
        gblStrMonto = "" + String.format(Locale.getDefault(), "%.2f", gblpMonto);
        gblStrMonto = gblStrMonto.replace(",", ".");

        // isTransaction is set only after all checks pass. A second call made before this
        // transaction ends gets error 3047.
        isTransaction = true;
        // TipoOperacion is cleared and the credentials parked, so a later key refresh or resend
        // uses this sale's account.
        TipoOperacion = 0;
        ActualizaClave = 0;
        qplclController.gblInterpIdentificador = strIdentificador;
        qplclController.gblInterpContrasena = gblInterpContrasena;
        fnActualizaEstadoTransaccion(Commond.estado_lector.INACTIVO);

        // All three reader kinds ask for device info; onReturnDeviceInfo, seeing isTransaction
        // true, runs the card check.
        if (tipoLector == qpLector.qpBluetooth || tipoLector == qpLector.qpBluetoothBLE) {
            Commond.fnImprimeLog(null, "getDeviceInfo WisePad");
            bbDeviceController.getDeviceInfo();
        }
        else if (tipoLector == qpLector.qpUSB) {
            Commond.fnImprimeLog(null, "getQposId QPosController");
            bbDeviceController.getDeviceInfo();
        }
        else
            fnLanzarError("No se ha definido un tipo de lector", 4016, qpOrigen.qpOrigen_qpRealizaTransaccion);

    }

    // Sale without fallback; same as passing false to the full overload.
    public void qpRealizaTransaccion(String gblInterpIdentificador,
                                     String gblInterpContrasena,
                                     double gblInterpMonto,
                                     String gblInterpReferencia,
                                     int gblInterpDiferimiento,
                                     int gblInterpTipoPlan,
                                     int gblInterpNumeroPagos)
    {
        qpRealizaTransaccion(gblInterpIdentificador,
                             gblInterpContrasena,
                             gblInterpMonto,
                             gblInterpReferencia,
                             gblInterpDiferimiento,
                             gblInterpTipoPlan,
                             gblInterpNumeroPagos,
                             false);
    }

    // Card-not-present sale with card data from the caller: after the key check each field is
    // validated in turn, the card data is encrypted into the body, and the parked card fields are
    // blanked just before the send.
    public void qpRealizaVentaECommerce(String pIdentificador, String pContrasena, double pMonto, String pReferencia, String pNumeroTarjeta, String pMes, String pAnio, String pCVV, String pTitular, int pDiferimiento, int pPlan, int pNumeroPagos) {
        // isTransaction is cleared at the start of this sale.
        isTransaction = false;
        Commond.fnImprimeLog(null,"pTitular:"+pTitular);
        // A null holder becomes "", which fnValidaTitular accepts.
        if(pTitular == null){
            pTitular = "";
        }
        TipoOperacion = 0;
        if (Util.fnValidarIdentificador(pIdentificador)) {
            pIdentificador = pIdentificador.toLowerCase(Locale.getDefault());
            String tmpClaveName = "qpClave" + Util.qpObtenHASH(pIdentificador);
            gblpClavePublica = sdkConfiguracion.getString(tmpClaveName, "");
            if(gblpClavePublica.equals("")){
                // No public key stored yet: keep the data and request the key first
                TipoOperacion = qpOrigen.qpOrigen_qpRealizaVentaECommerce.Id;
                // All twelve values are parked, including the card number and CVV, until case 21
                // reruns the sale.
                ActualizaClave = 0;
                qplclController.gblInterpIdentificador = pIdentificador;
                qplclController.gblInterpContrasena = pContrasena;
                gblInterpMonto = pMonto;
                gblInterpReferencia = pReferencia;
                gblInterpNumeroTarjeta = pNumeroTarjeta;
                gblInterpMes = pMes;
                gblInterpAnio = pAnio;
                gblInterpCVV = pCVV;
                gblInterpTitular = pTitular;
                gblInterpDiferimiento = pDiferimiento;
                gblInterpPlan = pPlan;
                gblInterpNumeroPagos = pNumeroPagos;
                qpObtenClave(pIdentificador,pContrasena);
                return;
            }
        }else{
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido",2001, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
            return;
        }
        // else-if order: password, amount, holder, card number, month, year, plan, CVV, reference;
        // only the first failure is posted.
        if(pContrasena==null){
            fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido",2002, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
        }else if(pContrasena.length()>30){
            fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido",2002, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
        }else if (pMonto <= 0) {
            fnLanzarError("No ha proporcionado monto o el valor es inválido",2003, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
        } else if(!fnValidaTitular(pTitular)){
            fnLanzarError("No ha proporcionado el titular de la tarjeta, el valor es inválido o excede el tamaño permitido",4011, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
        }else if(!fnValidacionTarjeta(pNumeroTarjeta)){
            fnLanzarError("No ha proporcionado el número de tarjeta, el valor es inválido o excede el tamaño permitido",4012, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
        }else if(!fnValidaExpiracion(pMes)){
            fnLanzarError("No ha proporcionado el Mes de expiración de la tarjeta, el valor es inválido o excede el tamaño permitido",4013, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
        }else if(!fnValidaExpiracion(pAnio)){
            fnLanzarError("No ha proporcionado el Año de expiración de la tarjeta, el valor es inválido o excede el tamaño permitido",4014, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
        }else if(!fnValidaPlan(pPlan)){
            fnLanzarError("Debe proporcionar un tipo de plan válido",4010, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
        }else if(pCVV == null){
            // A null CVV gives 4015 and an empty one 4016.
            fnLanzarError("No ha proporcionado el código de la tarjeta, el valor es inválido o excede el tamaño permitido",4015, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
        }else if(pCVV.equals("")){
            fnLanzarError("No ha proporcionado el código de la tarjeta, el valor es inválido o excede el tamaño permitido",4016, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
        }else if(pReferencia == null) {
            fnLanzarError("No ha proporcionado referencia, el valor es inválido o excede el tamaño permitido",2004, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
        }else if(!Pattern.matches("[a-zA-Z0-9 ]{1,30}", pReferencia)){
            fnLanzarError("No ha proporcionado referencia, el valor es inválido o excede el tamaño permitido",2004, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
        }else {
            gblpIdentificadorHash = "";
            gblpContrasena = "";
            gblpReferencia = "";
            gblpMonto = 0.0;
            gblpDiferimiento = 0;
            gblpPlan = 0;
            gblpNumeroPagos = 0;
            gblpReferencia = pReferencia;
            gblpDiferimiento = pDiferimiento;
            gblpPlan = pPlan;
            gblpNumeroPagos = pNumeroPagos;
            pIdentificador = pIdentificador.toLowerCase(Locale.getDefault());
            gblpIdentificadorHash = Util.qpObtenHASH(pIdentificador);
            gblpContrasena = Util.qpObtenHASH(pContrasena);
            if(gblpIdentificadorHash == null){
                fnLanzarError("Error al procesar el identificador de usuario",3042, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
            }else if(gblpContrasena == null){
                fnLanzarError("Error al procesar la contraseña de usuario",3043, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
            }else{
                String dataPlano;
                final String datosCifrados;
                String tmpMonto;
                JSONObject datosJSON;
                JSONObject dataToSend;
                String tmpHash;
                tmpMonto = String.format(Locale.getDefault(), "%.2f", pMonto);
                tmpMonto = tmpMonto + "";
                tmpMonto = tmpMonto.replace(",",".");
                datosJSON = new JSONObject();
                // Status 106 is posted only after all checks pass.
                qpHandler.post(new Runnable() {
                    public final void run() {
                        QpayControlEventosLCL.qpMostrarEstadoTexto(106, "Realizando transacción eCommerce");
                    }
                });
                try {
                    datosJSON.put("Contrasena", gblpContrasena);
                    datosJSON.put("Monto", tmpMonto);
                    datosJSON.put("Referencia", pReferencia);
                    datosJSON.put("NumeroTarjeta", pNumeroTarjeta);
                    datosJSON.put("Mes", pMes);
                    datosJSON.put("Anio", pAnio);
                    datosJSON.put("CVV", pCVV);
                    datosJSON.put("Titular", pTitular);
                    datosJSON.put("Diferimiento",pDiferimiento);
                    datosJSON.put("Plan", pPlan);
                    datosJSON.put("NumeroPagos",pNumeroPagos);
                    gblpDataPlano = datosJSON.toString();
                    gblpDataPlano = gblpDataPlano.replace("\\","");
                    dataPlano = gblpDataPlano;
                    tmpHash = Util.qpObtenHASH(gblpClavePublica);
                    datosCifrados = Util.qpRSAEncryptBlocks(gblpClavePublica,dataPlano);
                    if(datosCifrados != null) {
                        if(!datosCifrados.equals("")) {
                            dataToSend = new JSONObject();
                            dataToSend.put("pID", gblpIdentificadorHash);
                            dataToSend.put("pData", datosCifrados);
                            dataToSend.put("pHash",tmpHash);
                            String jsonURL = Util.obtenerURL(pAmbientePruebas);
                            // 121 routes a resend to qpVentaECommerce.
                            TipoOperacion = qpOrigen.qpOrigen_qpRealizaVentaECommerce.Id + 100;
                            ActualizaClave = 0;
                            qplclController.gblInterpIdentificador = pIdentificador;
                            qplclController.gblInterpContrasena = pContrasena;
                            // The parked card fields are blanked before the send; gblpDataPlano
                            // still holds the plain body for a case 121 resend.
                            gblInterpNumeroTarjeta = "";
                            gblInterpMes = "";
                            gblInterpAnio = "";
                            gblInterpCVV = "";
                            gblInterpTitular = "";
                            Util.qpVentaECommerce(dataToSend,qpHandler,QpayControlEventosLCL,gblpClavePublica,jsonURL,qplclController);
                        }else{
                            fnLanzarError("Error al procesar los datos",3031, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
                        }
                    }else{
                        fnLanzarError("Error al procesar los datos",3031, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
                    }
                } catch (JSONException e)
                {
                    fnLanzarError("Error al procesar los datos",3031, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
                } catch (NoSuchPaddingException e) {
                    fnLanzarError("No se pudo realizar el cifrado de datos",3032, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
                } catch (NoSuchAlgorithmException e) {
                    fnLanzarError("No se pudo realizar el cifrado de datos",3033, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
                } catch (IllegalBlockSizeException e) {
                    fnLanzarError("Tamaño de bloque inválido",3034, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
                } catch (BadPaddingException e) {
                    fnLanzarError("Formato de datos para el cifrado es inválido",3035, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
                } catch (InvalidKeyException e) {
                    fnLanzarError("Clave inválida para el cifrado",3036, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
                } catch (InvalidKeySpecException e) {
                    fnLanzarError("Definición de la clave es inválida",3037, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
                }
            }
        }
    }

    // Asks the reader for its info outside a sale: isTransaction is cleared, so onReturnDeviceInfo
    // returns the info through qpRegresaInformacionLector instead of starting a card check.
    public void qpObtenInformacionLector(){
        isTransaction = false;
        fnActualizaEstadoTransaccion(Commond.estado_lector.INACTIVO);
        fnMostrarActualizacionTexto(107,"Obteniendo información del lector");
        Commond.fnImprimeLog(null,"qpObtenInformacionLector");
        if (tipoLector == qpLector.qpBluetooth || tipoLector == qpLector.qpBluetoothBLE) {
            // Only the Bluetooth branch sets the reading flag and OBTENERIDLECTOR; USB asks
            // without them.
            Commond.gblisReadingInformation = true;
            fnActualizaEstadoTransaccion(Commond.estado_lector.OBTENERIDLECTOR);
            bbDeviceController.getDeviceInfo();
        } else if(tipoLector == qpLector.qpUSB){
            bbDeviceController.getDeviceInfo();
        }
    }

    // Only Bluetooth kinds call stopBTScan; audio gets 4001 and USB or an unset kind gets 4016.
    public void qpDetenerEscaneo(){
        if(tipoLector == qpLector.qpBluetooth || tipoLector == qpLector.qpBluetoothBLE) {
            bbDeviceController.stopBTScan();
        }else if(tipoLector == qpLector.qpAudio){
            fnLanzarError("Esta función está deshabilitada para dispositivos de Audio",4001, qpOrigen.qpOrigen_qpDetenerEscaneo);
        }else{
            fnLanzarError("No se ha definido un tipo de lector",4016, qpOrigen.qpOrigen_qpDetenerEscaneo);
        }
    }

    // Returns 1 when Bluetooth is usable, 2 when it stays disabled, 3 when no adapter shows up
    protected int fnVerificaBluetooth() {
        // Blocks for up to 29 polls 500 ms apart, so callers run it off the handler thread.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            // The adapter may not be available yet, so it is queried again on each try
            for(int i = 1; i < 30; i++) {
                if (BluetoothAdapter.getDefaultAdapter() != null) {
                    Commond.fnImprimeLog(tag, "Bluetooth is enable");
                    // Returns 1 as soon as an adapter appears, without checking that it is
                    // enabled.
                    return 1;
                }
                Commond.fnImprimeLog(tag, "Device does not support Bluetooth");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt is printed and the loop continues, so the wait is not cut
                    // short.
                    e.printStackTrace();
                }
            }
            Commond.fnImprimeLog(tag, "NO BLUETOOTH DEVICE WAS FOUND");
            return 3;
        }

        for(int i = 1; i < 30; i++) {
            if (mBluetoothAdapter.isEnabled()) {
                Commond.fnImprimeLog(tag, "Bluetooth is enable");
                return 1;
            }
            Commond.fnImprimeLog(tag, "Bluetooth is not enable");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // 2: an adapter exists but stayed disabled for all 29 polls.
        return 2;
    }

    // Connects to a reader: Bluetooth kinds check the adapter on a new thread and call connectBT,
    // USB calls startUsb, and audio gets 4001.
    public void qpConectaDispositivo(final BluetoothDevice qpDispositivo){
        if(tipoLector == qpLector.qpBluetooth || tipoLector == qpLector.qpBluetoothBLE) {
            if(qpDispositivo == null) {
                // A null device gives -1801.
                fnLanzarError("El dispositivo bluetooth es null", -1801, qpOrigen.qpOrigen_qpConectaDispositivo);
            }else{
                if(tipoLector == qpLector.qpBluetoothBLE) {
                    new Thread(new Runnable() {
                        public final void run() {
                            // This runs on its own thread, so the qpHandler thread stays free
                            // while the check polls, for up to about 14.5 s.
                            int resultadoBluetooth = fnVerificaBluetooth();

                                if (resultadoBluetooth == 1) {
                                    bbDeviceController.connectBT(qpDispositivo);
                                } else if (resultadoBluetooth == 2) {
                                    // fnLanzarError only sets flags and posts, so the callback
                                    // still runs on the handler thread although this code runs on
                                    // the worker thread.
                                    fnLanzarError("Recurso BT no habilitado", -1803, qpOrigen.qpOrigen_qpConectaDispositivo);
                                } else if (resultadoBluetooth == 3) {
                                    fnLanzarError("Recurso BT no disponible", -1804, qpOrigen.qpOrigen_qpConectaDispositivo);
                                }
                        }
                    }).start();
                } else {
                    new Thread(new Runnable() {
                        public final void run() {
                            int resultadoBluetooth = fnVerificaBluetooth();

                                if (resultadoBluetooth == 1) {
                                    bbDeviceController.connectBT(qpDispositivo);
                                } else if (resultadoBluetooth == 2) {
                                    fnLanzarError("Recurso BT no habilitado", -1803, qpOrigen.qpOrigen_qpConectaDispositivo);
                                } else if (resultadoBluetooth == 3) {
                                    fnLanzarError("Recurso BT no disponible", -1804, qpOrigen.qpOrigen_qpConectaDispositivo);
                                }
                        }
                    }).start();
                }
            }
        }else if(tipoLector == qpLector.qpUSB){
            bbDeviceController.startUsb();
        }else if(tipoLector == qpLector.qpAudio){
            fnLanzarError("La función está deshabilitada para dispositivos de Audio",4001, qpOrigen.qpOrigen_qpConectaDispositivo);
        }
    }

    // Stops the link by the mode the controller reports: BLUETOOTH and NONE disconnect Bluetooth,
    // AUDIO stops audio, and USB stops USB; no sale is cancelled and no flag cleared.
    public void qpDetenerDispositivo(){
        if(tipoLector == qpLector.qpBluetooth || tipoLector == qpLector.qpBluetoothBLE) {
            BBDeviceController.ConnectionMode connectionMode = bbDeviceController.getConnectionMode();
            if(connectionMode == BBDeviceController.ConnectionMode.BLUETOOTH) {
                bbDeviceController.disconnectBT();
            }else if(connectionMode == BBDeviceController.ConnectionMode.NONE) {
                bbDeviceController.disconnectBT();
            }else if(connectionMode == BBDeviceController.ConnectionMode.AUDIO) {
                bbDeviceController.stopAudio();
            }
        }else if(tipoLector == qpLector.qpUSB){
            bbDeviceController.stopUsb();
        }
    }

    // Disconnects the reader; an active sale still before the LECTURADATOS stage is cancelled
    // first with 3050, otherwise only a status text appears when the bank is processing.
    public void qpDesconectaDispositivo(){
        Commond.fnImprimeLog(tag,"qpDesconectaDispositivo-Inabilitado");
        if(tipoLector == qpLector.qpBluetooth || tipoLector == qpLector.qpBluetoothBLE) {
            if(isTransaction){
                // Uses the getValue order of the states: any state below LECTURADATOS counts as
                // cancellable.
                if(Commond.gblTransaccionStatus.getValue() < Commond.estado_lector.LECTURADATOS.getValue()) {
                    isTransaction = false;
                    if (Commond.gblTransaccionStatus == Commond.estado_lector.ESPERATARJETA) {
                        // Every branch but ESPERACANTIDAD cancels the card check, passing the
                        // Bluetooth kind to reach the shared controller.
                        fnCancelarCheckCard(qpLector.qpBluetooth);
                    } else if (Commond.gblTransaccionStatus == Commond.estado_lector.ESPERACANTIDAD) {
                        bbDeviceController.cancelSetAmount();
                    } else if (Commond.gblTransaccionStatus == Commond.estado_lector.OBTENERIDLECTOR) {
                        fnCancelarCheckCard(qpLector.qpBluetooth);
                    } else {
                        fnCancelarCheckCard(qpLector.qpBluetooth);
                    }
                    // CANCELADA is set before the error; the listener callbacks and completion
                    // steps test for it and stop.
                    fnActualizaEstadoTransaccion(Commond.estado_lector.CANCELADA);
                    fnLanzarError("La transacción fue cancelada desde la aplicación",3050, qpOrigen.qpOrigen_qpObtenInformacionLector);
                }else{
                    if(isTransaction){
                        if(Commond.gblTransaccionStatus == Commond.estado_lector.PROCESANDOBANCO){
                            fnMostrarActualizacionTexto(120,"La transacción ya está siendo procesada por el banco, no se puede cancelar ahora");
                        }
                    }
                }
            }
            // Flags are cleared in every case before the link is closed.
            isTransaction = false;
            Commond.gblisReadingInformation = false;
            bbDeviceController.disconnectBT();
        } else if(tipoLector == qpLector.qpUSB){
            Commond.fnImprimeLog(tag,"Commond.gblTransaccionStatus:" + Commond.gblTransaccionStatus.name());
            if(isTransaction){
                if(Commond.gblTransaccionStatus.getValue() < Commond.estado_lector.LECTURADATOS.getValue()) {
                    // USB cancels on the reader side only for ESPERATARJETA and ESPERACANTIDAD.
                    if (Commond.gblTransaccionStatus == Commond.estado_lector.ESPERATARJETA) {
                        fnCancelarCheckCard(qpLector.qpUSB);
                    } else if (Commond.gblTransaccionStatus == Commond.estado_lector.ESPERACANTIDAD) {
                        bbDeviceController.cancelSetAmount();
                    }
                    fnActualizaEstadoTransaccion(Commond.estado_lector.CANCELADA);
                    isTransaction = false;
                    fnLanzarError("La transacción fue cancelada desde la aplicación",3050, qpOrigen.qpOrigen_qpObtenInformacionLector);
                }else{
                    if(isTransaction){
                        if(Commond.gblTransaccionStatus == Commond.estado_lector.PROCESANDOBANCO){
                            fnMostrarActualizacionTexto(120,"La transacción ya está siendo procesada por el banco, no se puede cancelar ahora");
                        }
                    }
                }
            }
            isTransaction = false;
            Commond.gblisReadingInformation = false;
            bbDeviceController.stopUsb();
        }else{
            // An unset reader kind gives 4016 and nothing is closed.
            fnLanzarError("No se ha definido un tipo de lector",4016, qpOrigen.qpOrigen_qpDesconectaDispositivo);
        }
    }

    // Listener of the USB reader: handles card check results and device information
    /**
     * These helpers shadow the outer methods of the same names for code inside this listener.
     *
     * Despite the name, this listener receives both Bluetooth and USB callbacks from the reader.
     *
     * Listener para el lector BBPOS
     */
    class qpUSBController implements BBDeviceController.BBDeviceControllerListener{

        /**
         * Posts a status text with no flag changes.
         */
        private void fnMostrarActualizacionTexto(final int intCodigo,final String strTexto) {
            qpHandler.post(new Runnable() {
                public final void run() {
                    QpayControlEventosLCL.qpMostrarEstadoTexto(intCodigo, strTexto);
                }
            });
        }

        /**
         * Also clears isSendOnlineProcessError, which the outer fnLanzarError leaves alone, so any
         * reader error ends a pending reversal result.
         */
        private void fnLanzarError(final String strError,final int intError,final qpOrigen OrigenError) {
            isTransaction = false;
            Commond.gblisReadingInformation = false;
            isSendOnlineProcessError = false;
            qpHandler.post(new Runnable() {
                public final void run() {
                    QpayControlEventosLCL.qpError(strError, intError, OrigenError);
                }
            });
        }

        /**
         * Locks the listener object while writing the shared state.
         */
        private synchronized void fnActualizaEstadoTransaccion(Commond.estado_lector gblTransaccionStatus) {
            Commond.gblTransaccionStatus = gblTransaccionStatus;
        }

        /**
         * Obtiene el código relacionado con el error generado por USB
         * @param err Error generado por USB
         * @return Código relacionado con el error.
         */
        private int qpObtenCodigoError(final BBDeviceController.Error err)
        {
            // Maps reader errors to codes between 1002 and 1038; any unlisted value gives 1028.
            switch (err) {
                case UNKNOWN:                            return 1003;
                case CMD_NOT_AVAILABLE:                  return 1007;
                case DEVICE_BUSY:                        return 1011;
                case INPUT_OUT_OF_RANGE:                 return 1014;
                case INPUT_INVALID_FORMAT:               return 1015;
                case INPUT_INVALID:                      return 1012;
                case CASHBACK_NOT_SUPPORTED:             return 1017;
                case COMM_ERROR:                         return 1002;
                case FAIL_TO_START_BT:                   return 1021;
                case VOLUME_WARNING_NOT_ACCEPTED:        return 1018;
                case FAIL_TO_START_AUDIO:                return 1004;
                case INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE: return 1032;
                case COMM_LINK_UNINITIALIZED:            return 1024;
                case FAIL_TO_START_SERIAL:               return 1033;
                case USB_DEVICE_NOT_FOUND:               return 1034;
                case USB_DEVICE_PERMISSION_DENIED:       return 1035;
                case USB_NOT_SUPPORTED:                  return 1036;
                case CHANNEL_BUFFER_FULL:                return 1037;
                case BLUETOOTH_PERMISSION_DENIED:        return 1038;
                default:
                    // Error no definido
                    return 1028;
            }
        }

        private String qpObtenTextoError(final BBDeviceController.Error err)
        {

            // Paired with qpObtenCodigoError; both switches list the same cases, so the text and
            // code agree.
            switch (err) {
                case UNKNOWN:
                    return "Error desconocido";
                case CMD_NOT_AVAILABLE:
                    return "Comando no disponible";
                case DEVICE_BUSY:
                    return "Dispositivo ocupado";
                case INPUT_OUT_OF_RANGE:
                    return "Valor fuera de rango";
                case INPUT_INVALID_FORMAT:
                    return "Formato de entrada inválido";
                case INPUT_INVALID:
                    return "Entrada inválida";
                case CASHBACK_NOT_SUPPORTED:
                    return "No se acepta devolución para este tipo de transacción";
                case COMM_ERROR:
                    return "Error de comunicación";
                case FAIL_TO_START_BT:
                    return "Falló el inicio de la comunicación v2";
                case VOLUME_WARNING_NOT_ACCEPTED:
                    return "Alerta de volumen no aceptada";
                case FAIL_TO_START_AUDIO:
                    return "Error al iniciar audio";
                case INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE:
                    return "Función inválida en el actual modo de conexión";
                case COMM_LINK_UNINITIALIZED:
                    return "Enlace de comunicación no inicializado";
                case FAIL_TO_START_SERIAL:
                    return "Falló el inicio de la comunicación serial";
                case USB_DEVICE_NOT_FOUND:
                    return "No se encontró el dispositivo USB";
                case USB_DEVICE_PERMISSION_DENIED:
                    return "Permiso USB denegado";
                case USB_NOT_SUPPORTED:
                    return "Conexión USB no soportada";
                case CHANNEL_BUFFER_FULL:
                    return "Canal de comunicación lleno";
                case BLUETOOTH_PERMISSION_DENIED:
                    return "No se cuenta con permiso para acceder/administrar la conexión bluetooth";
                default:
                    //error no definido
                    return "Error no definido";
            }

        }

        @Override
        public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
            // ESPERATARJETA is written directly, so a qpDesconectaDispositivo call now cancels the
            // card check.
            Commond.gblTransaccionStatus = Commond.estado_lector.ESPERATARJETA;
            fnMostrarActualizacionTexto(115, "Inserte/Deslice tarjeta");
        }

        @Override
        public void onBTReturnScanResults(final List<BluetoothDevice> foundDevices) {

            // The scan results are handed to the app unchanged.
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpRegresaDispositivos(foundDevices);
                }
            });

        }

        @Override
        public void onBTScanTimeout() {
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpRegresaEscaneoTiempoAgotado();
                }
            });
        }

        @Override
        public void onBTScanStopped() {
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpRegresaDetenerEscaneo();
                }
            });
        }

        @Override
        public void onBTConnected(BluetoothDevice bluetoothDevice) {
            // Sets the connected flag that qpRealizaTransaccion checks, resets the state to
            // INACTIVO and tells the app.
            Transaccion.bolEstaConectado=true;
            fnActualizaEstadoTransaccion(Commond.estado_lector.INACTIVO);
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpRegresaConectaDispositivo();
                }
            });
        }

        @Override
        public void onBTDisconnected() {
            Commond.fnImprimeLog(tag,"onBTDisconnected");
            Transaccion.bolEstaConectado=false;
            Transaccion.isTransaction=false;

            // A disconnect during reading cancels the card check and posts 3049 before the
            // disconnect callback; the handler delivers them in that order.
            if (Commond.gblisReadingInformation) {
                Commond.gblisReadingInformation = false;

                if (bbDeviceController!=null)
                    bbDeviceController.cancelCheckCard();

                fnLanzarError("El dispositivo se desconectó y la transacción en curso fue cancelada.", 3049, qpOrigen.qpOrigen_qpRealizaTransaccion_nivel2);

            }

            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpRegresaDesconectaDispositivo();
                }
            });
        }

        @Override
        public void onUsbConnected() {
            // Same as onBTConnected for USB.
            Transaccion.bolEstaConectado=true;
            fnActualizaEstadoTransaccion(Commond.estado_lector.INACTIVO);
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpRegresaConectaDispositivo();
                }
            });

        }

        @Override
        public void onUsbDisconnected() {
            Transaccion.bolEstaConectado=false;
            Transaccion.isTransaction=false;

            // Cancels through qplclController and posts 3049 directly, leaving
            // isSendOnlineProcessError as it is.
            if (Commond.gblisReadingInformation) {
                Commond.gblisReadingInformation = false;
                qplclController.fnCancelarCheckCard(qpLector.qpUSB);
                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpError("El dispositivo se desconectó y la transacción en curso fue cancelada.", 3049, qpOrigen.qpOrigen_qpRealizaTransaccion_nivel2);
                    }
                });


            }

            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpRegresaDesconectaDispositivo();
                }
            });

        }

		/**
		 * Handles the card check started by fnLanzarCheckCard: chip cards lead to a server time
		 * request, swiped cards are encrypted and sent here, and other results post an error.
		 */
		@Override
		public void onReturnCheckCardResult(BBDeviceController.CheckCardResult resultado, Hashtable<String, String> decodeData) {
			Commond.gblisReadingInformation = false;
			// A cancelled sale is dropped silently here and at each later cancel check.
			if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA)
				return;
			
			Commond.gblTransaccionStatus =  Commond.estado_lector.INACTIVO;

			fnMostrarActualizacionTexto(114,
					"Procesando tarjeta");

			if (resultado == BBDeviceController.CheckCardResult.NO_CARD) {
				Commond.fnImprimeLog(null, "onReturnCheckCardResult NONE");
				fnLanzarError("No hay tarjeta presente", 3002,
						qpOrigen.qpOrigen_qpRealizaTransaccion);
			} else if (resultado == BBDeviceController.CheckCardResult.INSERTED_CARD) {
				// chip card: the date and time are requested from the server first
				Commond.fnImprimeLog(null, "qpUSB onReturnCheckCardResult ICC");

				// The cancel check is repeated before the server request.
				if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA)
					return;
				String strURL = Util.obtenerURL(pAmbientePruebas);
				fnMostrarActualizacionTexto(118,
						"Solicitando información al servidor");
				// pFechaHora is cleared before the request, so a stale value is not reused.
				pFechaHora = ""; // limpia esta variable globlal de la clase
									// base
				fnActualizaEstadoTransaccion(Commond.estado_lector.ESPERADATOS);
				
				// qplclController is passed with the handler and listener; no EMV session starts
				// here.
				ClsUtil.fnObtenerFechaHora(qpHandler, QpayControlEventosLCL,strURL, qplclController);
			} else if (resultado == BBDeviceController.CheckCardResult.NOT_ICC) {
				fnLanzarError(
						"No es una tarjeta de chip",
						3003,
						qpOrigen.qpOrigen_qpRealizaTransaccion);
			} else if (resultado == BBDeviceController.CheckCardResult.BAD_SWIPE) {
				Commond.fnImprimeLog(null, "onReturnCheckCardResult BAD_SWIPE");
				fnLanzarError("Error al deslizar la tarjeta",3004,
						qpOrigen.qpOrigen_qpRealizaTransaccion);
			}

			else if (resultado == BBDeviceController.CheckCardResult.MSR) {
				Commond.fnImprimeLog(null, "onReturnCheckCardResult MSR");
				if (decodeData != null) {
					Commond.fnImprimeLog(null, "Listado de elementos");
					Enumeration enumeration = decodeData.keys();
					// iterate through Hashtable keys Enumeration
					while (enumeration.hasMoreElements()) {
						String key = (String) enumeration.nextElement();
						Commond.fnImprimeLog(null, "key:" + key + ",valor:" + decodeData.get(key));
					}
					pDatos = "";
					pTrack2 = "";
					pFechaHora = "";

					// Missing keys read as ""; track, KSN and length are checked in that order
					// with codes 3028, 3028 and 3029.
					pTrack2 = (decodeData.get("encTrack2") == null ? ""
							: decodeData.get("encTrack2"));
					String strDatos_track_length = (decodeData.get("track2Length") == null ? ""
							: decodeData.get("track2Length"));
					String strDatos_ksn = (decodeData.get("ksn") == null ? ""
							: decodeData.get("ksn"));
					
					if (pTrack2.equals("")) {
						fnLanzarError("Información de tarjeta incompleta (track)",
								3028,
								qpOrigen.qpOrigen_qpRealizaTransaccion);
						return;
					}
					if (strDatos_ksn.equals("")) {
						fnLanzarError("Información de tarjeta incompleta(KSN)",
								3028,
								qpOrigen.qpOrigen_qpRealizaTransaccion);
						return;
					}

					if (strDatos_track_length.equals("")) {
						fnLanzarError("Información de tarjeta incompleta  (longitud)",
								3029,
								qpOrigen.qpOrigen_qpRealizaTransaccion);
						return;
					}

					// Datos joins KSN, track length and encrypted track with @, e.g. "K@37@T" for
					// KSN K, length 37 and track T.
					Transaccion.pDatos = strDatos_ksn + "@"
							+ strDatos_track_length + "@"
							+ pTrack2 + "";
					JSONObject objeto = new JSONObject();
					try {
						objeto.put("Contrasena", gblpContrasena);
						objeto.put("Monto", gblStrMonto);
						objeto.put("Referencia", gblpReferencia);
						objeto.put("Diferimiento", gblpDiferimiento);
						objeto.put("NumeroPagos", gblpNumeroPagos);
						objeto.put("Plan", gblpPlan);
						objeto.put("TipoDispositivo", "2");
						objeto.put("Datos", pDatos);
						objeto.put("Serial", gblpSerial);
						objeto.put("FallBack", gblpFallBack);

						String strDataPlano = objeto.toString();
						gblpDataPlano = strDataPlano;
						Commond.fnImprimeLog(null, "Datos a cifrar:" + strDataPlano.length());
						
						String HASH = ClsUtil.qpObtenHASH(gblpClavePublica);
						String pData = ClsUtil.qpRSAEncryptBlocks(gblpClavePublica,strDataPlano);
						
						if (pData == null) {
							fnLanzarError("Error al procesar los datos",3031,
									qpOrigen.qpOrigen_qpRealizaTransaccion);
							return;
						}
						if (pData.equals("")) {
							fnLanzarError("Error al procesar los datos",3031,qpOrigen.qpOrigen_qpRealizaTransaccion);
							return;
						}

						JSONObject objetoRequest = new JSONObject();
						objetoRequest.put("pID",gblpIdentificadorHash);
						objetoRequest.put("pData", pData);
						// pConChip "0" marks a swipe; the USE_ICC_CARD path sends "1".
						objetoRequest.put("pConChip", "0");
						objetoRequest.put("pHash", HASH);

						String strURL = "";
						if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA)
							return;
						strURL = Util.obtenerURL(pAmbientePruebas);
						// 110 lets fnContinuaOperacion resend this swipe with
						// fnCompletaTransaccion(0).
						TipoOperacion = 110;
						fnMostrarActualizacionTexto(
								116,
								"Contactando al banco");
						fnActualizaEstadoTransaccion(Commond.estado_lector.PROCESANDOBANCO);
						
						ClsUtil.qpEnviaDatos(
								objetoRequest, qpHandler,QpayControlEventosLCL,
								gblpClavePublica, strURL, qplclController, false);
					} catch (JSONException e) {
						fnLanzarError("Error al procesar los datos",3031,qpOrigen.qpOrigen_qpRealizaTransaccion);
					} catch (NoSuchPaddingException e) {
						fnLanzarError("No se pudo realizar el cifrado de datos",3032,qpOrigen.qpOrigen_qpRealizaTransaccion);
					} catch (NoSuchAlgorithmException e) {
						fnLanzarError("No se pudo realizar el cifrado de datos",3033,qpOrigen.qpOrigen_qpRealizaTransaccion);
						return;
					} catch (IllegalBlockSizeException e) {
						fnLanzarError("Tamaño de bloque inválido",3034,qpOrigen.qpOrigen_qpRealizaTransaccion);
						return;
					} catch (BadPaddingException e) {
						fnLanzarError("Formato de datos para el cifrado es inválido",3035,qpOrigen.qpOrigen_qpRealizaTransaccion);
						return;
					} catch (InvalidKeyException e) {
						fnLanzarError("Clave inválida para el cifrado",3036,qpOrigen.qpOrigen_qpRealizaTransaccion);
						return;
					} catch (InvalidKeySpecException e) {
						fnLanzarError("Definición de la clave es inválida",3037,qpOrigen.qpOrigen_qpRealizaTransaccion);
						return;
					}

				} else {
					// No decoded data gives 3025.
					isTransaction = false;
					qpHandler.post(new Runnable() {
						@Override
						public void run() {
							QpayControlEventosLCL.qpError("Información de tarjeta incompleta",3025,qpOrigen.qpOrigen_qpRealizaTransaccion);
						}
					});
				}
			} else if (resultado == BBDeviceController.CheckCardResult.MAG_HEAD_FAIL) {
				Commond.fnImprimeLog(null, "onReturnCheckCardResult MAG_HEAD_FAIL");
				fnLanzarError("Error en cabeza magnética del lector",3005,qpOrigen.qpOrigen_qpRealizaTransaccion);
			} else if (resultado == BBDeviceController.CheckCardResult.USE_ICC_CARD) {
				// Chip card swiped: the magnetic data is sent like a swipe with pConChip "1" and
				// code 111; failures post directly after clearing isTransaction.
				Commond.fnImprimeLog(null, "onReturnCheckCardResult USE_ICC_CARD");
				if (decodeData != null) {
					pDatos = "";
					pTrack2 = "";
					pFechaHora = "";
					pTrack2 = (decodeData.get("encTrack2") == null ? ""
							: decodeData.get("encTrack2"));
					String strDatos_track_length = (decodeData.get("track2Length") == null ? ""
							: decodeData.get("track2Length"));
					
					String strDatos_ksn = (decodeData.get("ksn") == null ? ""
							: decodeData.get("ksn"));
					if (pTrack2.equals("")) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError("Información de tarjeta incompleta (track)", 3028,qpOrigen.qpOrigen_qpRealizaTransaccion);
							}
						});
						return;
					}
					if (strDatos_ksn.equals("")) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError(
										"Información de tarjeta incompleta",3028,qpOrigen.qpOrigen_qpRealizaTransaccion);
							}
						});
						return;
					}

					if (strDatos_track_length.equals("")) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError(
										"Información de tarjeta incompleta  (longitud)",3029,qpOrigen.qpOrigen_qpRealizaTransaccion);
							}
						});
						return;
					}

					pDatos = strDatos_ksn + "@" + strDatos_track_length + "@" + pTrack2
							+ "";
					JSONObject objeto = new JSONObject();
					try {
						objeto.put("Contrasena", gblpContrasena);
						objeto.put("Monto", gblStrMonto);
						objeto.put("Referencia", gblpReferencia);
						objeto.put("Diferimiento", gblpDiferimiento);
						objeto.put("NumeroPagos", gblpNumeroPagos);
						objeto.put("Plan", gblpPlan);
						objeto.put("TipoDispositivo", "2");
						objeto.put("Datos", pDatos);
						objeto.put("Serial", gblpSerial);
						objeto.put("FallBack", gblpFallBack);

						String strDataPlano = objeto.toString();
						gblpDataPlano = strDataPlano;
						Commond.fnImprimeLog(null, "Datos a cifrar:" + strDataPlano.length());
						
						String HASH = ClsUtil.qpObtenHASH(gblpClavePublica);
						String pData = ClsUtil.qpRSAEncryptBlocks(gblpClavePublica,strDataPlano);
						
						if (pData == null) {
							isTransaction = false;
							qpHandler.post(new Runnable() {
								@Override
								public void run() {
									QpayControlEventosLCL.qpError("Error al procesar los datos",3031,qpOrigen.qpOrigen_qpRealizaTransaccion);
								}
							});
							return;
						}
						if (pData.equals("")) {
							isTransaction = false;
							qpHandler.post(new Runnable() {
								@Override
								public void run() {
									QpayControlEventosLCL.qpError("Error al procesar los datos",3031,qpOrigen.qpOrigen_qpRealizaTransaccion);
								}
							});
							return;
						}

						JSONObject objetoRequest = new JSONObject();
						objetoRequest.put("pID",gblpIdentificadorHash);
						objetoRequest.put("pData", pData);
						objetoRequest.put("pConChip", "1");
						objetoRequest.put("pHash", HASH);

						String strURL = "";
						if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA)
							return;
						strURL = Util.obtenerURL(pAmbientePruebas);
						// 111 lets fnContinuaOperacion resend with fnCompletaTransaccion(1).
						TipoOperacion = 111;
						fnMostrarActualizacionTexto(
								116,
								"Contactando al banco");
						fnActualizaEstadoTransaccion(Commond.estado_lector.PROCESANDOBANCO);
						ClsUtil.qpEnviaDatos(
								objetoRequest, qpHandler,QpayControlEventosLCL,
								gblpClavePublica, strURL, qplclController,false);
					} catch (JSONException e) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError("Error al procesar los datos",3031,qpOrigen.qpOrigen_qpRealizaTransaccion);
							}
						});
					} catch (NoSuchPaddingException e) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos",3032,qpOrigen.qpOrigen_qpRealizaTransaccion);
							}
						});
					} catch (NoSuchAlgorithmException e) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos",3033,qpOrigen.qpOrigen_qpRealizaTransaccion);
							}
						});
					} catch (IllegalBlockSizeException e) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError("Tamaño de bloque inválido",3034,qpOrigen.qpOrigen_qpRealizaTransaccion);
							}
						});
					} catch (BadPaddingException e) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError("Formato de datos para el cifrado es inválido", 3035,qpOrigen.qpOrigen_qpRealizaTransaccion);
							}
						});
					} catch (InvalidKeyException e) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError("Clave inválida para el cifrado",3036,qpOrigen.qpOrigen_qpRealizaTransaccion);
							}
						});
					} catch (InvalidKeySpecException e) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError("Definición de la clave es inválida",3037,qpOrigen.qpOrigen_qpRealizaTransaccion);
							}
						});
					}
				} else {
					isTransaction = false;
					qpHandler.post(new Runnable() {
						@Override
						public void run() {
							QpayControlEventosLCL.qpError("Información de tarjeta incompleta",3025,qpOrigen.qpOrigen_qpRealizaTransaccion);
						}
					});
				}
			} else if (resultado == BBDeviceController.CheckCardResult.TAP_CARD_DETECTED) {
				// A contactless card gives -1802 and ends the sale.
				isTransaction = false;

				qpHandler.post(new Runnable() {
					@Override
					public void run() {
						QpayControlEventosLCL.qpError("Tarjeta de aproximación detectada",-1802,qpOrigen.qpOrigen_qpRealizaTransaccion);
					}
				});
			} else if (resultado == BBDeviceController.CheckCardResult.MANUAL_PAN_ENTRY) {
				isTransaction = false;
				qpHandler.post(new Runnable() {
					@Override
					public void run() {
						QpayControlEventosLCL.qpError("Solicitud de PAN manual",-1803,qpOrigen.qpOrigen_qpRealizaTransaccion);
					}
				});
			}
		}

		/**
		 * Reader info either starts the sale's card check, when isTransaction is set, or is
		 * returned to the app as a map.
		 */
		@Override
		public void onReturnDeviceInfo(Hashtable<String, String> decodeData) {
			Commond.gblisReadingInformation = false;
			// CANCELADA survives this reset, so the check below can stop the sale.
			if (Commond.gblTransaccionStatus != Commond.estado_lector.CANCELADA)
				Commond.gblTransaccionStatus =  Commond.estado_lector.INACTIVO;
			
			if (decodeData != null) {
				// The logged name is "Audio" whatever the reader kind.
				String strSDKNombre = "Audio";
				Commond.fnImprimeLog(null, "onReturnDeviceInfo " + strSDKNombre);

				gblpSerial = ""; // limpia valor gobal del serial en la clase

				String strIdentificadorLector = (decodeData.get("uid") == null ? ""
						: decodeData.get("uid"));
				
				if(pAmbientePruebas) {
				    Commond.fnImprimeLog(null,"onReturnDeviceInfo pAmbientePruebas true");
				} else
					Commond.fnImprimeLog(null,"onReturnDeviceInfo pAmbientePruebas false");
				
				// test environment without reader id: a fixed test serial is used
				if (pAmbientePruebas && strIdentificadorLector.equals("")) {
					strIdentificadorLector = "1111111111";
				}
			
				// An empty uid, possible only in production after the test substitution, gives
				// 3044 whether or not a sale is running.
				if (!strIdentificadorLector.equals("")) {
					Commond.fnImprimeLog(null,"onReturnDeviceInfo uid:" + strIdentificadorLector);
					if (isTransaction) {
						if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA){
							Commond.gblisReadingInformation = false;
							return;
						}
						
						Commond.gblisReadingInformation = true;
						// The uid becomes gblpSerial through fnLanzarCheckCard, whose qpUSB
						// argument starts checkCard for every reader kind.
						fnLanzarCheckCard(qpLector.qpUSB,strIdentificadorLector);
					} else {
						String strProductID = (decodeData.get("productID") == null ? ""
								: decodeData.get("productID"));
						String strIsUsbConnected = (decodeData.get("isUsbConnected") == null ? ""
								: decodeData.get("isUsbConnected"));
						String strFirmwareVersion = (decodeData.get("firmwareVersion") == null ? ""
								: decodeData.get("firmwareVersion"));
						String strHardwareVersion = (decodeData.get("hardwareVersion") == null ? ""
								: decodeData.get("hardwareVersion"));
						String strBatteryLevel = (decodeData.get("batteryLevel") == null ? ""
								: decodeData.get("batteryLevel"));
						String strBatteryPercentage = (decodeData.get("batteryPercentage") == null ? ""
								: decodeData.get("batteryPercentage"));
						String strIsCharging = (decodeData.get("isCharging") == null ? ""
								: decodeData.get("isCharging"));

						// Identificador comes from productID, not uid; SoportaNFC is always
						// "false".
						final HashMap<String, String> MapResultado = new HashMap<String, String>();
						MapResultado.put("Identificador", strProductID);
						MapResultado.put("VersionFirmware", strFirmwareVersion);
						MapResultado.put("VersionHardware", strHardwareVersion);
						MapResultado.put("NivelBateria", strBatteryLevel);
						MapResultado.put("PorcentajeBateria", strBatteryPercentage);
						MapResultado.put("estaCargando", strIsCharging);
						MapResultado.put("USBConectado", strIsUsbConnected);
						MapResultado.put("SoportaNFC", "false");

						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpRegresaInformacionLector(MapResultado);
							}
						});
					}
				} else {
					if (isTransaction) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError("Falta identificador de dispositivo", 3044,qpOrigen.qpOrigen_qpObtenInformacionLector);
							}
						});
					} else {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError("Falta identificador de dispositivo",3044,qpOrigen.qpOrigen_qpObtenInformacionLector);
							}
						});
					}
				}
			} else {
				// No decoded data gives 3046.
				fnLanzarError("Falta información de dispositivo", 3046,qpOrigen.qpOrigen_qpObtenInformacionLector);
			}
		}

        /**
         * Any reader error resets the operation: TipoOperacion 0, state INACTIVO, parked card data
         * blanked and flags cleared, then the mapped text and code are posted with origin
         * Operacion.
         */
        @Override
        public void onError(final BBDeviceController.Error errorState, final String errorMessage) {
            Commond.gblisReadingInformation = false;
            TipoOperacion = 0;
            Commond.gblTransaccionStatus = Commond.estado_lector.INACTIVO;
            gblInterpNumeroTarjeta = "";
            gblInterpMes = "";
            gblInterpAnio = "";
            gblInterpCVV = "";
            gblInterpTitular = "";
            isTransaction = false;
            fnLanzarError(qpObtenTextoError(errorState), qpObtenCodigoError(errorState), qpOrigen.qpOrigen_Operacion);
        }

        /**
         * Interprets the reader's end-of-EMV result; during a reversal APPROVED returns
         * gblMapResultado, and DECLINED or ICC_CARD_REMOVED start qpRealizaReversa.
         */
        @Override
        public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
            Commond.gblisReadingInformation = false;
            Commond.fnImprimeLog(null, "onReturnTransactionResult:" + transactionResult.name());
            switch (transactionResult) {
                case APPROVED:
                    Commond.fnImprimeLog(null,"onReturnTransactionResult APPROVED");
                    // Outside a reversal, APPROVED posts nothing here.
                    if(isSendOnlineProcessError){

                        Commond.fnImprimeLog(null,"isSendOnlineProcessError True");

                        qplclController.fnActualizaEstadoTransaccion(false);

                        isSendOnlineProcessError = false;
                        isTransaction = false;
                        qpHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                QpayControlEventosLCL.qpRegresaTransaccion(gblMapResultado);
                            }
                        });

                    }
                    break;
                // The remaining results map to codes 3008 to 3021, 1031 for SELECT_APP_FAIL and
                // 3051 for CARD_SCHEME_NOT_MATCHED; unlisted results are ignored.
                case TERMINATED:
                    Commond.fnImprimeLog(null,"onReturnTransactionResult TERMINATED");
                    fnLanzarError("Transacción terminada por lector", 3008, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    break;
                case DECLINED:

                    if (isSendOnlineProcessError) {
                        Commond.fnImprimeLog(null,"isSendOnlineProcessError True");
                        isSendOnlineProcessError = false;
                        isTransaction = false;
                        // Runs the reversal with the credentials parked by the sale; its
                        // CodigoTransaccion check decides whether it sends or returns the map.
                        qpRealizaReversa(qplclController.gblInterpIdentificador, qplclController.gblInterpContrasena);
                    }else{
                        Commond.fnImprimeLog(null,"isSendOnlineProcessError false");
                        Commond.fnImprimeLog(null,"onReturnTransactionResult DECLINED");
                        fnLanzarError("Transacción declinada por lector", 3009, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    }
                    break;
                case CANCELED_OR_TIMEOUT:
                    Commond.fnImprimeLog(null,"onReturnTransactionResult CANCELED_OR_TIMEOUT");
                    fnLanzarError("Ocurrió un error de tiempo de espera o la transacción fue cancelada", 3010, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    break;
                case CANCELED:
                    Commond.fnImprimeLog(null,"onReturnTransactionResult CANCEL");
                    fnLanzarError("Ocurrió un error de tiempo de espera o la transacción fue cancelada", 3010, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    break;
                case TIMEOUT:
                    Commond.fnImprimeLog(null,"onReturnTransactionResult TIMEOUT");
                    fnLanzarError("Ocurrió un error de tiempo de espera o la transacción fue cancelada", 3010, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    break;
                case CAPK_FAIL:
                    Commond.fnImprimeLog(null,"onReturnTransactionResult CAPK_FAIL");
                    fnLanzarError("Error de CAPK", 3011, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    break;
                case NOT_ICC:
                    Commond.fnImprimeLog(null, "onReturnTransactionResult NOT_ICC");
                    fnLanzarError("No es una tarjeta de chip", 3012, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    break;
                case CARD_BLOCKED:
                    Commond.fnImprimeLog(null, "onReturnTransactionResult CARD_BLOCKED");
                    fnLanzarError("Tarjeta bloqueada", 3013, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    break;
                case DEVICE_ERROR:
                    Commond.fnImprimeLog(null, "onReturnTransactionResult DEVICE_ERROR");
                    fnLanzarError("Error en el dispositivo", 3014, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    break;
                case CARD_NOT_SUPPORTED:
                    Commond.fnImprimeLog(null, "onReturnTransactionResult CARD_NOT_SUPPORTED");
                    fnLanzarError("Tarjeta no soportada", 3015, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    break;
                case MISSING_MANDATORY_DATA:
                    Commond.fnImprimeLog(null, "onReturnTransactionResult MISSING_MANDATORY_DATA");
                    fnLanzarError("Falta información obligatoria", 3016, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    break;
                case NO_EMV_APPS:
                    Commond.fnImprimeLog(null, "onReturnTransactionResult NO_EMV_APPS");
                    fnLanzarError("No existen aplicaciones en la tarjeta", 3017, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    break;
                case INVALID_ICC_DATA:
                    Commond.fnImprimeLog(null, "onReturnTransactionResult INVALID_ICC_DATA");
                    fnLanzarError("Datos inválidos en chip", 3018, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    break;
                case CONDITION_NOT_SATISFIED:
                    Commond.fnImprimeLog(null, "onReturnTransactionResult CONDITION_NOT_SATISFIED");
                    fnLanzarError("Condicion no satisfecha", 3019, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    break;
                case APPLICATION_BLOCKED:
                    Commond.fnImprimeLog(null, "onReturnTransactionResult APPLICATION_BLOCKED");
                    fnLanzarError("Aplicación bloqueada", 3020, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    break;
                case ICC_CARD_REMOVED:
                    Commond.fnImprimeLog(null, "onReturnTransactionResult ICC_CARD_REMOVED");
                    if(isSendOnlineProcessError){

                        Commond.fnImprimeLog(null,"isSendOnlineProcessError True");

                        qplclController.fnActualizaEstadoTransaccion(false);

                        isSendOnlineProcessError = false;
                        isTransaction = false;
                        qpRealizaReversa(qplclController.gblInterpIdentificador, qplclController.gblInterpContrasena);

                    }else{
                        Commond.fnImprimeLog(null,"isSendOnlineProcessError false");
                        fnLanzarError("La tarjeta fue retirada antes de completar la transacción", 3021, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    }
                    break;
                case SELECT_APP_FAIL:
                    Commond.fnImprimeLog(null, "onReturnTransactionResult SELECT_APP_FAIL");
                    fnLanzarError("Error al seleccionar la aplicación de la tarjeta", 1031, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    break;
                case CARD_SCHEME_NOT_MATCHED:
                    Commond.fnImprimeLog(null, "onReturnTransactionResult CARD_SCHEME_NOT_MATCHED");
                    fnLanzarError("El esquema de la tarjeta no corresponde", 3051, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onReturnAmountConfirmResult(boolean isSuccess) {
            // Logs "true" whatever isSuccess holds.
            Commond.fnImprimeLog(null,"onReturnAmountConfirmResult:true");
        }

        @Override
        public void onRequestSelectApplication(ArrayList<String> appList) {
            // Copies and logs the application names without selecting one.
            int mSize = appList.size();
            String[] list = new String[mSize];
            Commond.fnImprimeLog(null,"onRequestSelectApplication:");
            for(int i = 0; i < mSize; i++) {
                list[i] = appList.get(i);
                Commond.fnImprimeLog(null,"onRequestSelectApplication:" + i + ":" + appList.get(i));
            }
        }

        @Override
        public void onRequestSetAmount() {
            Commond.fnImprimeLog(null,"onRequestTerminalTime");
            // A cancelled sale declines the amount step; otherwise ESPERACANTIDAD lets
            // qpDesconectaDispositivo cancel with cancelSetAmount.
            if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA) {

                bbDeviceController.cancelSetAmount();
            }else {
                fnActualizaEstadoTransaccion(Commond.estado_lector.ESPERACANTIDAD);
                BBDeviceController.TransactionType transactionType;
                transactionType = BBDeviceController.TransactionType.GOODS;


                BBDeviceController.CurrencyCharacter[] currencyCharacters = { BBDeviceController.CurrencyCharacter.M, BBDeviceController.CurrencyCharacter.X, BBDeviceController.CurrencyCharacter.N };

                Hashtable<String, Object> tags = new Hashtable<String, Object>();
                // The amount is the two-decimal text from qpRealizaTransaccion, such as "1234.50",
                // with no cashback and a goods transaction.
                tags.put("amount", gblStrMonto);
                tags.put("cashbackAmount", "");
                tags.put("transactionType", transactionType);
                tags.put("currencyCode", "484");
                tags.put("currencyCharacters", currencyCharacters);
                bbDeviceController.setAmount(tags);
            }
        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
            Commond.fnImprimeLog(null,"onRequestOnlineProcess");
            if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA) {
                return;
            }

            // Stores the reader's TLV as pDatos and builds the sale request in
            // qpEnviarTransaccion; a cancelled sale gets no reply.
            pDatos = tlv;
            qpEnviarTransaccion();
        }

        @Override
        public void onRequestTerminalTime() {
            Commond.fnImprimeLog(null,"onRequestTerminalTime");
            if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA) {
                return;
            }
            // Sends pFechaHora as stored; for USB this is the server value, not the phone time
            // used in the start options.
            bbDeviceController.sendTerminalTime(pFechaHora);
        }

        @Override
        public void onRequestFinalConfirm() {
            if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA) {
                // A cancelled sale answers false to the final confirmation.
                bbDeviceController.sendFinalConfirmResult(false);
            }else {

                Commond.fnImprimeLog(null, "onRequestFinalConfirm:true");
                bbDeviceController.sendFinalConfirmResult(true);
            }
        }

        /**
         * The empty overrides from here on ignore their events; the interface requires every
         * method.
         */
        @Override
        public void onSessionInitialized() {
        }

        @Override
        public void onSessionError(BBDeviceController.SessionError arg0, String arg1) {
        }

        @Override
        public void onAudioAutoConfigCompleted(boolean arg0, String arg1) {
        }

        @Override
        public void onBTRequestPairing() {
        }

        @Override
        public void onDeviceHere(final boolean isMPOSConnected) {
            if (isMPOSConnected) {
                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpRegresaVerificaLectorConectado(true);
                    }
                });
            }else {
                // A missing reader also clears isTransaction.
                isTransaction = false;
                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpRegresaVerificaLectorConectado(false);
                    }
                });
            }
        }

        @Override
        public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError autoconfigError) {
        }

        @Override
        public void onAudioAutoConfigProgressUpdate(double arg0) {
        }

        @Override
        public void onAudioDevicePlugged() {
        }

        @Override
        public void onAudioDeviceUnplugged() {
        }

        @Override
        public void onBarcodeReaderConnected() {
        }

        @Override
        public void onBarcodeReaderDisconnected() {
        }

        @Override
        public void onBatteryLow(BBDeviceController.BatteryStatus arg0) {
        }

        @Override
        public void onDeviceDisplayingPrompt() {
        }

        @Override
        public void onDeviceReset(boolean arg0, BBDeviceController.DeviceResetReason arg1) {

        }

        @Override
        public void onDeviceResetAlert(int arg0) {
        }

        @Override
        public void onEnterStandbyMode() {
        }

        @Override
        public void onHardwareFunctionalTestResult(int arg0, int arg1, String arg2) {
        }

        @Override
        public void onNoAudioDeviceDetected() {
        }

        @Override
        public void onPowerButtonPressed() {
        }

        @Override
        public void onPowerConnected(BBDeviceController.PowerSource arg0, BBDeviceController.BatteryStatus arg1) {

        }

        @Override
        public void onPowerDisconnected(BBDeviceController.PowerSource arg0) {

        }

        @Override
        public void onPowerDown() {
        }

        @Override
        public void onPrintDataCancelled() {
        }

        @Override
        public void onPrintDataEnd() {
        }

        @Override
        public void onRequestAmountConfirm(Hashtable<String, String> arg0) {
        }

        @Override
        public void onRequestClearDisplay() {

        }

        @Override
        public void onRequestDisplayAsterisk(int arg0) {
        }

        @Override
        public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus arg0) {
        }

        @Override
        public void onRequestDisplayText(BBDeviceController.DisplayText arg0, String arg1) {

        }

        @Override
        public void onRequestKeypadResponse() {
        }

        @Override
        public void onRequestOtherAmount(BBDeviceController.AmountInputType arg0) {
        }

        @Override
        public void onRequestPinEntry(BBDeviceController.PinEntrySource arg0) {
        }

        @Override
        public void onRequestPrintData(int arg0, boolean arg1) {
        }

        @Override
        public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone arg0) {
        }

        @Override
        public void onRequestSelectAccountType() {
        }

        @Override
        public void onRequestStartEmv() {
        }

        @Override
        public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult arg0, int arg1) {

        }

        @Override
        public void onReturnAmount(Hashtable<String, String> arg0) {
        }

        @Override
        public void onReturnApduResult(boolean arg0, Hashtable<String, Object> arg1) {

        }

        @Override
        public void onReturnBarcode(String arg0) {

        }

        @Override
        public void onReturnBatchData(String arg0) {

        }

        @Override
        public void onReturnCAPKDetail(CAPK arg0) {
        }

        @Override
        public void onReturnCAPKList(List<CAPK> arg0) {
        }

        @Override
        public void onReturnCAPKLocation(String arg0) {
        }

        @Override
        public void onReturnCancelCheckCardResult(boolean arg0) {

        }

        @Override
        public void onReturnControlLEDResult(boolean arg0, String arg1) {

        }

        @Override
        public void onReturnDebugLog(Hashtable<String, Object> arg0) {
        }

        @Override
        public void onReturnDisableAccountSelectionResult(boolean arg0) {

        }

        @Override
        public void onReturnDisableInputAmountResult(boolean arg0) {
        }

        @Override
        public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult arg0) {

        }

        @Override
        public void onReturnEmvCardDataResult(boolean arg0, String arg1) {

        }

        @Override
        public void onReturnEmvCardNumber(boolean arg0, String arg1) {
        }

        @Override
        public void onReturnEmvReport(String arg0) {
        }

        @Override
        public void onReturnEmvReportList(Hashtable<String, String> arg0) {
        }

        @Override
        public void onReturnEnableAccountSelectionResult(boolean arg0) {
        }

        @Override
        public void onReturnEnableInputAmountResult(boolean arg0) {
        }

        @Override
        public void onReturnEncryptDataResult(boolean arg0, Hashtable<String, String> arg1) {

        }

        @Override
        public void onReturnEncryptPinResult(boolean arg0, Hashtable<String, String> arg1) {

        }

        @Override
        public void onReturnFunctionKey(BBDeviceController.FunctionKey arg0) {

        }

        @Override
        public void onReturnInjectSessionKeyResult(boolean arg0, Hashtable<String, String> arg1) {

        }

        @Override
        public void onReturnNfcDataExchangeResult(boolean arg0, Hashtable<String, String> arg1) {

        }

        @Override
        public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult arg0, Hashtable<String, Object> arg1) {

        }

        @Override
        public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult arg0, String arg1) {

        }

        @Override
        public void onReturnPinEntryResult(BBDeviceController.PinEntryResult arg0, Hashtable<String, String> arg1) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean arg0) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {

        }

        @Override
        public void onReturnPrintResult(BBDeviceController.PrintResult arg0) {
        }

        @Override
        public void onReturnReadAIDResult(Hashtable<String, Object> arg0) {
        }

        @Override
        public void onReturnReadDisplaySettingsResult(boolean arg0, Hashtable<String, Object> arg1) {
        }

        @Override
        public void onReturnReadDisplayStringResult(boolean arg0, Hashtable<String, String> arg1) {
        }

        @Override
        public void onReturnReadGprsSettingsResult(boolean arg0, Hashtable<String, Object> settings) {
        }

        @Override
        public void onReturnReadTerminalSettingResult(Hashtable<String, Object> arg0) {
        }

        @Override
        public void onReturnReadWiFiSettingsResult(boolean arg0, Hashtable<String, Object> arg1) {

        }

        @Override
        public void onReturnRemoveCAPKResult(boolean arg0) {
        }

        @Override
        public void onReturnReversalData(String arg0) {
        }

        @Override
        public void onReturnSetPinPadButtonsResult(boolean arg0) {
        }

        @Override
        public void onReturnSetPinPadOrientationResult(boolean arg0) {
        }

        @Override
        public void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> arg0) {
        }

        @Override
        public void onReturnUpdateCAPKResult(boolean arg0) {
        }

        @Override
        public void onReturnUpdateDisplaySettingsProgress(double arg0) {
        }

        @Override
        public void onReturnUpdateDisplaySettingsResult(boolean arg0, String arg1) {
        }

        @Override
        public void onReturnUpdateDisplayStringResult(boolean arg0, String arg1) {
        }

        @Override
        public void onReturnUpdateGprsSettingsResult(boolean arg0, Hashtable<String, BBDeviceController.TerminalSettingStatus> settingStatus) {
        }

        @Override
        public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus arg0) {
        }

        @Override
        public void onReturnUpdateTerminalSettingsResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> arg0) {
        }

        @Override
        public void onReturnUpdateWiFiSettingsResult(boolean arg0, Hashtable<String, BBDeviceController.TerminalSettingStatus> arg1) {
        }

        @Override
        public void onReturnVasResult(BBDeviceController.VASResult arg0, Hashtable<String, Object> arg1) {

        }

        @Override
        public void onSerialConnected() {
        }

        @Override
        public void onSerialDisconnected() {
        }

        @Override
        public void onWaitingReprintOrPrintNext() {
        }
    }

    /*
     * Eventos para la interfaz del SDK.
     * */
    public interface QpayControlEventos {
        /**
         * In this class it is called after a reversal's APPROVED, or when qpRealizaReversa returns
         * a result it does not reverse.
         */
        void qpRegresaTransaccion(HashMap<String, String> respuestaQPay);
        void qpRegresaInformacionLector(HashMap<String, String> respuestaQPay);
        /**
         * Receives either the bonded devices filtered by name or BLE scan results.
         */
        void qpRegresaDispositivos(List<BluetoothDevice> respuestaQPay);
        void qpRegresaConectaDispositivo();
        void qpRegresaDesconectaDispositivo();
        void qpRegresaDetenerEscaneo();
        void qpRegresaEscaneoTiempoAgotado();
        void qpRegresaCancelacion(HashMap<String, String> respuestaQPay);
        void qpRegresaFirma(HashMap<String, String> respuestaQPay);
        void qpRegresaVerificaLectorConectado(boolean pRespuesta);
        void qpRegresaHistorial(HashMap<String, HashMap> respuestaQPay);
        void qpRegresaVaucher(HashMap respuestaQPay);
        void qpRegresaVentaServicio(HashMap<String, String> respuestaQPay);
        void qpRegresaSaldoServicio(HashMap<String, String> respuestaQPay);
        void qpRegresaCatalogoServicios(HashMap<String, Object> respuestaQPay);
        void qpRegresaHistorialServicios(HashMap<String, HashMap> respuestaQPay);
        void qpRegresaVaucherServicios(HashMap respuestaQPay);
        void qpRegresaEstadoServicio(HashMap<String, String> respuestaQPay);
        void qpRegresaReversa(HashMap<String, String> respuestaQPay);
        void qpRegresaDevolucion(HashMap<String, String> respuestaQPay);
        void qpRegresaVentaECommerce(HashMap<String, String> respuestaQPay);
        void qpRegresaDevolucionECommerce(HashMap<String, String> respuestaQPay);
        void qpRegresaCancelacionECommerce(HashMap<String, String> respuestaQPay);
        /**
         * Status codes posted in this class lie between 101 and 121.
         */
        void qpMostrarEstadoTexto(int intCodigo, String strTexto);
        /**
         * Every failure in this class arrives here, always on the handler thread.
         */
        void qpError(String strError,int codigoError, qpOrigen OrigenError);
    }

    // Ids double as TipoOperacion codes: the Id marks a pending rerun and Id plus 100 a pending
    // resend; qpObtenDispositivos and qpDetenerEscaneo share 30.
    public enum qpOrigen {
        qpOrigen_qpObtenEstadoServicio(31),
        qpOrigen_qpObtenEstadoServicio_nivel1(38),
        qpOrigen_qpObtenVaucher(29),
        qpOrigen_qpObtenVaucher_nivel1(42),
        qpOrigen_qpObtenVaucherServicios(201),
        qpOrigen_qpObtenVaucherServicios_nivel1(124),
        qpOrigen_qpRealizaDevolucion(19),
        qpOrigen_qpRealizaDevolucion_nivel1(45),
        qpOrigen_qpRealizaDevolucionECommerce(25),
        qpOrigen_qpRealizaDevolucionECommerce_nivel1(46),
        qpOrigen_qpRealizaCancelacion(17),
        qpOrigen_qpRealizaReversa(18),
        qpOrigen_qpRealizaReversa_nivel1(52),
        qpOrigen_qpRealizaCancelacion_nivel1(43),
        qpOrigen_qpRealizaCancelacionECommerce(23),
        qpOrigen_qpRealizaCancelacionECommerce_nivel1(44),
        qpOrigen_qpObtenDispositivos(30),
        qpOrigen_qpObtenHistorial(27),
        qpOrigen_qpObtenHistorial_nivel1(40),
        qpOrigen_qpObtenHistorialServicios(202),
        qpOrigen_qpObtenHistorialServicios_nivel1(126),
        qpOrigen_qpObtenCatalgoServicios_nivel1(122),
        qpOrigen_qpObtenCatalgoServicios(203),
        qpOrigen_qpRealizaVentaServicio(204),
        qpOrigen_qpRealizaVentaServicio_nivel1(49),
        qpOrigen_qpbtenSaldoServicios(205),
        qpOrigen_qpbtenSaldoServicios_nivel1(51),
        qpOrigen_qpProcesaFirma(15),
        qpOrigen_qpProcesaFirma_nivel1(41),
        qpOrigen_qpRealizaTransaccion(13),
        qpOrigen_qpRealizaTransaccion_nivel1(36),
        qpOrigen_qpRealizaTransaccion_nivel2(113),
        qpOrigen_qpRealizaTransaccion_nivel3(120),
        qpOrigen_qpRealizaVentaECommerce(21),
        qpOrigen_qpRealizaVentaECommerce_nivel1(39),
        qpOrigen_qpDetenerEscaneo(30),
        qpOrigen_qpConectaDispositivo(7),
        qpOrigen_qpReanudaOperacion(117),
        qpOrigen_qpOperacionSecuridad(35),
        qpOrigen_qpOperacionSecuridad_nivel1(37),
        qpOrigen_qpObtenInformacionLector(119),
        qpOrigen_qpDesconectaDispositivo(121),
        qpOrigen_qpObtenerFechayHora(118),
        qpOrigen_Operacion(34);

        /**
         * Compared as a plain int with TipoOperacion.
         */
        public final int Id;

        qpOrigen(int id) {
            Id = id;
        }
    }

    // Separate from BBDeviceController.CheckCardMode, which is the type the reader calls in this
    // class take.
    public enum qpCheckCardMode {
        SWIPE_OR_INSERT,
        SWIPE,
        INSERT,
        TAP
    }
}
