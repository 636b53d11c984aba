package mx.calmeria.qpaysdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.bbpos.bbdevice.BBDeviceController;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener, reader type and device controller live in static fields, so every instance shares
 * them.
 */
public class QpayControlador extends Transaccion {
    private static QpayControlador qplclController;
    private static QpayControlEventos QpayControlEventosLCL;

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class. On
     * Android that thread must have a Looper, or construction throws. All listener callbacks here
     * are delivered through this handler.
     */
    private static Handler qpHandler = new Handler();

    /**
     * When this is unset, reader methods either do nothing or report error 4016, depending on the
     * method.
     */
    private static qpLector tipoLector;
    private static boolean isSendOnlineProcessError = false;
    public enum qpLector {
        qpAudio,
        qpBluetooth,
        qpBluetoothBLE,
        qpUSB
    }

    /**
     * This must be assigned before any reader method is called. The methods here use it without a
     * null check.
     */
    protected static BBDeviceController bbDeviceController;
    String tag = "qpSDK Controlador";

    public void qpRealizaVentaECommerce(String pIdentificador, String pContrasena, double pMonto, String pReferencia, String pNumeroTarjeta, String pMes, String pAnio, String pCVV, String pTitular, int pDiferimiento, int pPlan, int pNumeroPagos) {
        isTransaction = false;
        Commond.fnImprimeLog(null,"pTitular:"+pTitular);
        if(pTitular == null){
            pTitular = "";
        }
        TipoOperacion = 0;
        if (Util.fnValidarIdentificador(pIdentificador)) {
            // The identifier is lowercased before hashing, so the stored key name is the same
            // whatever case the caller uses. The key is stored under "qpClave" plus that hash.
            pIdentificador = pIdentificador.toLowerCase(Locale.getDefault());
            String tmpClaveName = "qpClave" + Util.qpObtenHASH(pIdentificador);
            gblpClavePublica = sdkConfiguracion.getString(tmpClaveName, "");
            if(gblpClavePublica.equals("")){
                // No public key stored yet: keep the data and request the key first
                TipoOperacion = 21;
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
                // On this path only the identifier has been validated. Password, amount, card data
                // and reference are stored as given, and the checks below run only once a key is
                // stored.
                qpObtenClave(pIdentificador,pContrasena);
                return;
            }
        }else{
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido",2001, qpOrigen.qpOrigen_qpRealizaVentaECommerce);
            return;
        }
        // Checks run in a fixed order and only the first failure is reported. Reordering them
        // changes which error code the caller gets for input with several problems.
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
            // A null hash is treated as a processing failure, with 3042 for the identifier and
            // 3043 for the password.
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
                // The amount is fixed to two decimals in the device locale, whose decimal
                // separator may be a comma. For example, 1234.5 gives "1234,50" and then
                // "1234.50". The %.2f pattern has no grouping flag, so only the decimal separator
                // is replaced.
                tmpMonto = String.format(Locale.getDefault(), "%.2f", pMonto);
                tmpMonto = tmpMonto + "";
                tmpMonto = tmpMonto.replace(",",".");
                datosJSON = new JSONObject();
                // The status text is posted before encryption starts, so the listener sees it even
                // if encryption then fails.
                qpHandler.post(new Runnable() {
                    public final void run() {
                        QpayControlEventosLCL.qpMostrarEstadoTexto(106, "Realizando transacción eCommerce");
                    }
                });
                try {
                    // Only a hash of the password is sent. The card fields travel in plain form
                    // inside this JSON, which is then encrypted as a whole.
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
                    // org.json writes "/" as "\/"; removing every backslash from the JSON text
                    // undoes that before encryption, and it also removes any backslash inside a
                    // value.
                    gblpDataPlano = gblpDataPlano.replace("\\","");
                    dataPlano = gblpDataPlano;
                    // pHash is computed from the same stored key string that is passed to the
                    // encryption call below.
                    tmpHash = Util.qpObtenHASH(gblpClavePublica);
                    datosCifrados = Util.qpRSAEncryptBlocks(gblpClavePublica,dataPlano);
                    // A null or empty encryption result is reported as 3031, the same code used
                    // for a JSON failure.
                    if(datosCifrados != null) {
                        if(!datosCifrados.equals("")) {
                            dataToSend = new JSONObject();
                            dataToSend.put("pID", gblpIdentificadorHash);
                            dataToSend.put("pData", datosCifrados);
                            dataToSend.put("pHash",tmpHash);
                            String jsonURL = Util.obtenerURL(pAmbientePruebas);
                            // Once the encrypted request is built, card number, expiry, CVV and
                            // holder are blanked in the gblInterp fields. Identifier and password
                            // stay, along with amount, reference and plan values set earlier.
                            TipoOperacion = 121;
                            ActualizaClave = 0;
                            qplclController.gblInterpIdentificador = pIdentificador;
                            qplclController.gblInterpContrasena = pContrasena;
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
    public void qpObtenInformacionLector(){
        isTransaction = false;
        fnActualizaEstadoTransaccion(Commond.estado_lector.INACTIVO);
        fnMostrarActualizacionTexto(107,"Obteniendo información del lector");
        Commond.fnImprimeLog(null,"qpObtenInformacionLector");
        // Only Bluetooth readers set the reading flag and the OBTENERIDLECTOR state. USB just
        // requests the info, and audio or an unset reader gets only the status text.
        if (tipoLector == qpLector.qpBluetooth || tipoLector == qpLector.qpBluetoothBLE) {
            Commond.gblisReadingInformation = true;
            fnActualizaEstadoTransaccion(Commond.estado_lector.OBTENERIDLECTOR);
            bbDeviceController.getDeviceInfo();
        } else if(tipoLector == qpLector.qpUSB){
            bbDeviceController.getDeviceInfo();
        }
    }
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
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            // The adapter may not be available yet, so it is queried again on each try
            for(int i = 1; i < 30; i++) {
                if (BluetoothAdapter.getDefaultAdapter() != null) {
                    Commond.fnImprimeLog(tag, "Bluetooth is enable");
                    return 1;
                }
                Commond.fnImprimeLog(tag, "Device does not support Bluetooth");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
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
        return 2;
    }
    public void qpConectaDispositivo(final BluetoothDevice qpDispositivo){
        if(tipoLector == qpLector.qpBluetooth || tipoLector == qpLector.qpBluetoothBLE) {
            if(qpDispositivo == null) {
                fnLanzarError("El dispositivo bluetooth es null", -1801, qpOrigen.qpOrigen_qpConectaDispositivo);
            }else{
                // BLE and classic Bluetooth follow the same path: check the adapter, then
                // connectBT.
                if(tipoLector == qpLector.qpBluetoothBLE) {
                    qpHandler.post(new Runnable() {
                        public final void run() {
                            // This runs on the qpHandler thread, so that thread stays blocked
                            // while the check polls, for up to about 14.5 s.
                            int resultadoBluetooth = fnVerificaBluetooth();

                                if (resultadoBluetooth == 1) {
                                    bbDeviceController.connectBT(qpDispositivo);
                                } else if (resultadoBluetooth == 2) {
                                    fnLanzarError("Recurso BT no habilitado", -1803, qpOrigen.qpOrigen_qpConectaDispositivo);
                                } else if (resultadoBluetooth == 3) {
                                    fnLanzarError("Recurso BT no disponible", -1804, qpOrigen.qpOrigen_qpConectaDispositivo);
                                }
                        }
                    });
                } else {
                    qpHandler.post(new Runnable() {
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
                    });
                }
            }
        }else if(tipoLector == qpLector.qpUSB){
            bbDeviceController.startUsb();
        }else if(tipoLector == qpLector.qpAudio){
            fnLanzarError("La función está deshabilitada para dispositivos de Audio",4001, qpOrigen.qpOrigen_qpConectaDispositivo);
        }
    }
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
            bbDeviceController.stopAudio();
        }
    }
    public void qpDesconectaDispositivo(){
        Commond.fnImprimeLog(tag,"qpDesconectaDispositivo-Inabilitado");
        if(tipoLector == qpLector.qpBluetooth || tipoLector == qpLector.qpBluetoothBLE) {
            if(isTransaction){
                // Cancelling is possible only while the state ranks below LECTURADATOS. From that
                // stage on, no cancel is sent, and PROCESANDOBANCO only shows text 120. The
                // Bluetooth link is dropped in both cases.
                if(Commond.gblTransaccionStatus.getValue() < Commond.estado_lector.LECTURADATOS.getValue()) {
                    // In this branch isTransaction is cleared before the reader is told to cancel.
                    // The USB branch clears it after.
                    isTransaction = false;
                    if (Commond.gblTransaccionStatus == Commond.estado_lector.ESPERATARJETA) {
                        fnCancelarCheckCard(qpLector.qpBluetooth);
                    } else if (Commond.gblTransaccionStatus == Commond.estado_lector.ESPERACANTIDAD) {
                        bbDeviceController.cancelSetAmount();
                    } else if (Commond.gblTransaccionStatus == Commond.estado_lector.OBTENERIDLECTOR) {
                        fnCancelarCheckCard(qpLector.qpBluetooth);
                    } else {
                        // Every state except ESPERACANTIDAD cancels through fnCancelarCheckCard.
                        fnCancelarCheckCard(qpLector.qpBluetooth);
                    }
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
            isTransaction = false;
            Commond.gblisReadingInformation = false;
            bbDeviceController.disconnectBT();
        } else if(tipoLector == qpLector.qpUSB){
            Commond.fnImprimeLog(tag,"Commond.gblTransaccionStatus:" + Commond.gblTransaccionStatus.name());
            if(isTransaction){
                // This uses the same stage rule as the Bluetooth branch. States other than
                // ESPERATARJETA and ESPERACANTIDAD get no reader-side cancel, yet are still marked
                // CANCELADA.
                if(Commond.gblTransaccionStatus.getValue() < Commond.estado_lector.LECTURADATOS.getValue()) {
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
            fnLanzarError("No se ha definido un tipo de lector",4016, qpOrigen.qpOrigen_qpDesconectaDispositivo);
        }
    }

    /**
     * These helpers shadow the outer methods of the same names for code inside this listener.
     */
    class qpUSBController implements BBDeviceController.BBDeviceControllerListener{
        private void fnMostrarActualizacionTexto(final int intCodigo,final String strTexto) {
            qpHandler.post(new Runnable() {
                public final void run() {
                    QpayControlEventosLCL.qpMostrarEstadoTexto(intCodigo, strTexto);
                }
            });
        }
        private void fnLanzarError(final String strError,final int intError,final qpOrigen OrigenError) {
            // Flags are cleared at once, before the posted callback runs, so state is reset even
            // if the listener is slow.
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
         * synchronized locks only this listener instance, not the outer class or other callers
         * that write the same field.
         */
        private synchronized void fnActualizaEstadoTransaccion(Commond.estado_lector gblTransaccionStatus) {
            Commond.gblTransaccionStatus = gblTransaccionStatus;
        }

    }

    /*
    * Eventos para la interfaz del SDK.
    * */

    public interface QpayControlEventos {
        void qpRegresaTransaccion(HashMap<String, String> respuestaQPay);
        void qpRegresaInformacionLector(HashMap<String, String> respuestaQPay);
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
        void qpMostrarEstadoTexto(int intCodigo, String strTexto);
        void qpError(String strError,int codigoError, qpOrigen OrigenError);
    }
}
