/*
 * Connects a Cordova app's JavaScript calls to the Rentetor card-reader SDK: SDK start-up,
 * listing, connecting and disconnecting Bluetooth readers, running a card sale, reading the
 * transaction history and refunding a payment. execute dispatches on the action name, stores the
 * Cordova callback context each answer must go to, and calls an SDK entry point with this plugin
 * as the listener. The SDK answers asynchronously through the overridden listener methods, which
 * turn each result into a plain message or a JSON string for JavaScript. State is shared between
 * these steps: the callback contexts, the static list of found readers that listDevices fills and
 * connectDevices searches, and the static message channel that progress handlers write to. Because
 * of this, listDevices must succeed before connectDevices, and initMessageRenteTor must run before
 * a transaction starts.
 */
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.rentetor.bil_lib.controllers.RentetorSDK;
import com.rentetor.bil_lib.controllers.BluetoothReaderConnection;
import com.rentetor.bil_lib.controllers.BluetoothReaderList;
import com.rentetor.bil_lib.controllers.BluetoothReaderTransaction;
import com.rentetor.bil_lib.controllers.HistoryTransactions;
import com.rentetor.bil_lib.core.BluetoothDevicesResult;
import com.rentetor.bil_lib.core.GetHistoryTransactionsResult;
import com.rentetor.bil_lib.core.InitSDKResult;
import com.rentetor.bil_lib.core.ReaderConnectionResult;
import com.rentetor.bil_lib.core.ReaderDisconnectionResult;
import com.rentetor.bil_lib.core.interfaces.EventListenerConnection;
import com.rentetor.bil_lib.core.interfaces.EventListenerDisconnection;
import com.rentetor.bil_lib.core.interfaces.EventListenerHistoryTransactions;
import com.rentetor.bil_lib.core.interfaces.EventListenerInitSDK;
import com.rentetor.bil_lib.core.interfaces.EventListenerRefundPayment;
import com.rentetor.bil_lib.core.interfaces.EventListenerTransaction;
import com.rentetor.bil_lib.core.interfaces.InitRentetorSDK;
import com.rentetor.bil_lib.core.interfaces.ReaderTransactionResult;
import com.rentetor.bil_lib.core.interfaces.ReturnPaymentResult;
import com.rentetor.bil_lib.models.entities.DataReader;
import com.rentetor.bil_lib.models.entities.DataSuccessfulTransaction;
import com.rentetor.bil_lib.models.entities.RefundPaymentData;
import com.rentetor.bil_lib.models.entities.RefundTransactionResponse;
import com.rentetor.bil_lib.models.entities.Transaction;
import com.rentetor.bil_lib.models.transaction.Q6Descriptor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements all six SDK listener interfaces so that `this` can be passed to each SDK call. Every
 * SDK answer then arrives on one of the overridden methods below rather than through separate
 * listener objects.
 */
