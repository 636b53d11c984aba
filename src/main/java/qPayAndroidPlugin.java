/*
 * Connects a Cordova JavaScript layer to the QpayControlador card-reader controller. execute maps
 * each action name to a controller call, and the controller answers later through the
 * QpayControlEventos methods implemented below. Most answers go to callbackContextAux, the
 * callback of the latest execute call, so each request must finish before the next one starts, or
 * its answer reaches the newer caller. The controller, the scanned device list and two long-lived
 * callbacks are static fields shared by every plugin instance. A usual order is initEnvironment,
 * qpObtenDispositivos, then qpConectaDispositivo with an index into the returned names, then
 * transaction, signature, cancellation, refund, history or voucher calls.
 */
import android.bluetooth.BluetoothDevice;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mx.calmeria.qpaysdk.QpayControlador;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object both sends requests and receives their results: the plugin passes itself as the
 * listener argument to ObtenerInstancia.
 */
public class qPayAndroidPlugin extends CordovaPlugin implements QpayControlador.QpayControlEventos {


    /**
     * Log tag used for error, transaction and status-message logs; the other logs use literal
     * tags.
     */
    String tag = "ImplementQpaySDK";
    //ID de usuario Cuenta asignada para conectarse a QPay
    protected static String IdUser = "usuario@comercio.example";
    //Contraseña asignada para conectarse a QPay
    protected static String pPassword = "YOUR_QPAY_PASSWORD";

    /**
     * Shadows the CordovaPlugin field of the same name and is set at the end of initialize.
     * qpObtenVersionSDK uses it to reach the UI thread, and execute uses it to get the Activity
     * for ObtenerInstancia.
     */
    private CordovaInterface cordova;

    /**
     * Overwritten by every execute call, and most controller events answer on it. success and
     * error close a Cordova callback, so any later result for the same request is ignored.
     */
    CallbackContext callbackContextAux;
    private CordovaWebView webView;
    /**
     * Chooses the USB or Bluetooth reader whenever a controller is built. It starts false, so the
     * controller from initialize always uses Bluetooth, and only initEnvironment changes it.
     */
    private boolean conexionUSB = false;


    /**
     * Static, so a controller built by one plugin instance is reused by the next. initialize keeps
     * an existing one, while initEnvironment and reiniciar replace it.
     */
    protected static QpayControlador qplclController;

    /**
     * Devices from the latest scan, in the same order as the names in listDevices.
     * qpConectaDispositivo indexes into this list, so it is null until qpRegresaDispositivos has
     * run.
     */
    protected static List<BluetoothDevice> foundDevices;
    protected static List<String> listDevices;

    /**
     * Callback kept open from initEnvironment; qpMostrarEstadoTexto streams transaction status
     * text on it, and it is null until initEnvironment runs.
     */
    protected static CallbackContext callBackTransactionServiceMessages;
    /**
     * Answered when the reader disconnects; set by qpayInitListenerDesconectDevice and also by the
     * environment action.
     */
    protected static CallbackContext callbackContextDeviceDisconected;


