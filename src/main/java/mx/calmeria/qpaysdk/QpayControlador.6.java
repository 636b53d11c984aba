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

/**
 * Sends a cancellation request. Every outcome, whether a status, an error or the request itself,
 * reaches the caller through QpayControlEventosLCL callbacks posted to qpHandler, so none of them
 * runs before this method returns. qpHandler is static and made with the no-argument Handler
 * constructor, so it is bound to the Looper of the thread that first loads this class.
 */
public class QpayControlador extends Transaccion {
    //Referencia a Handler
    private static Handler qpHandler = new Handler();

    //Interfaz a la implementación de eventos desde el SDK
    private static QpayControlEventos QpayControlEventosLCL;

    /**
     * Shared by every instance. The method dereferences it on both the missing-key path and the
     * send path, so it must be set before a cancellation gets that far.
     */
    private static QpayControlador qplclController;

    //Realiza una cancelación
    public void qpRealizaCancelacion(final String qpIdentificador,
                                     final String qpContrasenia,
                                     String qpNumeroTransaccion,
                                     double qpMonto,
                                     String qpCodigoAprobacion,
                                     String qpFechaTransaccion,
                                     String qpHoraTransaccion,
                                     String qpReferencia) {

        // The identifier is checked first and on its own. On failure the method returns before the
        // status message is posted.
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
            // This status is posted before the key lookup and the field checks, so a validation
            // error may follow it.
            public void run() {
                String qpRazon=109 + "";
                QpayControlEventosLCL.qpMostrarEstadoTexto(Integer.parseInt(qpRazon),
                        "Realizando cancelación");
            }
        });


        // The same lowercase form is used for the stored key lookup, for pID and for
        // gblInterpIdentificador. Identifiers that differ only in case therefore share one key.
        final String qpIdentificadoramin= qpIdentificador.toLowerCase(Locale.getDefault());

        /*Obtenemos inicialmente la clave PúBLICA*/
        gblpClavePublica = sdkConfiguracion.getString(("qpClave" +
                Util.qpObtenHASH(qpIdentificadoramin)), "");

        // With no cached public key, the arguments are stored and the key is requested. None of
        // the checks below run on this path. Identifier and password go to the shared
        // qplclController, while the other values go to this instance.
        if (gblpClavePublica.equals("")) {
            TipoOperacion = 17;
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

        // Checks run in order, and only the first failing one is reported. Nothing is sent after a
        // failure. An empty password passes, because only null and more than 30 characters are
        // rejected.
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
            // A null transaction number gives 4001 and an empty one gives 4002. No length limit is
            // applied.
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
            // Null and empty approval codes both give 4009.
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
            // Date and time are checked only for null and a 30-character limit, not for format.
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
            // The reference must be 1 to 30 ASCII letters, digits or spaces. "Pago 123" passes,
            // while "Pago-1" and "" fail.
            if (!Pattern.matches("[a-zA-Z0-9 ]{1,30}", qpReferencia)) {
                qpHandler.post(new Runnable() {
                    public void run() {
                        QpayControlEventosLCL.qpError("No ha proporcionado" +
                                " referencia, el valor es inválido o excede el tamaño permitido", 2004, qpOrigen.qpOrigen_qpRealizaCancelacion);
                    }
                });
            } else if (qpMonto <= 0) {
                qpHandler.post(new Runnable() {
                    public void run() {
                        QpayControlEventosLCL.qpError("No ha proporcionado" +
                                " monto o el valor es inválido",2003,qpOrigen.qpOrigen_qpRealizaCancelacion);
                    }
                });
            } else {
                final JSONObject qpJSONObjectoQP = new JSONObject();
                try {
                    // The password is sent only as this hash, and only inside the encrypted
                    // payload.
                    gblpIdentificadorHash = Util.qpObtenHASH(qpIdentificadoramin);
                    gblpContrasena = Util.qpObtenHASH(qpContrasenia);


                    // Always two decimals. The default locale may use a comma, so commas become
                    // dots: 1234.5 can format as "1234,50" and is sent as "1234.50". No grouping
                    // flag is used, so the only comma is the decimal separator.
                    String qpMonto1s6ASTring = String.format(Locale.getDefault(),
                            "%.2f", qpMonto) + "";

                    qpMonto1s6ASTring = qpMonto1s6ASTring.replace(",", ".");

                    qpJSONObjectoQP.put("Contrasena", gblpContrasena);
                    qpJSONObjectoQP.put("NumeroTransaccion",
                            qpNumeroTransaccion);
                    qpJSONObjectoQP.put("CodigoAprobacion",
                            qpCodigoAprobacion);
                    qpJSONObjectoQP.put("Monto", qpMonto1s6ASTring);
                    qpJSONObjectoQP.put("FechaTransaccion",
                            qpFechaTransaccion);
                    qpJSONObjectoQP.put("HoraTransaccion",
                            qpHoraTransaccion);
                    qpJSONObjectoQP.put("Referencia",
                            qpReferencia);

                    // Every backslash is removed, including the escape org.json puts before "/",
                    // so "a/b" is sent as "a/b" and not "a\/b".
                    gblpDataPlano = qpJSONObjectoQP.toString().replace("\\", "");

                    // pHash is the hash of the public key used for encryption, not of the payload.
                    final String qpHash = Util.qpObtenHASH(gblpClavePublica);

                    final String qpData = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);
                    // A null result and an empty result are both reported as 3031.
                    if (qpData!=null) {
                        if (!qpData.equals("")) {
                            JSONObject qpJSONData = new JSONObject();

                            // pID uses the same hash of the lowercase identifier that keyed the
                            // stored public key.
                            qpJSONData.put("pID", gblpIdentificadorHash);
                            qpJSONData.put("pData", qpData);
                            qpJSONData.put("pHash", qpHash);

                            final String qpURL = Util.obtenerURL(pAmbientePruebas);

                            // The operation type and the controller fields are set before the
                            // request starts, because qplclController is passed along with it.
                            TipoOperacion = 117;

                            qplclController.gblInterpIdentificador = qpIdentificadoramin;
                            qplclController.gblInterpContrasena = qpContrasenia;

                            Util.qpSolicitaCancelacion(qpJSONData,
                                    qpHandler, QpayControlEventosLCL,
                                    gblpClavePublica, qpURL, qplclController);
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
                    // JSON failures share 3031 with an empty encryption result. Each cryptographic
                    // exception below has its own code, from 3032 to 3037.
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

}
