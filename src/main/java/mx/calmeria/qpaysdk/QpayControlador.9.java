package mx.calmeria.qpaysdk;
import android.os.Handler;

import com.bbpos.bbdevice.BBDeviceController;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives a card transaction and a history query. Each request is serialized to JSON, RSA-encrypted
 * with the stored public key, and sent with the identifier hash and key hash.
 */
public class QpayControlador extends Transaccion {

    private static QpayControlador qplclController = null;
    private static QpayControlEventos QpayControlEventosLCL;
    private static Handler qpHandler = new Handler();

    private static qpLector tipoLector;

    protected static BBDeviceController bbDeviceController;

    public enum qpLector {
        qpAudio,
        qpBluetooth,
        qpBluetoothBLE,
        qpUSB
    }

    /**
     * Builds, encrypts and sends the transaction payload after the card has been read. Every
     * failure is reported through fnLanzarError.
     */
    private void qpEnviarTransaccion() {
        Commond.gblisReadingInformation = false;
        JSONObject pValues = new JSONObject();
        // The key is required before any payload is built. Null and empty both fail with 3041.
        if (gblpClavePublica == null) {
            fnLanzarError("Es necesario proporcionar una clave para el cifrado", 3041, qpOrigen.qpOrigen_qpRealizaTransaccion_nivel3);
            return;
        }
        if (gblpClavePublica.equals("")) {
            fnLanzarError("Es necesario proporcionar una clave para el cifrado", 3041, qpOrigen.qpOrigen_qpRealizaTransaccion_nivel3);
            return;
        }
        try {

            pValues.put("Contrasena", gblpContrasena);
            pValues.put("Monto", gblStrMonto);
            pValues.put("Referencia", gblpReferencia);
            pValues.put("Diferimiento", gblpDiferimiento);
            pValues.put("NumeroPagos", gblpNumeroPagos);
            pValues.put("Plan", gblpPlan);
            // Audio sends "1", Bluetooth, BLE and USB all send "2". "3" is reached only when
            // tipoLector is null, because the enum has just these four values.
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
            // gblpDataPlano keeps the unencrypted JSON, including the password and card data.
            gblpDataPlano = mValues;
            //No se registran los datos en claro: contienen datos de la tarjeta y la contraseña
            Commond.fnImprimeLog(null, "pValues generados");
            // pHash is the hash of the same public key used to encrypt pData on the next line, so
            // both must use gblpClavePublica unchanged.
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

    /**
     * Requests the public key for an identifier. All outcomes are reported to the listener through
     * qpHandler.
     */
    private void qpObtenClave(String pIdentificador, String pPwd) {
        // Listener callbacks are posted through qpHandler, so they run on the handler's thread and
        // not on the caller's.
        qpHandler.post(new Runnable() {
            @Override
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(102, "Validación de seguridad en canal de comunicación");
            }
        });
        try {
            String pURL = Util.obtenerURL(pAmbientePruebas);
            if (pIdentificador == null) {
                //Mostrar error "No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido"
                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpOperacionSecuridad);
                    }
                });
            } else {
                // Pattern.matches must match the whole string, so the identifier has to be 1 to 50
                // characters drawn only from letters, digits, '.', '-', '@' and '_'. An empty
                // string is rejected.
                String ptrn = "[a-zA-Z0-9\\.\\-@_]{1,50}"; //Se deben permitir numeros, letras y los caracteres (.), (-), (@), (_)
                if (!Pattern.matches(ptrn, pIdentificador)) {
                    //No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido
                    qpHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            QpayControlEventosLCL.qpError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpOperacionSecuridad);
                        }
                    });
                } else {
                    // The identifier hash is stored before the key request, so later requests can
                    // send it as pID.
                    gblpIdentificadorHash = Util.qpObtenHASH(pIdentificador);
                    Util.fnDefinirEstado(true);
                    Util.fnObtenerClave(pIdentificador, pPwd, qpHandler, QpayControlEventosLCL, pURL, qpGblContexto, qplclController);
                    // errOcurrio is read after fnObtenerClave returns. The text and code are
                    // copied into finals because the runnable runs later on the handler's thread.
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
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpError("Error de entrada/salida", 3039, qpOrigen.qpOrigen_qpOperacionSecuridad);
                }
            });
        }
    }

    /**
     * Receives the server time and starts the EMV read on the reader.
     */
    protected void fnRegresaFechaHora(final String pFechaHora, String pError) {
        Commond.gblisReadingInformation = false;
        // A null or empty server time always ends with code 3035. pError is used as the message
        // only when it is non-empty. The method returns before touching the reader.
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
        QpayControlador.pFechaHora = pFechaHora;
        if (tipoLector == qpLector.qpUSB) {
            //Para USB
            ////Set params
            QpayControlador.pFechaHora = pFechaHora;

            Commond.fnImprimeLog(null, "fnRegresaFechaHora qpUSB");
            Hashtable<String, Object> timeout = new Hashtable<String, Object>();
            // The USB path uses the device clock in yyMMddHHmmss form, which is always 12 digits.
            // The server time received in pFechaHora is only stored, not sent to the reader.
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
            // The amount becomes whole cents with no decimal point. "0.05" matches the first
            // pattern and gives "5", "0.50" matches the second and gives "50", and "12.34" falls
            // through and gives "1234". String.replace changes every occurrence, not just the
            // leading one.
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
            // The reading flag is cleared on entry and set again just before startEmv, so it is
            // true only once a card read has been started.
            Commond.gblisReadingInformation = true;
            fnActualizaEstadoTransaccion(Commond.estado_lector.LECTURATARJETA);
            bbDeviceController.startEmv(timeout);
        } else {
            //Para audio y bluetooth
            Hashtable<String, Object> timeout = new Hashtable<String, Object>();
            timeout.put("terminalTime", pFechaHora);
            // Reader timeouts are passed as strings, all set to "120".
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
                // The same single tag list is given for online, batch and reversal data.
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
        // Copies the arguments into finals before the controller fields are cleared, so the values
        // survive the reset.
        final String gblInterpIdentificador = pIdentificador;
        final String gblInterpContrasena = pPwd;
        final String gblInterpNumeroTransaccion = pTransaccionId;
        final String gblInterpFechaInicio = pFechaInicio;
        final String gblInterpFechaFin = pFechaFin;
        final String gblInterpIdAConsultar = pAConsultar;

        // Saved parameters are cleared first, so a call that fails validation leaves nothing
        // behind from an earlier call.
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
        // The cached key is stored under "qpClave" plus the hash of the lowercased identifier.
        // Lowercasing uses the device locale, so the same identifier must map to the same
        // lowercase form when the key is saved and read.
        String lclIdentificador = gblInterpIdentificador.toLowerCase(Locale.getDefault());
        String ClaveId = "qpClave" + Util.qpObtenHASH(lclIdentificador);
        Commond.fnImprimeLog(null, "ClaveId:" + ClaveId);
        gblpClavePublica = sdkConfiguracion.getString(ClaveId, "");
        // With no cached key for this identifier, the call parameters are parked on the
        // controller, TipoOperacion is set to 27 and the key is requested. The method then returns
        // without sending the history request. The password checks below are not reached on this
        // path.
        if (gblpClavePublica.equals("")) {
            //Entonces hay que obtener la clave publica
            TipoOperacion = 27;
            String pIdentificador1 = lclIdentificador;
            String pPwd1 = gblInterpContrasena;
            qplclController.gblInterpIdentificador = pIdentificador1;
            qplclController.gblInterpContrasena = pPwd1;
            qplclController.gblInterpNumeroTransaccion = gblInterpNumeroTransaccion;
            qplclController.gblInterpFechaInicio = gblInterpFechaInicio;
            qplclController.gblInterpFechaFin = gblInterpFechaFin;
            qplclController.gblInterpIdAConsultar = gblInterpIdAConsultar;
            qpObtenClave(pIdentificador1, pPwd1);
            return;
        }
        // The error flag is reset and the stored key is read again.
        if (Util.errOcurrio) {
            //Se limpia el indicador de error y se vuelve a leer la clave guardada
            Util.errOcurrio = false;
            Commond.fnImprimeLog(null, "Ocurrió error");
            gblpClavePublica = sdkConfiguracion.getString(ClaveId, "");
            Commond.fnImprimeLog(null, "Clave obtenida:" + gblpClavePublica);
        }

        // A null password or one longer than 30 characters is rejected with 2002. An empty
        // password passes.
        if (gblInterpContrasena == null) {
            fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpObtenHistorial);
            return;
        }
        if (gblInterpContrasena.length() > 30) {
            fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpObtenHistorial);
            return;
        }

        String pNumTrclScc = gblInterpNumeroTransaccion;
        String pFechaIni = gblInterpFechaInicio;
        String pFechaFn = gblInterpFechaFin;
        String pIDConCon = gblInterpIdAConsultar;

        // Null filters become empty strings. org.json drops a key whose value is null, so without
        // this the request would omit the field instead of sending it empty.
        if (pNumTrclScc == null) {
            pNumTrclScc = "";
        }
        if (pFechaIni == null) {
            pFechaIni = "";
        }
        if (pFechaFn == null) {
            pFechaFn = "";
        }
        if (pIDConCon == null) {
            pIDConCon = "";
        }


        gblpClavePublica = sdkConfiguracion.getString(ClaveId, "");
        Commond.fnImprimeLog(null, "Clave obtenida:" + gblpClavePublica);
        // Dates are only checked for length, up to 10 characters, and their format is not
        // validated. An empty date passes.
        if (pFechaIni.length() > 10) {
            fnLanzarError("El formato de la fecha es inválido", 8011, qpOrigen.qpOrigen_qpObtenHistorial);
            return;
        }
        if (pFechaFn.length() > 10) {
            fnLanzarError("El formato de la fecha es inválido", 8011, qpOrigen.qpOrigen_qpObtenHistorial);
            return;
        }

        gblpIdentificadorHash = Util.qpObtenHASH(lclIdentificador);
        // The password is sent as a hash, while the raw value stays in gblInterpContrasena.
        gblpContrasena = Util.qpObtenHASH(gblInterpContrasena);
        JSONObject pValues = new JSONObject();
        try {
            pValues.put("Contrasena", gblpContrasena);
            pValues.put("NumeroTransaccion", pNumTrclScc);
            pValues.put("FechaInicio", pFechaIni);
            pValues.put("TipoTransaccion", "B");
            pValues.put("FechaFin", pFechaFn);
            pValues.put("IdAConsultar", pIDConCon);
            String mValues = pValues.toString();
            // org.json writes '/' as "\/", and removing every backslash turns it back into '/'.
            // Any other escaped character in a value loses its backslash as well.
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
            Commond.fnImprimeLog(null, "pJsonStr:" + pJsonStr.toString());
            String pURL = Util.obtenerURL(pAmbientePruebas);
            TipoOperacion = 127;
            // Identifier and password are put back on the controller because they were cleared at
            // the start of this call.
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
}
