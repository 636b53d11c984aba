package mx.calmeria.qpaysdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.bbpos.bbdevice.BBDeviceController;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;

import org.json.JSONException;

public class QpayControlador extends Transaccion {

    /**
     * Tipo de lector a usar por la aplicación:
     * <ul>
     * <li>qpAudio</li>
     * <li>qpBluetooth</li>
     * <li>qpBluetoothBLE</li>
     * <li>qpUSB</li>
     * </ul>
     */
    public enum qpLector{
        qpAudio,
        qpBluetooth,
        qpBluetoothBLE,
        qpUSB
    }
    /**
     * Ambiente de trabajo
     * <ul>
     * <li>qpPRODUCCION</li>
     * <li>qpPRUEBAS</li>
     * </ul>
     */
    public enum qpAmbiente{
        qpPRODUCCION,
        qpPRUEBAS
    }

    private static QpayControlEventos QpayControlEventosLCL;

    /**
     * Created with the no-arg constructor, so it binds to the Looper of the thread that first
     * loads this class; every listener callback here is posted to that thread.
     */
    private static Handler qpHandler = new Handler();
    private static qpLector tipoLector;
    private static QpayControlador qplclController;
    String tag = "qpSDK Controlador";

    protected static Util ClsUtil = null;
    /*Se activa al enviar al lector el resultado online de una reversa*/
    private static boolean isSendOnlineProcessError= false;

    protected static BBDeviceController bbDeviceController;

    /**
     * Holds 36 single-character entries: A to Z, then 0 to 9.
     */
    protected static final String[] DEVICE_NAMES = new String[]{
            "A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","0","1","2","3","4","5","6","7","8","9",
    };

    /**
     * Fixed three-entry table filled once at class load; valid indexes are 0 to 2.
     */
    private static int[] pPlanOpciones;
    static{
        pPlanOpciones = new int[3];
        pPlanOpciones[0] = 0;
        pPlanOpciones[1] = 3;
        pPlanOpciones[2] = 5;
    }

    private QpayControlador(Context qpContexto,QpayControlEventos manejadorEventos, qpLector TipoLector, qpAmbiente TipoAmbiente){
        qpGblContexto = qpContexto;
        isTransaction = false;
        ClsUtil = new Util(TipoAmbiente);
        Commond.fnImprimeLog(null,"llama de nuevo a QpayControlador");
        // Only Bluetooth, BLE and USB get a BBDeviceController and a listener here; pAudioActivo
        // is cleared only for the two Bluetooth kinds.
        if (TipoLector == qpLector.qpBluetooth || TipoLector == qpLector.qpBluetoothBLE){
            pAudioActivo = false;
            bbDeviceController = BBDeviceController.getInstance(qpContexto, new qpUSBController());
            QpayControlEventosLCL = manejadorEventos;
        } else if (TipoLector == qpLector.qpUSB){
            QpayControlEventosLCL = manejadorEventos;
            bbDeviceController = BBDeviceController.getInstance(qpContexto, new qpUSBController());
        }
    }

    /**
     * The flags are cleared at once, but the listener hears of the error later, when the handler
     * runs the posted task.
     */
    private void fnLanzarError(final String strError,final int intError,final qpOrigen OrigenError){
        isTransaction = false;
        Commond.gblisReadingInformation = false;
        qpHandler.post(new Runnable() {
            @Override
            public void run(){
                QpayControlEventosLCL.qpError(strError,intError,OrigenError);
            }
        });
    }

    /**
     * Synchronized on this instance; the boolean overload below writes a different field and is
     * not synchronized.
     */
    private synchronized void fnActualizaEstadoTransaccion( final Commond.estado_lector gblTransaccionStatus) {
        Commond.gblTransaccionStatus = gblTransaccionStatus;
    }
    private void fnMostrarActualizacionTexto(final int intCodigo, final String strTexto){
        qpHandler.post(new Runnable() {
            @Override
            public void run(){
                QpayControlEventosLCL.qpMostrarEstadoTexto(intCodigo,strTexto);
            }
        });
    }

