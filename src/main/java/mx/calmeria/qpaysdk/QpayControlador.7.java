package mx.calmeria.qpaysdk;
import android.os.Handler;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class QpayControlador extends Transaccion {
    //variables estaticas del controlador
    private static QpayControlador qplclController;
    /**
     * Created when the class loads, so every callback in this class runs on the looper of the
     * thread that first loads it. That thread must have a Looper.
     */
    private static Handler qpHandler = new Handler();
    private static QpayControlEventos QpayControlEventosLCL;

    /**
     * Sends a reversal for the transaction whose result is held in gblMapResultado. All outcomes
     * reach QpayControlEventosLCL as callbacks posted through qpHandler, never as return values.
     */
    protected void qpRealizaReversa(String pIdentificador, String pContrasena) {
        String strCodigoTransaccion = "";
        //validar que la transaccion sea 10000
        strCodigoTransaccion = (gblMapResultado.get("CodigoTransaccion") == null ? "" : (String) gblMapResultado.get("CodigoTransaccion"));
        // Only approved transactions (code "10000") are reversed. Any other code, or a missing
        // one, returns the stored result unchanged through qpRegresaTransaccion instead of
        // reporting an error.
        if (!strCodigoTransaccion.equals("10000")) {
            qpHandler.post(new Runnable() {

                public final void run() {
                    QpayControlEventosLCL.qpRegresaTransaccion(gblMapResultado);
                }
            });
            return;
        }
        // These checks only test that the keys exist, all with code 4001. A key mapped to null
        // passes here and is handled by the value checks further down.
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
        // The progress status is shown before the key lookup, so it also appears when the call
        // goes on to fetch a key.
        qpHandler.post(new Runnable() {

            public final void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(121, "Realizando reversa");
            }
        });
        // Lowercased before hashing, so the stored key name and the pID sent later are the same
        // for any letter case of the identifier.
        pIdentificador = pIdentificador.toLowerCase(Locale.getDefault());
        // Each identifier has its own public key in sdkConfiguracion, stored under "qpClave"
        // followed by the identifier's hash.
        String strClavePublica = "qpClave" + Util.qpObtenHASH(pIdentificador);
        this.gblpClavePublica = this.sdkConfiguracion.getString(strClavePublica, "");
        // With no stored key, the reversal data is saved in the gblInterp fields and TipoOperacion
        // 17 marks the pending step. The key is then requested and this call ends without sending
        // anything.
        if (this.gblpClavePublica.equals("")) {
            this.TipoOperacion = 17;
            // These two fields are written on the shared static controller, not necessarily on
            // this instance.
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
        // The password and the remaining values are checked only once a key is stored. On the
        // key-fetch path they have not been checked yet.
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
                // Only the hash of the password goes into the payload, and the identifier hash is
                // kept for the outer pID field.
                this.gblpContrasena = Util.qpObtenHASH(pContrasena);
                objJSON.put("Contrasena", this.gblpContrasena);
                objJSON.put("NumeroTransaccion", strNumeroTransaccion);
                objJSON.put("CodigoAprobacion", strCodigoAprobacion);
                objJSON.put("Monto", strMonto);
                objJSON.put("FechaTransaccion", strFechaTransaccion);
                objJSON.put("HoraTransaccion", strHoraTransaccion);
                objJSON.put("Referencia", strReferencia);
                strEgresoJSON = objJSON.toString();
                // Every backslash is removed from the serialized JSON. For example, a value
                // written by org.json as "12\/05" is sent as "12/05".
                strEgresoJSON = strEgresoJSON.replace("\\", "");
                // The unencrypted payload is kept on the instance after the request is built.
                this.gblpDataPlano = strEgresoJSON;
                // pHash carries the hash of the public key used, so the receiving side can tell
                // which key encrypted pData.
                String strHash = Util.qpObtenHASH(this.gblpClavePublica);
                // Encrypted block by block with the stored public key. A null or empty result is
                // reported as error 3031.
                strDataCifrada = Util.qpRSAEncryptBlocks(this.gblpClavePublica, strEgresoJSON);
                if (strDataCifrada != null) {
                    if (!strDataCifrada.equals("")) {
                        objJSON = new JSONObject();
                        objJSON.put("pID", this.gblpIdentificadorHash);
                        objJSON.put("pData", strDataCifrada);
                        objJSON.put("pHash", strHash);
                        // pAmbientePruebas selects the endpoint URL.
                        strPetici = Util.obtenerURL(this.pAmbientePruebas);
                        // TipoOperacion 117 and the credentials are set on the controller before
                        // the request starts, so the asynchronous reply handling can read them.
                        this.TipoOperacion = 117;
                        this.qplclController.gblInterpIdentificador = pIdentificador;
                        this.qplclController.gblInterpContrasena = pContrasena;
                        // The request and its result callbacks are handled by
                        // Util.qpProcesaReversa, which receives the handler, the listener, the key
                        // and the controller.
                        Util.qpProcesaReversa(objJSON, qpHandler, QpayControlEventosLCL, this.gblpClavePublica, strPetici, qplclController);
                    } else {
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
}
