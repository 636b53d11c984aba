package mx.calmeria.qpaysdk;

import android.os.Handler;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class QpayControlador extends Transaccion {

    /**
     * Static, so every instance and the reader listener share one events receiver; the listener
     * dereferences it with no null check, so it must be set before the reader reports anything.
     */
    private static QpayControlEventos QpayControlEventosLCL;
    /**
     * The listener calls back through this static instance, not the enclosing one, for state
     * updates and the reversal credentials, so it must be non-null before a result arrives.
     */
    private static QpayControlador qplclController;
    protected static BBDeviceController bbDeviceController;

    /**
     * When true, the reader's final result for the current card is handled as a follow-up:
     * APPROVED posts the stored result, while DECLINED and ICC_CARD_REMOVED trigger a reversal.
     * Each of those branches clears it, so it covers one result only.
     */
    private static boolean isSendOnlineProcessError = false;

    /**
     * Created when the class loads, so it posts to the Looper of the thread that first loads
     * QpayControlador. All callbacks to QpayControlEventosLCL go through it and run on that
     * thread, not on the reader's callback thread.
     */
    private static Handler qpHandler = new Handler();

    /**
     * Listener para el lector BBPOS
     */
    class qpUSBController implements BBDeviceController.BBDeviceControllerListener {

        @Override
        public void onError(final BBDeviceController.Error errorState, final String errorMessage) {
            // A reader error ends the operation. Reading state, operation type, status and every
            // captured card field are reset before the error is raised, so the next operation
            // starts from INACTIVO with empty card data.
            Commond.gblisReadingInformation = false;
            TipoOperacion = 0;
            Commond.gblTransaccionStatus = Commond.estado_lector.INACTIVO;
            gblInterpNumeroTarjeta = "";
            gblInterpMes = "";
            gblInterpAnio = "";
            gblInterpCVV = "";
            gblInterpTitular = "";
            isTransaction = false;
            // Reported with origin qpOrigen_Operacion (34), unlike the final results below, which
            // use qpRealizaTransaccion (13).
            fnLanzarError(qpObtenTextoError(errorState), qpObtenCodigoError(errorState), qpOrigen.qpOrigen_Operacion);
        }

        @Override
        public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
            // Cleared before the switch, so every result ends reading, including results that fall
            // to the default branch and raise nothing.
            Commond.gblisReadingInformation = false;
            Commond.fnImprimeLog(null, "onReturnTransactionResult:" + transactionResult.name());
            switch (transactionResult) {
                case APPROVED:
                    Commond.fnImprimeLog(null,"onReturnTransactionResult APPROVED");
                    // Without the flag, APPROVED produces no callback here.
                    if(isSendOnlineProcessError){

                        Commond.fnImprimeLog(null,"isSendOnlineProcessError True");

                        // The state is updated first and both flags are cleared before the post,
                        // so a later result for the same card does not repeat this branch.
                        qplclController.fnActualizaEstadoTransaccion(false);

                        isSendOnlineProcessError = false;
                        isTransaction = false;
                        qpHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // gblMapResultado is read when the Runnable runs on the handler's
                                // thread, not when it is posted, so a change made in between is
                                // what the receiver gets.
                                QpayControlEventosLCL.qpRegresaTransaccion(gblMapResultado);
                            }
                        });

                    }
                    break;
                case TERMINATED:
                    Commond.fnImprimeLog(null,"onReturnTransactionResult TERMINATED");
                    fnLanzarError("Transacción terminada por lector", 3008, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    break;
                case DECLINED:

                    if (isSendOnlineProcessError) {
                        Commond.fnImprimeLog(null,"isSendOnlineProcessError True");
                        // The flag is cleared before the reversal starts, so only one reversal is
                        // requested per flagged transaction.
                        isSendOnlineProcessError = false;
                        isTransaction = false;
                        qpRealizaReversa(qplclController.gblInterpIdentificador, qplclController.gblInterpContrasena);
                    }else{
                        Commond.fnImprimeLog(null,"isSendOnlineProcessError false");
                        Commond.fnImprimeLog(null,"onReturnTransactionResult DECLINED");
                        fnLanzarError("Transacción declinada por lector", 3009, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    }
                    break;
                case CANCELED_OR_TIMEOUT:
                    Commond.fnImprimeLog(null,"onReturnTransactionResult CANCELED_OR_TIMEOUT");
                    // CANCELED_OR_TIMEOUT, CANCELED and TIMEOUT all report the same message and
                    // code 3010, so the receiver cannot tell them apart.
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
                    // Same follow-up handling as APPROVED and DECLINED. Removing the card while
                    // flagged sends a reversal instead of error 3021.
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
                    // This code is 1031, outside the 30xx range used by the other reader results.
                    fnLanzarError("Error al seleccionar la aplicación de la tarjeta", 1031, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    break;
                case CARD_SCHEME_NOT_MATCHED:
                    Commond.fnImprimeLog(null, "onReturnTransactionResult CARD_SCHEME_NOT_MATCHED");
                    fnLanzarError("El esquema de la tarjeta no corresponde", 3051, qpOrigen.qpOrigen_qpRealizaTransaccion);
                    break;
                // Any other result only clears the reading flag. No error or result reaches
                // QpayControlEventosLCL.
                default:
                    break;
            }
        }

        @Override
        public void onReturnAmountConfirmResult(boolean isSuccess) {
            Commond.fnImprimeLog(null,"onReturnAmountConfirmResult:true");
        }

        @Override
        public void onRequestSelectApplication(ArrayList<String> appList) {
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
            // After a cancel, the amount request is refused on the reader instead of being
            // answered.
            if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA) {

                bbDeviceController.cancelSetAmount();
            }else {
                // Status moves to ESPERACANTIDAD before the amount is sent, so the status already
                // shows it while the reader waits.
                fnActualizaEstadoTransaccion(Commond.estado_lector.ESPERACANTIDAD);
                BBDeviceController.TransactionType transactionType;
                transactionType = BBDeviceController.TransactionType.GOODS;


                // M, X, N spell the currency label, matching ISO 4217 numeric code 484 (Mexican
                // peso) sent below.
                BBDeviceController.CurrencyCharacter[] currencyCharacters = { BBDeviceController.CurrencyCharacter.M, BBDeviceController.CurrencyCharacter.X, BBDeviceController.CurrencyCharacter.N };

                Hashtable<String, Object> tags = new Hashtable<String, Object>();
                // gblStrMonto is passed as given. Its format must already be what setAmount
                // expects, because nothing here converts it.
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
            // A cancelled transaction stops here, so the reader's TLV is neither stored nor sent
            // online.
            if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA) {
                return;
            }

            // pDatos must hold the TLV before qpEnviarTransaccion runs, which takes the card data
            // from it.
            pDatos = tlv;
            qpEnviarTransaccion();
        }

        @Override
        public void onRequestTerminalTime() {
            Commond.fnImprimeLog(null,"onRequestTerminalTime");
            // After a cancel the time request is left unanswered.
            if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA) {
                return;
            }
            // pFechaHora must already be set in the format the reader expects, because nothing
            // here builds it.
            bbDeviceController.sendTerminalTime(pFechaHora);
        }

        @Override
        public void onRequestFinalConfirm() {
            // Answering false after a cancel makes the reader end the transaction instead of
            // completing it.
            if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA) {
                bbDeviceController.sendFinalConfirmResult(false);
            }else {

                Commond.fnImprimeLog(null, "onRequestFinalConfirm:true");
                bbDeviceController.sendFinalConfirmResult(true);
            }
        }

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
            // Both outcomes are posted through qpHandler, so qpRegresaVerificaLectorConectado
            // always runs on the handler's thread.
            if (isMPOSConnected) {
                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpRegresaVerificaLectorConectado(true);
                    }
                });
            }else {
                // With no reader present, the in-progress transaction flag is cleared before the
                // receiver is told.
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

    /**
     * Origin code attached to raised errors, identifying which operation failed. Id values are not
     * unique (qpObtenDispositivos and qpDetenerEscaneo are both 30), so an Id alone does not
     * identify one constant.
     */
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
         * Fixed per constant at declaration, and never changed after.
         */
        public final int Id;

        qpOrigen(int id) {
            Id = id;
        }
    }

    public enum qpLector {
        qpAudio,
        qpBluetooth,
        qpBluetoothBLE,
        qpUSB
    }

    public enum qpAmbiente {
        qpPRODUCCION,
        qpPRUEBAS
    }

    public enum qpCheckCardMode {
        SWIPE_OR_INSERT,
        SWIPE,
        INSERT,
        TAP
    }

}