    protected void fnActualizaClaveEstado(int gblActualizaClave){
        ActualizaClave = gblActualizaClave;
    }
    protected void fnTipoOperacionEstado(int gblTipoOperacion){
        TipoOperacion = gblTipoOperacion;
    }
    protected void fnEMVFullReversa(String strEMVData, HashMap gblMapResultadoExtra){
        if(strEMVData.equals(""))
            strEMVData = "8A023030";
        gblMapResultado = new HashMap<>();
        gblMapResultado = gblMapResultadoExtra;
        if (tipoLector == qpLector.qpBluetooth || tipoLector == qpLector.qpBluetoothBLE){
            // The flag is raised before sendOnlineProcessResult so reader callbacks fired by the
            // send can tell a reversal result from a normal one.
            isSendOnlineProcessError = true;
            bbDeviceController.sendOnlineProcessResult(strEMVData);
            isSendOnlineProcessError = true;
        }else if (tipoLector == qpLector.qpUSB){
            isSendOnlineProcessError = true;
            bbDeviceController.sendOnlineProcessResult(strEMVData);
        }else {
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

    public void qpVerificaLectorConectado() {
        if (tipoLector == qpLector.qpBluetooth || tipoLector == qpLector.qpBluetoothBLE){
            bbDeviceController.isDeviceHere();
        } else if (tipoLector == qpLector.qpUSB){
            bbDeviceController.isDeviceHere();
        }else {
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
     * Any KeyStoreException yields false, so callers cannot tell a missing alias from a failed
     * lookup.
     */
    protected boolean fnExisteClaveSim(String pAlias) {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            return keyStore.containsAlias(pAlias);
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * A failed delete is only logged; the caller gets no signal that the entry may still exist.
     */
    protected void fnEliminarClaveSim(String pAlias){
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.deleteEntry(pAlias);
        } catch (KeyStoreException e) {
            Commond.fnImprimeLog(null,Log.getStackTraceString(e));
        }
    }
    /**
     * Runs the operation recorded in TipoOperacion, unless ActualizaClave is 1, in which case only
     * the key is renewed first.
     */
    protected void fnContinuaOperacion(){
        Commond.fnImprimeLog(null,"fnContinuaOperacion:"+TipoOperacion);
        if (ActualizaClave == 1) {
            Commond.fnImprimeLog(null,"ActualizaClave 1, Actualizar clave sin ECDH");
            qpHandler.post(new Runnable() {
                @Override
                public void run(){
                    QpayControlEventosLCL.qpMostrarEstadoTexto(101,"Asegurando canal");
                }
            });

            // Both resets must happen before the fetch, so the next fnContinuaOperacion takes the
            // switch branch instead of requesting the key again.
            ActualizaClave = 0;
            fnActualizaClaveEstado(0);

            // The store is the private "QpayALMACEN" preferences file, keyed per identifier
            // through its hash.
            SharedPreferences.Editor editor = qpGblContexto.getSharedPreferences("QpayALMACEN", Context.MODE_PRIVATE).edit();
            editor.putString("qpClave" + Util.qpObtenHASH(gblInterpIdentificador), "");
            editor.apply();
            String strURL = Util.obtenerURL(pAmbientePruebas);
            try {
                // This branch ends after the fetch; the pending TipoOperacion is not run here and
                // stays set for the next call.
                Util.fnObtenerClaveBackground(gblInterpIdentificador, strURL, qpGblContexto, "1", gblInterpContrasena, qpHandler,qplclController,QpayControlEventosLCL);
            } catch (JSONException | NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | IOException e) {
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
            switch (TipoOperacion){
                // Operation 1 is accepted but does nothing here.
                case 1:
                break;
                case 13:
                    // A null fallback flag is treated as "0"; any other value selects the
                    // qpRealizaTransaccion overload with the trailing true.
                    if (gblpFallBack == null)
                        gblpFallBack = "0";
                    if (gblpFallBack.equals("0")){
                        qplclController.qpRealizaTransaccion(gblInterpIdentificador,gblInterpContrasena,gblInterpMonto,gblInterpReferencia,gblInterpDiferimiento,gblInterpPlan,gblInterpNumeroPagos);
                    }else{
                        qplclController.qpRealizaTransaccion(gblInterpIdentificador,gblInterpContrasena,gblInterpMonto,gblInterpReferencia,gblInterpDiferimiento,gblInterpPlan,gblInterpNumeroPagos,true);
                    }
                    break;
                case 110:
                    Commond.fnImprimeLog(null,"case 110:"+gblInterpIdentificador);
                    fnCompletaTransaccion(0);
                    break;
                case 25:
                    qplclController.qpRealizaDevolucionECommerce(gblInterpIdentificador,gblInterpContrasena,gblInterpNumeroTransaccion,gblInterpMonto,gblInterpCodigoAprobacion,gblInterpFechaTransaccion,gblInterpHoraTransaccion,gblInterpReferencia);
                    break;
                case 23:
                    qplclController.qpRealizaCancelacionECommerce(gblInterpIdentificador,gblInterpContrasena,gblInterpNumeroTransaccion,gblInterpMonto,gblInterpCodigoAprobacion,gblInterpFechaTransaccion,gblInterpHoraTransaccion,gblInterpReferencia);
                    break;
                case 21:
                    qplclController.qpRealizaVentaECommerce(gblInterpIdentificador, gblInterpContrasena, gblInterpMonto, gblInterpReferencia,gblInterpNumeroTarjeta,gblInterpMes,gblInterpAnio,gblInterpCVV,gblInterpTitular,gblInterpDiferimiento,gblInterpPlan,gblInterpNumeroPagos);
                    break;
                case 19:
                    qplclController.qpRealizaDevolucion(gblInterpIdentificador,gblInterpContrasena,gblInterpNumeroTransaccion,gblInterpMonto,gblInterpCodigoAprobacion,gblInterpFechaTransaccion,gblInterpHoraTransaccion,gblInterpReferencia);
                    break;
                case 17:
                    qplclController.qpRealizaCancelacion(gblInterpIdentificador, gblInterpContrasena, gblInterpNumeroTransaccion, gblInterpMonto, gblInterpCodigoAprobacion, gblInterpFechaTransaccion, gblInterpHoraTransaccion, gblInterpReferencia);
                    break;
                case 111:
                    Commond.fnImprimeLog(null, "case 111:" + gblInterpIdentificador);
                    fnCompletaTransaccion(1);
                    break;
                case 113:
                    Commond.fnImprimeLog(null,"case 113:"+gblInterpIdentificador);
                    fnCompletaTransaccion(3);
                    break;
                case 29:
                    qplclController.qpObtenVaucher(gblInterpIdentificador,gblInterpContrasena,gblInterpNumeroTransaccion,gblInterpCodigoAprobacion,gblInterpFechaTransaccion,gblInterpHoraTransaccion);
                break;
                case 27:
                    qplclController.qpObtenHistorial(gblInterpIdentificador,gblInterpContrasena,gblInterpNumeroTransaccion,gblInterpFechaInicio,gblInterpFechaFin,gblInterpIdAConsultar);
                    break;
                case 31:
                    qplclController.qpObtenEstadoServicio(gblInterpIdentificador,gblInterpContrasena);
                    break;
                case 115:
                    Commond.fnImprimeLog(null,"case 115:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(115);
                    break;
                case 201:
                    qplclController.qpObtenVaucherServicios(gblInterpIdentificador,gblInterpContrasena,gblInterpNumeroTransaccion,gblInterpCodigoAprobacion,gblInterpFechaTransaccion,gblInterpHoraTransaccion);
                    break;
                case 117:
                    Commond.fnImprimeLog(null,"case 117:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(117);
                    break;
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
                case 204:
                    qplclController.qpRealizaVentaServicio(gblInterpIdentificador,gblInterpContrasena,gblInterpPlataforma,gblInterpProducto_id,gblInterpCuenta,gblInterpMonto);
                    break;
                case 123:
                    Commond.fnImprimeLog(null,"case 123:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(123);
                    break;
                case 205:
                    qplclController.qpObtenSaldoServicio(gblInterpIdentificador,gblInterpContrasena,qplclController.gblInterpPlataforma);
                    break;
                case 125:
                    Commond.fnImprimeLog(null,"case 125:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(125);
                    break;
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
                // 303, 304 y 305 continuan en cascada hasta la renovacion de la clave (case 100)
                case 303:
                    // No break follows, so 303 runs fnCompletaEnvioTransaccion for 303, 304 and
                    // 305 and then the key renewal of case 100; 304 skips only the first call.
                    Commond.fnImprimeLog(null,"case 303:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(303);
                case 304:
                    Commond.fnImprimeLog(null,"case 304:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(304);
                case 305:
                    Commond.fnImprimeLog(null,"case 305:"+gblInterpIdentificador);
                    fnCompletaEnvioTransaccion(305);
                case 100:
                    // Resetting to 0 matters because 0 has no case: calling again without setting
                    // a new operation lands in default and posts error 3047.
                    TipoOperacion = 0;
                    Commond.fnImprimeLog(null,"Eliminar clave publica y obtener nueva");
                    SharedPreferences.Editor editor = qpGblContexto.getSharedPreferences("QpayALMACEN", Context.MODE_PRIVATE).edit();
                    String gblQPAY_CLAVEPUBLICA = "qpClave" + Util.qpObtenHASH(gblInterpIdentificador);
                    Commond.fnImprimeLog(null,"case 100:"+gblInterpIdentificador);
                    Commond.fnImprimeLog(null,"qpClave:"+gblQPAY_CLAVEPUBLICA);
                    // The stored key is overwritten with an empty string, not removed, so readers
                    // of "qpClave"+hash find the key present but empty.
                    editor.putString(gblQPAY_CLAVEPUBLICA, "");
                    editor.apply();
                    String strURL = Util.obtenerURL(pAmbientePruebas);
                    try {
                        // Case 100 fetches the key with "0"; the ActualizaClave branch above uses
                        // "1". Exceptions are reported through the listener as error 3040, never
                        // rethrown.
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
                // Unknown codes, including the 0 left by case 100, end here, so the caller must
                // invoke the operation again.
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

}