    /**
     * Builds a test-environment controller only when none exists yet, then records cordova and
     * webView.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        QpayControlador.qpAmbiente pAmbiente = QpayControlador.qpAmbiente.qpPRUEBAS;
        //Inicializando objeto
        Log.i("Initialize ","qPay Plugin");

        if (qplclController == null) {
            if (conexionUSB){
                qplclController = QpayControlador.ObtenerInstancia(cordova.getActivity(), this, pAmbiente, QpayControlador.qpLector.qpUSB);
            }else{
                qplclController = QpayControlador.ObtenerInstancia(cordova.getActivity(), this, pAmbiente, QpayControlador.qpLector.qpBluetooth);
            }

        }
        super.initialize(cordova, webView);
        this.cordova = cordova;
        this.webView = webView;



    }



    /**
     * Dispatches on the exact action name and reads parameters from the first element of args as a
     * JSON object. A missing key makes the getters throw JSONException out of execute; only the
     * qpProcesaFirma branch and the conexionUSB read catch it. Returning true only means the
     * action was recognised, because the answer comes later through a controller event; unknown
     * names return false.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        Log.i("PLUGIN EXECUTE SUCCESS", "Executing method "+action );
        Log.i("ARGUMENTS FOR QPAY METHODS ", String.valueOf(args.length()));
        //Inicializamos el callback de qpay
        callbackContextAux = callbackContext;


        // Rebuilds the controller in the test environment with the current reader type and sends
        // no result to this callback.
        if (action.equals("reiniciar")) {
            qplclController = null;
            QpayControlador.qpAmbiente pAmbiente = QpayControlador.qpAmbiente.qpPRUEBAS;
            if(conexionUSB){
                qplclController = QpayControlador.ObtenerInstancia(cordova.getActivity(),this, pAmbiente, QpayControlador.qpLector.qpUSB);
            }else {
                qplclController = QpayControlador.ObtenerInstancia(cordova.getActivity(),this, pAmbiente, QpayControlador.qpLector.qpBluetooth);
            }


            return true;
        } else if (action.equals("qpObtenVersionSDK")) {
            Log.i("SUCCESS", "Obteniendo versión de SDK");
            qpObtenVersionSDK();
            return true;
        } else if (action.equals("qpObtenDispositivos")) {
            Log.i("SUCCESS", "Obteniendo dispositivos");
            qpObtenDispositivos();
            return true;
        } else if (action.equals("qpDetenerEscaneo")) {
            Log.i("SUCCESS", "Deteniendo escaneo");
            qpDetenerEscaneo();
            return true;
        } else if (action.equals("qpConectaDispositivo")) {
            Log.i("SUCCESS", "Conectando dispositivo");
            // device is the position of the chosen name in the JSON array that qpObtenDispositivos
            // returned.
            JSONObject arg = args.getJSONObject(0);
            int device = arg.getInt("device");
            qpConectaDispositivo(device);

            return true;
        } else if (action.equals("qpObtenInformacionLector")) {
            Log.i("SUCCESS", "Obteniendo información del lector");
            qpObtenInformacionLector();
            return true;
        } else if (action.equals("qpDesconectaDispositivo")) {
            Log.i("SUCCESS", "Desconectando Dispositivo");
            qpDesconectaDispositivo();
            return true;
        }else if (action.equals("qpRealizaTransaccion")) {
            Log.i("SUCCESS", "Realizando transaccion ...");
            // The two transaction actions read the same fields and differ only in the last flag
            // passed on: false here, true for qpRealizaTransaccionFallback. User and password come
            // from the static fields, not from JavaScript.
            JSONObject arg = args.getJSONObject(0);
            double total = arg.getDouble("total");
            String reference = arg.getString("reference");
            int toDefer = arg.getInt("toDefer");
            int plan = arg.getInt("plan");
            int paymenNumbers = arg.getInt("paymenNumbers");
            qpRealizaTransaccion(IdUser,pPassword,total,reference,toDefer,plan,paymenNumbers, false);

            return true;
        }
        else if (action.equals("qpRealizaTransaccionFallback")) {
            Log.i("SUCCESS", "Realizando transaccion ...");
            JSONObject arg = args.getJSONObject(0);
            double total = arg.getDouble("total");
            String reference = arg.getString("reference");
            int toDefer = arg.getInt("toDefer");
            int plan = arg.getInt("plan");
            int paymenNumbers = arg.getInt("paymenNumbers");
            qpRealizaTransaccion(IdUser,pPassword,total,reference,toDefer,plan,paymenNumbers, true);

            return true;
        }
        else if (action.equals("qpProcesaFirma")) {
            Log.i("SUCCESS", "Procesando firma ...");
            // binSign arrives as Base64 text and is decoded to raw bytes. Any failure here, such
            // as a missing key or bad Base64, is only printed, and because true is still returned
            // the JavaScript callback gets no answer.
            try {
                JSONObject arg = args.getJSONObject(0);
                String transactionNumber = arg.getString("transactionNumber");
                byte[] binSign = Base64.decode(arg.getString("binSign"), Base64.DEFAULT);

                String aprovationCode = arg.getString("aprovationCode");
                String transactionDate = arg.getString("transactionDate");
                String transactionHour = arg.getString("transactionHour");
                String voucher = arg.getString("voucher");
                qpProcesaFirma(IdUser,pPassword,transactionNumber,binSign,aprovationCode,transactionDate,transactionHour,voucher);
            } catch (Exception e) {
                e.printStackTrace();
            }


            return true;
        }
        else if(action.equals("qpRealizaCancelacion")){
            Log.i("SUCCESS", "Realizando cancelación ...");
            JSONObject arg = args.getJSONObject(0);
            String transactionNumber = arg.getString("transactionNumber");
            double amount = arg.getDouble("amount");
            String approvalCode = arg.getString("approvalCode");
            String transactionDate = arg.getString("transactionDate");
            String transactionHour = arg.getString("transactionHour");
            String reference = arg.getString("reference");


            // Arguments pass by position: transactionNumber goes to the parameter named
            // pCodigoAutorizacion, approvalCode to pNumeroAprovacion and reference to pVoucher.
            qpRealizaCancelacion(IdUser,pPassword,transactionNumber,amount,approvalCode,transactionDate,transactionHour,reference);
            return  true;
        }else if(action.equals("qpRealizaDevolucion")){
            Log.i("SUCCESS", "Realizando devolución ...");

            JSONObject arg = args.getJSONObject(0);
            String transactionNumber = arg.getString("transactionNumber");
            double amount = arg.getDouble("amount");
            String approvalCode = arg.getString("approvalCode");
            String transactionDate = arg.getString("transactionDate");
            String transactionHour = arg.getString("transactionHour");
            String reference = arg.getString("reference");

            qpRealizaDevolucion(IdUser,pPassword,transactionNumber,amount,approvalCode,transactionDate,transactionHour,reference);

            return true;
        }
        else if(action.equals("qpObtenHistorial")){
            Log.i("SUCCESS", "Obteniendo historial ...");
            JSONObject arg = args.getJSONObject(0);
            String initDate = arg.getString("initDate");
            String finalDate = arg.getString("finalDate");
            // null is passed for the deferred-charges argument, and the helper adds one more null
            // ahead of the dates.
            qpObtenHistorial(IdUser,pPassword,initDate,finalDate, null);
            return true;
        }
        else if(action.equals("qpObtenVaucher")){
            Log.i("SUCCESS", "Obteniendo vaucher ...");
            JSONObject arg = args.getJSONObject(0);

            String transactionNumber = arg.getString("transactionNumber");
            String approvalCode = arg.getString("approvalCode");
            String transactionDate = arg.getString("transactionDate");
            String transactionHour = arg.getString("transactionHour");

            qpObtenVaucher(IdUser,pPassword,transactionNumber,approvalCode,transactionDate,transactionHour);
            return true;
        }else if (action.equals("initEnvironment")){
            Log.i("qpay","initenvironment");
        // ambiente is required. conexionUSB is optional: if it is absent or not a boolean,
        // getBoolean throws and the catch falls back to Bluetooth.
        JSONObject arg = args.getJSONObject(0);
        String environment = arg.getString("ambiente");
        try{
             conexionUSB = arg.getBoolean("conexionUSB");
            if (conexionUSB){
                Log.i("conexionUSB","true");
            }else{
                Log.i("conexionUSB","false");
            }
        }catch(Exception e){
            conexionUSB = false;
            Log.i("conexionUSB","false");
        }
        // Only the exact value stage selects the test environment; any other value, such as prod,
        // selects production.
        if (environment.equals("stage")){
            Log.i("qpay","stage");
            QpayControlador.qpAmbiente pAmbiente = QpayControlador.qpAmbiente.qpPRUEBAS;
            //Inicializamos el controlador para QPay en el entorno de pruebas
            if (conexionUSB){
                qplclController = QpayControlador.ObtenerInstancia(cordova.getActivity(), this, pAmbiente, QpayControlador.qpLector.qpUSB);
            }else{
                qplclController = QpayControlador.ObtenerInstancia(cordova.getActivity(), this, pAmbiente, QpayControlador.qpLector.qpBluetooth);
            }

        }else {
            Log.i("qpay ","Prod");
            if (conexionUSB){
                qplclController= QpayControlador.ObtenerInstancia(cordova.getActivity(), this, QpayControlador.qpAmbiente.qpPRODUCCION, QpayControlador.qpLector.qpUSB);
            }else{
                qplclController= QpayControlador.ObtenerInstancia(cordova.getActivity(), this, QpayControlador.qpAmbiente.qpPRODUCCION, QpayControlador.qpLector.qpBluetooth);
            }

        }

         // No result is sent on this callback, so it stays open for qpMostrarEstadoTexto to stream
         // status messages.
         callBackTransactionServiceMessages= callbackContextAux;

            return true;
        }else if(action.equals("qpayInitListenerDesconectDevice")){

            // Only stores the callback; qpRegresaDesconectaDispositivo answers on it later.
            callbackContextDeviceDisconected = callbackContext;
            return true;

        } else if (action.equals("environment")){
            JSONObject arg = args.getJSONObject(0);
            // The value is read only so that a missing key throws; it is not used, and the
            // callback replaces the disconnect listener.
            arg.getString("environment");
            callbackContextDeviceDisconected = callbackContext;
            return true;

        }

        Log.e("Error","function Not Found!");
        return false;

    }



    /**
     * Implementar métodos de la clase qPayAndroidPlugin
     *
     */