public class rentetorPlugin extends CordovaPlugin implements EventListenerInitSDK,
        EventListenerConnection, EventListenerDisconnection, EventListenerTransaction, EventListenerHistoryTransactions, EventListenerRefundPayment {



    String tag = "ImplementRentetorSDK";
    /**
     * Replaced on every execute call, and the other asynchronous SDK results are answered through
     * it. The start and the sale answer through their own contexts below, as other actions may come
     * while they wait: the sale waits on the card and the cardholder, and on a Sunmi terminal the
     * start answers twice.
     */
    CallbackContext callbackContextAux;
    /**
     * Set only by initRenteTor and read only by resultInitSdk. The start-up answer therefore
     * reaches the JavaScript call that began it, even if other actions ran in between.
     */
    CallbackContext callbackContextInit;
    /**
     * Set by the transaction action. The sale's final outcomes go here: success, abort, no usable
     * installment plan, or a failed signature. Step-by-step progress goes through
     * callBackTransactionServiceMessages instead.
     */
    CallbackContext callbackContextTransaction;
    protected static CallbackContext callbackContextDeviceDisconected;
    /**
     * Set only by the initMessageRenteTor action. The transaction progress handlers send through
     * it without a null check, so that action must run before any transaction starts.
     */
    protected static CallbackContext callBackTransactionServiceMessages;
    /**
     * Static, so it survives across plugin instances. It stays null until a listing returns at
     * least one reader. It holds every reader the SDK found, not only the paired ones sent to
     * JavaScript.
     */
    protected static List<BluetoothDevice> foundDevices;
    private CordovaInterface cordova;
    /**
     * Static and shared across instances. It is switched to the production value only when
     * initRenteTor is called with sdkMode "PRODUCTION".
     */
    protected static String tokenUser = "YOUR_TEST_TOKEN";
    /**
     * Reset to TEST at the start of each initRenteTor call, then possibly raised to PRODUCTION.
     */
    private InitRentetorSDK.SdkMode sdkMode;
    /**
     * Request code for the signature activity. onActivityResult compares against it to pick out
     * the signature result from other activity results.
     */
    private final static int REQUEST_SIGNATURE = 1234765;
    private CordovaWebView webView;


    /**
     * Sets the context of the plugin.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        Log.i("Initialize ", "Rentetor Plugin");
        super.initialize(cordova, webView);
        // Kept for context lookups and for launching the signature activity with this plugin as
        // the result receiver.
        this.cordova = cordova;
        this.webView = webView;
    }

    /**
     * Executes the request.
     *
     * @param action          The action to execute.
     * @param args            The exec() arguments, wrapped in a JSONArray.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return Whether the action was valid.
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.i("PLUGIN EXECUTE SUCCESS", "Executing method " + action);
        // Overwritten even for unknown actions. An unknown action returns false below, so its
        // context is never answered through this field.
        callbackContextAux = callbackContext;
        if (action.equals("initRenteTor")) {
            Log.i("PLUGIN EXECUTE SUCCESS", "Executing method ");
            callbackContextInit = callbackContext;
            // Test mode is the default. Only the exact string "PRODUCTION" switches it, so
            // "production" in lower case still runs in test mode. A missing sdkMode key makes
            // getString throw JSONException out of execute, before the SDK is called.
            sdkMode = InitRentetorSDK.SdkMode.TEST;

            if (args.getJSONObject(0).getString("sdkMode").equals("PRODUCTION")) {
                sdkMode = InitRentetorSDK.SdkMode.PRODUCTION;
                // tokenUser is static and no branch sets it back. After one production start, a
                // later TEST start in the same process still passes the production token.
                tokenUser = "YOUR_PRODUCTION_TOKEN";
            }

            // Nothing is sent to JavaScript here. resultInitSdk answers later through
            // callbackContextInit.
            RentetorSDK.Companion.initSDK(cordova.getContext(), sdkMode,
                    tokenUser, this);

            return true;
        }

        if (action.equals("initMessageRenteTor")) {
            Log.i("PLUGIN EXECUTE SUCCESS", "Executing method ");
            // No result is sent on this context, so Cordova keeps it open. The progress handlers
            // later push keep-callback results through it for every sale.
            callBackTransactionServiceMessages = callbackContextAux;

            return true;
        }

        if (action.equals("listDevices")) {
            listDevices();
            return true;
        }

        if (action.equals("connectDevices")) {
            // The address is matched only against foundDevices. This action is therefore useful
            // only after listDevices has produced a list containing that address.
            connectDevices(args.getJSONObject(0).getString("macAddress"));
            return true;
        }

        if (action.equals("disconnectDevices")) {
            disconnectDevices();
            return true;
        }

        if (action.equals("transaction")) {
            JSONObject jsonObject = args.getJSONObject(0);
            String monto = jsonObject.getString("monto");
            String concepto = jsonObject.getString("description");
            // getDouble accepts a JSON number or a numeric string. A missing or non-numeric value
            // throws JSONException before callbackContextTransaction is replaced, so an earlier
            // sale's context stays in place.
            Double latitud = jsonObject.getDouble("latitud");
            Double longitud = jsonObject.getDouble("longitud");
            Double propina = jsonObject.getDouble("tip");
            String idTienda = jsonObject.getString("idTienda");
            // Assigned only after every field has parsed, right before the SDK call that will
            // answer through it.
            callbackContextTransaction = callbackContext;
            transactionRentetor(monto, concepto, latitud, longitud, propina, idTienda);
            return true;
        }

        if (action.equals("history")) {
            getHistoryTransaction();
            return true;
        }

        if (action.equals("refundPayment")) {
            JSONObject jsonObject = args.getJSONObject(0);
            String latitud = jsonObject.getString("latitude");
            String longitud = jsonObject.getString("longitude");
            String amount = jsonObject.getString("amount");
            String id = jsonObject.getString("id");
            // All four refund values are passed on as strings without any parsing here. The answer
            // comes back in resultRefundPayment on callbackContextAux.
            RefundPaymentData refundPaymentData = new RefundPaymentData(latitud, longitud, amount, id);
            refundPayment(refundPaymentData);
            return true;
        }

        if (action.equals("onContinue")) {
            onContinueTransactionRentetor();
            return true;
        }

        // Cordova treats false as an unrecognised action and reports that to JavaScript itself.
        return false;
    }

    private void refundPayment(RefundPaymentData refundPaymentData) {

        // rentetorPlugin.this is the same object as this. The plugin receives the refund result as
        // EventListenerRefundPayment.
        HistoryTransactions.Companion.refundPayment(refundPaymentData, rentetorPlugin.this);
    }

    private void getHistoryTransaction() {
        // The list comes back in resultHistoryTransaction, which answers through
        // callbackContextAux.
        HistoryTransactions.Companion.getHistoryTransaction(rentetorPlugin.this);
    }

    private void transactionRentetor(String monto, String concepto, Double latitude, Double longitude, Double propina, String idStore) {
        // "network" is only the provider label on the Location object. The coordinates come from
        // the JavaScript arguments, not from the device.
        Location location = new Location("network"); // this is network reference
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        // The amount is parsed exactly from its text: "12.50" becomes 12.50 with scale 2, and
        // non-numeric text throws NumberFormatException out of execute. The tip goes through
        // BigDecimal.valueOf, which uses Double's shortest decimal text, so 1.1 stays 1.1 instead
        // of the long binary expansion new BigDecimal(1.1) would give.
        BluetoothReaderTransaction.Companion.doTransaction(cordova.getContext(), new BigDecimal(monto), concepto, location, BigDecimal.valueOf(propina), rentetorPlugin.this, idStore, true);
    }

    private void onContinueTransactionRentetor() {
        // The same SDK call that onMagneticCardFound makes by itself.
        BluetoothReaderTransaction.Companion.onContinueTransactionWithMagneticCard();
    }

    private void disconnectDevices() {
        // The outcome arrives in resultReaderDisconnection.
        BluetoothReaderConnection.Companion.disconnectReader(cordova.getContext(), rentetorPlugin.this);
    }

    private void connectDevices(String macAddress) {
        // The loop below does not stop at the first match. If the same address appears twice in
        // foundDevices, the last entry is the one used.
        BluetoothDevice dispositivoFinal = null;
        try {
            // If no listing has filled foundDevices yet, it is null here. The NullPointerException
            // lands in the catch below and reaches JavaScript as error text.
            for (int i = 0; i < foundDevices.size(); i++) {

                if (foundDevices.get(i).getAddress().equals(macAddress)) {
                    dispositivoFinal = foundDevices.get(i);
                }
            }

            if (dispositivoFinal != null) {
                // Connects using the found device's own type, address and name. The result later
                // arrives in resultReaderConnect on callbackContextAux.
                BluetoothReaderConnection.connectReader(cordova.getContext(), dispositivoFinal.getType(),
                        dispositivoFinal.getAddress(), dispositivoFinal.getName(), this);
            } else {
                callbackContextAux.error("No se encontro el dispositivo");
            }
        } catch (Exception e) {
            // The error text is a space followed by the exception's toString, for example "
            // java.lang.NullPointerException".
            callbackContextAux.error(" " + e);
        }

    }

    /**
     * Tells Success from Error by casting to Success first. When that cast throws
     * ClassCastException, the catch casts to Error instead. A null result sends nothing, leaving
     * the start-up call unanswered. On success the payload string is not read and a fixed message
     * is sent.
     */
    @Override
    public void resultInitSdk(InitSDKResult<String> initSDKResult) {

        if (initSDKResult != null) {
            try {
                InitSDKResult.Success<String> response = (InitSDKResult.Success<String>) initSDKResult;
                if (response != null) {
                    callbackContextInit.success("Se ha conectado el lector");
                } else {
                    callbackContextInit.error("Error al conectar el lector");
                }
            } catch (Exception e) {
                try {
                    InitSDKResult.Error response = (InitSDKResult.Error) initSDKResult;
                    if (response != null) {
                        final Exception authException = response.getException();
                        String message = authException.getMessage();
                        callbackContextInit.error(message);

                    } else {
                        callbackContextInit.error("Error al conectar el lector");
                    }
                } catch (Exception e2) {
                    // Reached when the result is neither Success nor Error, because then both
                    // casts fail. JavaScript receives the second ClassCastException's text.
                    callbackContextInit.error("" + e2);
                }

            }
        }
    }

    private void listDevices() {
        BluetoothReaderList.getListBluetoothReaders(cordova.getContext(), this);
    }

    /**
     * Answers listDevices with a JSON array of readers that the SDK found and that are also
     * bonded. For example, if the SDK finds A and B and the bonded set is B and C, the answer
     * holds B only. An empty SDK list gives the error "Sin dispositivos"; a non-empty list with no
     * bonded match gives success "[]".
     */
    @Override
    public void resultListReaders(BluetoothDevicesResult<? extends List<BluetoothDevice>> bluetoothDevicesResult) {
        if (bluetoothDevicesResult != null) {
            try {
                BluetoothDevicesResult.Success<List<BluetoothDevice>> resultado_correcto = (BluetoothDevicesResult.Success<List<BluetoothDevice>>) bluetoothDevicesResult;
                if (resultado_correcto != null) {
                    // Android 12 and later take this branch. The else branch further down does the
                    // same pairing work for older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(cordova.getContext(), android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED &&
                                Build.VERSION.SDK_INT < 28) {
                            callbackContextAux.error("No se cuenta con bluetooth activado");
                        } else if (!resultado_correcto.getData().isEmpty()) {
                            // Stored before filtering, so connectDevices can reach any found
                            // reader, whether or not it appears in the answer.
                            foundDevices = resultado_correcto.getData();
                            try {
                                List<BluetoothDevice> pairedDevices = new ArrayList<>();
                                // getDefaultAdapter returns null on hardware without Bluetooth.
                                // The resulting NullPointerException is caught below and sent as
                                // an error.
                                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                // On Android 12 and later, getBondedDevices needs the
                                // BLUETOOTH_CONNECT permission. Without it a SecurityException is
                                // thrown and handled by the same catch.
                                Set<BluetoothDevice> pairedDevicesAux = mBluetoothAdapter.getBondedDevices();
                                List<JSONObject> pairedDevicesList = new ArrayList<>();
                                // Outer loop over bonded devices, inner loop over found readers. A
                                // found list that holds the same address twice produces two
                                // identical entries.
                                for (BluetoothDevice bt : pairedDevicesAux) {
                                    for (int i = 0; i < foundDevices.size(); i++) {
                                        BluetoothDevice dispo = foundDevices.get(i);
                                        if (bt.getAddress().equals(dispo.getAddress())) {
                                            JSONObject device = new JSONObject();
                                            try {
                                                device.put("name", bt.getName());
                                                device.put("address", bt.getAddress());
                                                pairedDevicesList.add(device);
                                            } catch (JSONException e) {
                                                callbackContextAux.error(e.toString());
                                            }
                                        }
                                    }
                                }
                                // This is List.toString over JSONObjects, so entries are joined
                                // with ", ", as in [{"name":"…","address":"…"}, {…}]. The result
                                // is still valid JSON text.
                                callbackContextAux.success(pairedDevicesList.toString());
                            } catch (Exception e) {
                                callbackContextAux.error(" " + e);
                            }
                        } else {
                            callbackContextAux.error("Sin dispositivos");
                        }
                    } else {
                        // Below Android 12: the same intersection of found and bonded readers,
                        // answered the same way.
                        if (!resultado_correcto.getData().isEmpty()) {
                            foundDevices = resultado_correcto.getData();
                            try {
                                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                Set<BluetoothDevice> pairedDevicesAux = mBluetoothAdapter.getBondedDevices();
                                List<JSONObject> pairedDevicesList = new ArrayList<>();
                                for (BluetoothDevice bt : pairedDevicesAux) {
                                    for (int i = 0; i < foundDevices.size(); i++) {
                                        BluetoothDevice dispo = foundDevices.get(i);
                                        if (bt.getAddress().equals(dispo.getAddress())) {
                                            JSONObject device = new JSONObject();
                                            try {
                                                device.put("name", bt.getName());
                                                device.put("address", bt.getAddress());
                                                pairedDevicesList.add(device);
                                            } catch (JSONException e) {
                                                callbackContextAux.error(e.toString());
                                            }
                                        }
                                    }
                                }
                                callbackContextAux.success(pairedDevicesList.toString());
                            } catch (Exception e) {
                                callbackContextAux.error(" " + e);
                            }
                        } else {
                            callbackContextAux.error("Sin dispositivos");
                        }
                    }

                } else {
                    callbackContextAux.error("Error al obtener lector RenteTor");
                }
            } catch (Exception e) {
                // Reached when the Success cast fails, or when anything in the Success path
                // throws. The Error cast then decides which message JavaScript sees.
                try {
                    BluetoothDevicesResult.Error response = (BluetoothDevicesResult.Error) bluetoothDevicesResult;
                    if (response != null) {
                        final Exception authException = response.getException();
                        String error = authException.getMessage();
                        callbackContextAux.error(error);
                    } else {
                        callbackContextAux.error("Error al conectar el lector");
                    }
                } catch (Exception e2) {
                    callbackContextAux.error("" + e2);
                }

            }
        }
    }

    /**
     * Same Success/Error cast pattern as resultInitSdk. The DataReader payload is not read;
     * success sends a fixed message to whichever context callbackContextAux currently holds.
     */
    @Override
    public void resultReaderConnect(ReaderConnectionResult<DataReader> readerConnectionResult) {
        if (readerConnectionResult != null) {
            try {
                ReaderConnectionResult.Success<DataReader> response = (ReaderConnectionResult.Success<DataReader>) readerConnectionResult;
                if (response != null) {
                    callbackContextAux.success("Se ha conectado el lector");
                } else {
                    callbackContextAux.error("Error al conectar el lector");
                }
            } catch (Exception e) {
                try {
                    ReaderConnectionResult.Error response = (ReaderConnectionResult.Error) readerConnectionResult;
                    if (response != null) {
                        final Exception authException = response.getException();
                        String message = authException.getMessage();
                        callbackContextAux.error(message);
                    } else {
                        callbackContextAux.error("Error al conectar el lector");
                    }
                } catch (Exception e2) {
                    callbackContextAux.error("" + e2);
                }

            }
        }
    }

    /**
     * Same cast pattern. On success the payload string is ignored and a fixed message is sent
     * through callbackContextAux.
     */
    @Override
    public void resultReaderDisconnection(ReaderDisconnectionResult<String> disconnectionResult) {
        if (disconnectionResult != null) {
            try {
                ReaderDisconnectionResult.Success<String> response = (ReaderDisconnectionResult.Success<String>) disconnectionResult;
                if (response != null) {
                    callbackContextAux.success("Se ha desconectado el lector");
                } else {
                    callbackContextAux.error("Error al desconectar lector");
                }
            } catch (Exception e) {
                try {
                    ReaderDisconnectionResult.Error response = (ReaderDisconnectionResult.Error) disconnectionResult;
                    if (response != null) {
                        final Exception authException = response.getException();
                        String message = authException.getMessage();
                        callbackContextAux.error(message);

                    } else {
                        callbackContextAux.error("Error al desconectar lector");
                    }
                } catch (Exception e2) {
                    callbackContextAux.error("" + e2);
                }

            }
        }
    }

    /**
     * The SDK supplies the signature-capture Intent. Launching it with this plugin as the receiver
     * routes the result to onActivityResult, which resumes the sale.
     */
    @Override
    public void getSignature(Intent signature) {
        Log.i("Rentetor_UMS", "getSignature: " + signature);
        cordova.startActivityForResult(this, signature, REQUEST_SIGNATURE);
    }

    @Override
    public void onBeforeTransaction(String mensaje) {
        Log.i("Rentetor_UMS", "onBeforeTransaction: " + mensaje);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, mensaje);
        // Keeping the callback lets the one JavaScript callback from initMessageRenteTor receive
        // every progress message of this sale and of later ones.
        pluginResult.setKeepCallback(true);
        // Throws NullPointerException if initMessageRenteTor has not been called.
        callBackTransactionServiceMessages.sendPluginResult(pluginResult);

    }

    /**
     * Forwards the SDK's card-read message unchanged on the open message channel.
     */
    @Override
    public void onCardRead(String mensaje) {
        Log.i("Rentetor_UMS", "onCardRead: " + mensaje);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, mensaje);
        pluginResult.setKeepCallback(true);
        callBackTransactionServiceMessages.sendPluginResult(pluginResult);
    }

    /**
     * Only logs the request code. The Intent is not launched here.
     */
    @Override
    public void onGetPin(Intent intent, int requestCode) {
        Log.i("Rentetor_UMS", "onGetPin: " + requestCode);
    }

    /**
     * Continues the sale with the plan whose installment count is 0. For plans with counts 3, 0
     * and 6, the 0 entry is passed on. For counts 3 and 6, or an empty list, the sale's callback
     * gets an error. If several entries have 0, the last one wins, because the loop does not stop.
     */
    @Override
    public void onMsiDefined(List<Q6Descriptor> msiList) {
        Log.i("Rentetor_UMS", "onMsiDefined: " + msiList.toString());
        Boolean encontro = false;
        Q6Descriptor descriptor = null;
        for (int i = 0; i < msiList.size(); i++) {
            Q6Descriptor item = msiList.get(i);
            if (item.getInstallments() == 0) {
                encontro = true;
                descriptor = item;
            }
        }
        if (encontro) {
            BluetoothReaderTransaction.Companion.continueTransactionWithMSI(descriptor);
        } else {
            // Ends the sale's JavaScript call with an error. Nothing here tells the SDK to stop.
            callbackContextTransaction.error("No se encontro MSI valido");
        }
    }

    @Override
    public void onReaderWaitingForCard(String mensaje) {
        // Forwards the waiting-for-card message on the message channel with the callback kept
        // open.
        Log.i("Rentetor_UMS", "onReaderWaitingForCard: " + mensaje);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, mensaje);
        pluginResult.setKeepCallback(true);
        callBackTransactionServiceMessages.sendPluginResult(pluginResult);
    }

    @Override
    public void onTransactionAborted(String mensaje) {
        Log.i("Rentetor_UMS", "onTransactionAborted: " + mensaje);
        // Sends a single error on the sale's callback with the SDK's message appended after the
        // fixed prefix.
        callbackContextTransaction.error("onTransactionAborted: " + mensaje);
    }

    @Override
    public void onTransactionFinished(String mensaje) {
        Log.i("Rentetor_UMS", "onTransactionFinished: " + mensaje);
        // Sent as a progress message on the message channel, not as the sale's answer. The
        // "TransactionFinished:" prefix lets JavaScript tell it apart from other progress text.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "TransactionFinished:" + mensaje);
        pluginResult.setKeepCallback(true);
        callBackTransactionServiceMessages.sendPluginResult(pluginResult);
    }

    /**
     * Gives the sale's final answer. A status equal to "APROBADA", or one containing "Aprobada sin
     * Firma (", gets the full receipt JSON. Any other status still answers success, but only with
     * authorization and the object's toString under "data". A null object sends nothing.
     */
    @Override
    public void onTransactionSuccessful(String mensaje, DataSuccessfulTransaction dataSuccessfulTransaction) {
        Log.i("Rentetor_UMS", "onTransactionSuccessful: " + mensaje + " ______  " + dataSuccessfulTransaction);

        if (dataSuccessfulTransaction != null) {
            try {
                DataSuccessfulTransaction response = dataSuccessfulTransaction;
                if (response != null) {
                    // A null status makes equals throw NullPointerException. The outer catch then
                    // answers with "Error al procesar la respuesta".
                    if (response.getStatusTransaction().equals("APROBADA") || response.getStatusTransaction().indexOf("Aprobada sin Firma (") != -1) {
                        JSONObject object = new JSONObject();
                        try {
                            // Android's JSONObject.put with a null value removes the key. Any
                            // getter returning null therefore leaves that field absent rather than
                            // JSON null.
                            object.put("amount", dataSuccessfulTransaction.getAmount());
                            object.put("transactionId", dataSuccessfulTransaction.getTransactionId());
                            // cardNumber and maskedPan both carry getPan; cardType and appLabel
                            // both carry getAppLabel. JavaScript may read either key of each pair.
                            object.put("cardNumber", dataSuccessfulTransaction.getPan());
                            object.put("cardType", dataSuccessfulTransaction.getAppLabel());
                            object.put("issuingBank", dataSuccessfulTransaction.getBank());
                            object.put("accountType", dataSuccessfulTransaction.getAccaountType());
                            object.put("maskedPan", dataSuccessfulTransaction.getPan());
                            object.put("appLabel", dataSuccessfulTransaction.getAppLabel());
                            object.put("arqc", dataSuccessfulTransaction.getArqc());
                            object.put("aid", dataSuccessfulTransaction.getAppID());
                            object.put("tip", dataSuccessfulTransaction.getTip());
                            object.put("statusTransaction", dataSuccessfulTransaction.getStatusTransaction());
                            object.put("captureType", dataSuccessfulTransaction.getCaptureType());
                            object.put("cvm", dataSuccessfulTransaction.getCvm());
                            // A non-JSON object value is written into the output as its toString
                            // text. The two fields taken from it are added separately below.
                            object.put("ticketDeliveryInfo", dataSuccessfulTransaction.getTicket_delivery_info());
                            object.put("msi", dataSuccessfulTransaction.getMsi());
                            object.put("transactionReference", dataSuccessfulTransaction.getTransactionReference());
                            object.put("deviceId", dataSuccessfulTransaction.getDeviceId());
                            object.put("skipSignature", dataSuccessfulTransaction.getSkipSignature());
                            // Constant 1, set only on the approved path.
                            object.put("status", 1);
                            object.put("terminalSerialNumber", dataSuccessfulTransaction.getIdentifier());
                            object.put("email", dataSuccessfulTransaction.getEmail());
                            object.put("phone", dataSuccessfulTransaction.getPhone());
                            // Without a result object, authorization and name are left out of the
                            // JSON entirely.
                            if (dataSuccessfulTransaction.getResult() != null) {
                                object.put("authorization", dataSuccessfulTransaction.getResult().getAutorization());
                                object.put("name", dataSuccessfulTransaction.getResult().getName());
                            }

                            if (dataSuccessfulTransaction.getTicket_delivery_info() != null) {
                                object.put("maskedAddresee", dataSuccessfulTransaction.getTicket_delivery_info().getMaskedAddresee());
                                object.put("addressType", dataSuccessfulTransaction.getTicket_delivery_info().getAddressType());
                            }
                            callbackContextTransaction.success(object.toString());

                        } catch (JSONException e) {
                            // A JSONException, such as one from a non-finite number, still answers
                            // success, but with the object's raw toString instead of JSON.
                            callbackContextTransaction.success(dataSuccessfulTransaction.toString());
                        }
                    } else {

                        JSONObject object = new JSONObject();
                        try {
                            // If getResult is null, this throws NullPointerException. The outer
                            // catch then answers the sale with an error instead of success.
                            object.put("authorization", dataSuccessfulTransaction.getResult().getAutorization());
                            object.put("data", dataSuccessfulTransaction.toString());
                            callbackContextTransaction.success(object.toString());

                        } catch (JSONException e) {
                            callbackContextTransaction.success(dataSuccessfulTransaction.toString());
                        }
                    }

                } else {
                    callbackContextTransaction.error(mensaje);
                }
            } catch (Exception e) {
                callbackContextTransaction.error("Error al procesar la respuesta");
            }

        }
    }

    /**
     * Reports whether the sale started. The report goes on the message channel, not the sale's
     * callback, so a failed start reaches JavaScript as an ERROR result while
     * callbackContextTransaction stays unanswered.
     */
    @Override
    public void resultStartTransaction(ReaderTransactionResult<String> readerTransactionResult) {
        Log.i("Rentetor_UMS", "resultStartTransaction: " + readerTransactionResult.toString());

        PluginResult pluginResult;


        if (readerTransactionResult instanceof ReaderTransactionResult.Success) {
            ReaderTransactionResult.Success<String> success = (ReaderTransactionResult.Success<String>) readerTransactionResult;
            pluginResult = new PluginResult(PluginResult.Status.OK, success.getData());
        } else if (readerTransactionResult instanceof ReaderTransactionResult.Error) {
            ReaderTransactionResult.Error errorResult = (ReaderTransactionResult.Error) readerTransactionResult;
            Exception exception = errorResult.getException();

            String msg;
            // Uses the exception's message when it exists and is non-empty. Otherwise it falls
            // back to the Error object's own toString.
            if (exception != null && exception.getMessage() != null && !exception.getMessage().isEmpty()) {
                msg = exception.getMessage();
            } else {
                msg = errorResult.toString();
            }
            pluginResult = new PluginResult(PluginResult.Status.ERROR, msg);

        } else {
            // A result that is neither Success nor Error is passed on as OK with its toString.
            pluginResult = new PluginResult(PluginResult.Status.OK, readerTransactionResult.toString());
        }


        // Kept open so this result does not close the message channel that later progress messages
        // still use.
        pluginResult.setKeepCallback(true);
        callBackTransactionServiceMessages.sendPluginResult(pluginResult);
    }

    /**
     * Answers history with a JSON array of objects carrying 19 fields per transaction. A null list
     * gives "Sin transacciones."; an empty list gives success "[]". Failures follow the same
     * Success/Error cast pattern as the other result handlers.
     */
    @Override
    public void resultHistoryTransaction(GetHistoryTransactionsResult<? extends List<Transaction>> getHistoryTransactionsResult) {
        Log.i("Rentetor_UMS", "resultHistoryTransaction: " + getHistoryTransactionsResult);
        if (getHistoryTransactionsResult != null) {
            try {
                GetHistoryTransactionsResult.Success<List<Transaction>> correctResult = (GetHistoryTransactionsResult.Success<List<Transaction>>) getHistoryTransactionsResult;
                if (correctResult != null) {
                    if (correctResult.getData() != null) {
                        List<Transaction> listaTransacciones = correctResult.getData();
                        List<JSONObject> jsonlistaTransacciones = new ArrayList<>();

                        // Each Transaction becomes one JSONObject, in the same order as the SDK's
                        // list.
                        for (int i = 0; i < listaTransacciones.size(); i++) {

                            Transaction objetoTemporal = listaTransacciones.get(i);

                            JSONObject transactionObject = new JSONObject();

                            try {
                                transactionObject.put("id", objetoTemporal.getId());
                                transactionObject.put("timestamp", objetoTemporal.getTimestamp());
                                transactionObject.put("maskedPAN", objetoTemporal.getMaskedPAN());
                                transactionObject.put("q6Plan", objetoTemporal.getQ6Plan());
                                transactionObject.put("amount", objetoTemporal.getAmount());
                                transactionObject.put("authorization", objetoTemporal.getAuthorization());
                                transactionObject.put("fiid", objetoTemporal.getFiid());
                                transactionObject.put("arqc", objetoTemporal.getArqc());
                                transactionObject.put("appID", objetoTemporal.getAppID());
                                transactionObject.put("appLabel", objetoTemporal.getAppLabel());
                                transactionObject.put("captureMode", objetoTemporal.getCaptureMode());
                                transactionObject.put("refund", objetoTemporal.getRefund());
                                transactionObject.put("withSignature", objetoTemporal.getWithSignature());
                                transactionObject.put("latitude", objetoTemporal.getLatitude());
                                transactionObject.put("longitude", objetoTemporal.getLongitude());
                                transactionObject.put("cardholderName", objetoTemporal.getCardholderName());
                                transactionObject.put("cardIssuer", objetoTemporal.getCardIssuer());
                                transactionObject.put("urlHash", objetoTemporal.getUrlHash());
                                transactionObject.put("type", objetoTemporal.getType());

                                jsonlistaTransacciones.add(transactionObject);

                            } catch (JSONException e) {
                                callbackContextAux.error("Error al construir la respuesta. " + objetoTemporal.toString());
                                break;
                            }
                        }

                        callbackContextAux.success(jsonlistaTransacciones.toString());

                    } else {
                        callbackContextAux.error("Sin transacciones.");
                    }
                } else {
                    callbackContextAux.error("Error al obtener el historial de transacciones");
                }
            } catch (Exception e) {
                try {
                    GetHistoryTransactionsResult.Error response = (GetHistoryTransactionsResult.Error) getHistoryTransactionsResult;
                    if (response != null) {
                        final Exception authException = response.getException();
                        String message = authException.getMessage();
                        callbackContextAux.error(message);
                    } else {
                        callbackContextAux.error("Error al procesar la respuesta");
                    }
                } catch (Exception e2) {
                    callbackContextAux.error("" + e2);
                }

            }
        }
    }

    /**
     * Answers refundPayment. Both the response data and its result object must be present, and
     * statusInfo must equal "APROBADA", for the success JSON. Any other status gives the error
     * "Transacción: <status>".
     */
    @Override
    public void resultRefundPayment(ReturnPaymentResult<RefundTransactionResponse> returnPaymentResult) {
        Log.i("Rentetor_UMS", "resultRefundPayment: " + returnPaymentResult);
        if (returnPaymentResult != null) {
            try {
                ReturnPaymentResult.Success<RefundTransactionResponse> correctData = (ReturnPaymentResult.Success<RefundTransactionResponse>) returnPaymentResult;
                if (correctData != null) {
                    if (correctData.getData() != null && correctData.getData().getResult() != null) {
                        // A null statusInfo throws here. The catch then fails its cast to Error on
                        // a Success object, so JavaScript receives the ClassCastException text.
                        if (correctData.getData().getStatusInfo().equals("APROBADA")) {
                            JSONObject object = new JSONObject();
                            try {

                                object.put("statusInfo", correctData.getData().getStatusInfo());
                                object.put("status", correctData.getData().getStatus());
                                object.put("arqc", correctData.getData().getArqc());
                                object.put("appId", correctData.getData().getAppId());
                                object.put("appLabel", correctData.getData().getAppLabel());
                                object.put("tranUrl", correctData.getData().getTranUrl());
                                object.put("payments", correctData.getData().getPayments());
                                object.put("terminalSerialNumber", correctData.getData().getTerminalSerialNumber());
                                object.put("isoCodResp", correctData.getData().getIsoCodResp());
                                object.put("emvArpc", correctData.getData().getEmvArpc());
                                object.put("readerSerialNumber", correctData.getData().getReaderSerialNumber());
                                object.put("cardType", correctData.getData().getCardType());
                                object.put("cvm", correctData.getData().getCvm());
                                object.put("ticketDeliveryInfo", correctData.getData().getTicketDeliveryInfo());

                                if (correctData.getData().getResult() != null) {
                                    // These keys are spelled "transaccionId" and "autorization",
                                    // unlike the sale's "authorization". JavaScript must read them
                                    // as written.
                                    object.put("transaccionId", correctData.getData().getResult().getTransaccionId());
                                    object.put("autorization", correctData.getData().getResult().getAutorization());
                                    object.put("name", correctData.getData().getResult().getName());
                                    object.put("pan", correctData.getData().getResult().getPan());
                                    object.put("tip", correctData.getData().getResult().getTip());
                                    object.put("accountType", correctData.getData().getResult().getAccountType());
                                    object.put("bank", correctData.getData().getResult().getBank());

                                }

                                // The result's fields are placed flat beside the top-level ones,
                                // not nested in their own object.
                                callbackContextAux.success(object.toString());

                            } catch (JSONException e) {
                                callbackContextAux.success(correctData.getData().toString());
                            }
                        } else {
                            callbackContextAux.error("Transacción: " + correctData.getData().getStatusInfo());
                        }


                    } else {
                        callbackContextAux.error("Error al procesar la respuesta");
                    }
                } else {
                    callbackContextAux.error("Error al cancelar la transacción");
                }
            } catch (Exception e) {
                try {
                    ReturnPaymentResult.Error response = (ReturnPaymentResult.Error) returnPaymentResult;
                    if (response != null) {
                        final Exception authException = response.getException();
                        String message = authException.getMessage();
                        callbackContextAux.error(message);
                    } else {
                        callbackContextAux.error("Error al procesar la respuesta");
                    }
                } catch (Exception e2) {
                    callbackContextAux.error("" + e2);
                }

            }
        }
    }

    /**
     * Only the signature request code is handled; other codes are ignored. resultCode is not
     * checked, so only a null Intent counts as failure.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_SIGNATURE) {
            if (data != null) {
                Log.d("Rentetor_UMS", "User enabled Bluetooth");
                // Resumes the paused SDK sale with the returned signature Intent. Later outcomes
                // arrive through the transaction listener methods.
                BluetoothReaderTransaction.Companion.continueTransactionWithSignature(data);
            } else {
                Log.d("Rentetor_UMS", "Ocurrio un error al guardar la firma electronica");
                // Ends the sale's JavaScript call, since the sale cannot go on without the
                // signature data.
                callbackContextTransaction.error("Ocurrio un error al guardar la firma electronica");
            }
        }

    }

    @Override
    public void onLogMessage(String text) {
        // Logs only; nothing is sent to JavaScript.
        Log.i("Rentetor_UMS", "onLogMessage: " + text);

    }

    /**
     * Sends the reader-disconnected notice as an OK progress message with the callback kept open.
     * Like the other progress handlers, it relies on initMessageRenteTor having run.
     */
    @Override
    public void onQposDisconnected(String text) {
        Log.i("Rentetor_UMS", "onQposDisconnected: " + text);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, text);
        pluginResult.setKeepCallback(true);
        callBackTransactionServiceMessages.sendPluginResult(pluginResult);
    }

    @Override
    public void messageTrackeo(String text) {
        // Logs only; nothing is sent to JavaScript.
        Log.i("Rentetor_UMS", "messageTrackeo: " + text);
    }

    @Override
    public void resultIsReaderSunmi(boolean resultado) {
        // Logs only. The boolean does not change any state here.
        Log.i("Rentetor_UMS", "resultIsReaderSunmi: " + resultado);
    }

    @Override
    public void onLogEvenListener(String text) {
        // Logs only; nothing is sent to JavaScript.
        Log.i("Rentetor_UMS", "onLogEvenListener: " + text);
    }

    /**
     * Continues the sale as soon as the SDK reports a magnetic card, without waiting for
     * JavaScript. The onContinue action makes the same call.
     */
    @Override
    public void onMagneticCardFound(int flag) {
        Log.i("Rentetor_UMS", "onMagneticCardFound: " + flag);
        BluetoothReaderTransaction.Companion.onContinueTransactionWithMagneticCard();
    }

    public void doOnTransaction(int flag) {
        Log.i("Rentetor_UMS", "doOnTransaction: " + flag);
    }

    /**
     * Only logs the offered applications. None is chosen here.
     */
    @Override
    public void selectAplication(List<String> applications) {
        Log.i("Rentetor_UMS", "selectAplication: " + applications.toString());
    }
}