    private void qpObtenVersionSDK(){
        Log.i("Info ", "Qpay obtiene version sdk");
        // Answers directly on the UI thread without waiting for a controller event; an exception
        // from the controller becomes an error result.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    callbackContextAux.success("Version de SDk Qpay " + qplclController.qpObtenVersionSDK());
                }catch (Exception e){
                    callbackContextAux.error(" " + e);
                }
            }
        });
    }

    private void qpObtenDispositivos(){
        Log.i("Info ", "Entre a función");
        // Starts a scan; the names arrive in qpRegresaDispositivos, and qpDetenerEscaneo stops it
        // early.
        qplclController.qpObtenDispositivos(null,120);

    }
    private void qpDetenerEscaneo(){
        Log.i("Info ", "Entre a función");
        qplclController.qpDetenerEscaneo();
    }
    /**
     * USB needs no device choice and passes null. For Bluetooth the index picks from foundDevices:
     * with names ["A","B"], device 1 connects to B. With no earlier scan or an index outside the
     * list, a runtime exception leaves execute.
     */
    private void qpConectaDispositivo(int position){
        Log.i("Info ", "Entre a función");
        if (conexionUSB){
            qplclController.qpConectaDispositivo(null);
        }else{
            qplclController.qpConectaDispositivo(foundDevices.get(position));
        }

    }
    private void qpObtenInformacionLector(){
        Log.i("Info ", "Entre a función");
        qplclController.qpObtenInformacionLector();
    }
    private void qpDesconectaDispositivo(){
        Log.i("Info ", "Entre a función");
        qplclController.qpDesconectaDispositivo();
    }
    private void qpRealizaTransaccion(String user, String password, double total, String reference, int toDefer, int plazo,int paymenNumbers){

        Log.i("Info ", "Entre a función qpRealizaTransaccion");
        qplclController.qpRealizaTransaccion(user,password,total,reference,toDefer,plazo,paymenNumbers);
    }
    private void qpRealizaTransaccion(String user, String password, double total, String reference, int toDefer, int plazo,int paymenNumbers, boolean fallback){

        Log.i("Info ", "Entre a función qpRealizaTransaccionFallback");
        qplclController.qpRealizaTransaccion(user,password,total,reference,toDefer,plazo,paymenNumbers,fallback);
    }
    private void qpProcesaFirma(String pUsuario,String pPassword,String pNumeroTransaccion,byte[] pFirmaFomateada,String pCodigoAprovacion,String pFechaTransaccion,String pHoraTransaccion,String pVoucher){
        Log.i("Info ", "Entre a función qpProcesaFirma");
        qplclController.qpProcesaFirma(pUsuario,pPassword,pNumeroTransaccion,pFirmaFomateada,pCodigoAprovacion,pFechaTransaccion,pHoraTransaccion,pVoucher);

    }
    private void qpRealizaCancelacion(String pUsuario, String pPassword,String pCodigoAutorizacion,double pMonto, String pNumeroAprovacion,String pFechaTransaccion, String pHoraTransaccion, String pVoucher){
        Log.i("Info ", "Entre a función qpRealizaCancelacion");
        qplclController.qpRealizaCancelacion(pUsuario,pPassword,pCodigoAutorizacion,pMonto,pNumeroAprovacion,pFechaTransaccion,pHoraTransaccion,pVoucher);
    }

    private  void qpRealizaDevolucion(String pUsuario,String pPassword,String pNumeroAutorizacion,double pMonto,String pCodigoAprovacion,String pFechaTransaccion,String pHoraTransaccion,String pVoucher){
        Log.i("Info ", "Entre a función qpRealizaDevolucion");
        qplclController.qpRealizaDevolucion(pUsuario,pPassword,pNumeroAutorizacion,pMonto,pCodigoAprovacion,pFechaTransaccion,pHoraTransaccion,pVoucher);
    }

    /**
     * Inserts null as the third controller argument, ahead of the dates.
     */
    private void qpObtenHistorial(String pUsuario,String pPassword,String pFechaInicio, String pFechaFin,String pCobrosDiferidos){
        Log.i("Info ", "Entre a función qpObtenHistorial");
        qplclController.qpObtenHistorial(pUsuario,pPassword,null,pFechaInicio,pFechaFin,pCobrosDiferidos);
    }
    private void qpObtenVaucher(String pUsuario,String pPassword,String pNumeroTransaccion,String pCodigoAprovacion,String pFechaTransaccion, String pHoraTransaccion){
        Log.i("Info ", "Entre a función qpObtenVaucher");
        qplclController.qpObtenVaucher(pUsuario,pPassword,pNumeroTransaccion,pCodigoAprovacion,pFechaTransaccion,pHoraTransaccion);
    }

    /**
     * Callbacks de los eventos del controlador QPay
     *
     */


    @Override
    public void qpRegresaDispositivos(final List<BluetoothDevice> lstDispositivosEncontrados) {
        // A null list fails in this toString call before the try, so the exception reaches the
        // controller. Otherwise the device objects are kept for qpConectaDispositivo, and only
        // their names are sent, in the same order, as a JSON array string.
        Log.i("DISPOSITIVOS ENCONTRADOS: ",lstDispositivosEncontrados.toString() );
        try{
            foundDevices = lstDispositivosEncontrados;
            listDevices = new ArrayList<String>();

            for(int i = 0; i< foundDevices.size(); i++ ){
                listDevices.add(foundDevices.get(i).getName());

            }
            String json =  new Gson().toJson(listDevices);
            Log.i("JSON", json);
            callbackContextAux.success(json);
        }catch (Exception e){
            callbackContextAux.error(" " + e);
        }}

    @Override
    public void qpRegresaDetenerEscaneo(){
        callbackContextAux.success("Escaneo detenido ");
    }

    /**
     * Left empty, so a scan that times out sends nothing back to JavaScript.
     */
    @Override
    public void qpRegresaEscaneoTiempoAgotado() {

    }


    @Override
    public void qpRegresaConectaDispositivo() {
        Log.i("REGRESA conecta dispositivo ", "");
        callbackContextAux.success("Conexión exitosa ");

    }

    @Override
    public void qpRegresaDesconectaDispositivo() {
        // Answers the listener registered through qpayInitListenerDesconectDevice, and the catch
        // covers the case where none was registered. success closes that callback, so a later
        // disconnect reaches JavaScript only if the listener is registered again.
        try {
            callbackContextDeviceDisconected.success("Dispositivo desconectado ");
        }catch (NullPointerException e){
            Log.i("qpRegresaDesconectaDispositivo", "NullPointerException");
        }
    }

    @Override
    public void qpError(String pError, int pCodigoInterno, QpayControlador.qpOrigen pOrigen) {
        // Each controller error goes to the latest execute callback, whichever request caused it;
        // the origin is only logged.
        Log.v(tag, "Error: " + pError + ", Origen:" + pOrigen);
        callbackContextAux.error("Error: " + pError+
                " Código: "+ pCodigoInterno);
    }

    /**
     * Left empty, so a connected-reader check result is never forwarded.
     */
    @Override
    public void qpRegresaVerificaLectorConectado(boolean pConectado) {

    }

    @Override
    public void qpRegresaTransaccion(HashMap<String, String> lstRespuesta) {
        Log.v(tag, "Transacción recibida");
        String json =  new Gson().toJson(lstRespuesta);
        callbackContextAux.success(json);
    }

    @Override
    public void qpRegresaReversa(HashMap<String, String> lstRespuesta) {
        Log.v(tag, "Transacción revertida");
        // A reversal reaches JavaScript as an error with a fixed message; the response map itself
        // is not forwarded.
        callbackContextAux.error("Se canceló la operación por retirar la tarjeta." );

    }

    @Override
    public void qpRegresaInformacionLector(HashMap<String, String> lstRespuesta) {
        // A null map means no reader information and becomes an error; otherwise the whole map is
        // sent as JSON.
        if (lstRespuesta != null) {
            Log.i(tag, "InformacionLector: " + lstRespuesta);
            String json =  new Gson().toJson(lstRespuesta);
            callbackContextAux.success(json);
        } else {
            Log.i(tag, "InformacionLector: null");
            callbackContextAux.error("No se encontró información del dispositivo ");
        }
    }

    @Override
    public void qpRegresaHistorial(HashMap<String, HashMap> lstRespuesta) {
        if (lstRespuesta != null){

            String json =  new Gson().toJson(lstRespuesta);
            callbackContextAux.success(json);
        }else{
            callbackContextAux.error("No se encontraron registros ");

        }
    }

    @Override
    public void qpRegresaFirma(HashMap<String, String> lstRespuesta) {
        if (lstRespuesta != null){
            // Builds plain text rather than JSON, one key:value line for each of three keys. A
            // missing key appears as the text null through string concatenation.
            String respuesta ="CodigoTransaccion:" + lstRespuesta.get("CodigoTransaccion")+"\n";
            respuesta+="DescripcionCodigo:" + lstRespuesta.get("DescripcionCodigo")+"\n";
            respuesta+="NumeroTransaccion:" + lstRespuesta.get("NumeroTransaccion")+"\n";
            callbackContextAux.success(respuesta);
        }else{
            callbackContextAux.error("No se obtuvo una respuesta");
        }

    }

    @Override
    public void qpRegresaCancelacion(HashMap<String, String> lstRespuesta) {
        if (lstRespuesta != null){
            String json =  new Gson().toJson(lstRespuesta);
            callbackContextAux.success(json);
        }else{
            callbackContextAux.error("No se obtuvo una respuesta");
        }
    }

    @Override
    public void qpRegresaDevolucion(HashMap<String, String> lstRespuesta) {
        if (lstRespuesta != null){
            String json =  new Gson().toJson(lstRespuesta);
            callbackContextAux.success(json);
        }else{
            callbackContextAux.error("No se obtuvo una respuesta");
        }
    }

    @Override
    public void qpRegresaVaucher(HashMap lstRespuesta) {
        if (lstRespuesta != null){
            // The raw map is serialised by Gson exactly as the controller filled it.
            String json =  new Gson().toJson(lstRespuesta);
            callbackContextAux.success(json);
        }else{
            callbackContextAux.error("No se obtuvo una respuesta");
        }
    }


    public byte[] encodeFirma() {
        return new byte[]{127, -128, 0};
    }

    /**
     * Mostrar mensajes que corresponden a transacción
     *
     */

    @Override
    public void qpMostrarEstadoTexto(int tipoTexto, String mensaje){
        // keepCallback leaves the initEnvironment callback open, so each message is one more
        // result on it; tipoTexto is only logged. If initEnvironment has not run, the field is
        // null and this call throws.
        Log.v(tag, "Estado texto: " + tipoTexto + ","+mensaje);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, mensaje);
        pluginResult.setKeepCallback(true);
        callBackTransactionServiceMessages.sendPluginResult(pluginResult);
    }



    /**
     * This method and the service, e-commerce and service-status events after it are left empty,
     * so those results never reach JavaScript.
     */
    @Override
    public void qpRegresaCatalogoServicios(HashMap<String, Object> lstRespuesta) {

    }

    @Override
    public void qpRegresaVentaServicio(HashMap<String, String> lstRespuesta) {

    }

    @Override
    public void qpRegresaSaldoServicio(HashMap<String, String> lstRespuesta) {

    }

    @Override
    public void qpRegresaVaucherServicios(HashMap lstRespuesta) {

    }

    @Override
    public void qpRegresaHistorialServicios(HashMap<String, HashMap> lstRespuesta) {

    }

    @Override
    public void qpRegresaVentaECommerce(HashMap<String, String> lstRespuesta) {

    }

    @Override
    public void qpRegresaCancelacionECommerce(HashMap<String, String> lstRespuesta) {

    }

    @Override
    public void qpRegresaDevolucionECommerce(HashMap<String, String> lstRespuesta) {

    }

    @Override
    public void qpRegresaEstadoServicio(HashMap<String, String> lstRespuesta) {

    }
}
