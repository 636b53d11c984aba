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

/*
 * Flujo de devolución eCommerce: valida los datos de la devolución, informa
 * los errores por medio del listener de eventos y envía la solicitud cifrada.
 */
public class QpayControlador extends Transaccion {

    /**
     * This shared instance is handed to Util.qpSolicitaDevolucionECommerce, and it receives the
     * identifier and password before a request is sent.
     */
    private static QpayControlador qplclController;
    /**
     * Created by the no-argument constructor, this Handler is bound to the Looper of the thread
     * that first loads the class. Every listener callback below runs later on that thread, never
     * inside this method, so the method returns before any error or status arrives.
     */
    private static Handler qpHandler = new Handler();
    /**
     * Every posted Runnable reads this field when it runs, not when it is posted, so it must be
     * non-null by the time the Handler executes the callbacks.
     */
    private static QpayControlEventos QpayControlEventosLCL;

    // Envía una nueva solicitud de devolución eCommerce, validando previamente los parámetros recibidos.
    public void qpRealizaDevolucionECommerce(final String pIdentificador, final String pContrasena, final String pNumeroTransaccion, final double pMonto, final String pCodigoAprobacion, final String pFechaTransaccion, final String pHoraTransaccion, final String pReferencia) {
        // Asigna el tipo de transacción correspondiente.
        TipoOperacion = 0;
        String lIdentificador = "";

        // Verifica si el identificador proporcionado tiene un valor permitido.
        if (Util.fnValidarIdentificador(pIdentificador)) {
            // Convierte el identificador a minúsculas.
            lIdentificador = pIdentificador.toLowerCase(Locale.getDefault());

            // Crea una clave para identificar la clave pública almacenada.
            String lClave = "qpClave" + Util.qpObtenHASH(lIdentificador);
            // The key is stored per identifier under "qpClave" plus the hash of the lowercased
            // identifier. The empty default means nothing is stored yet, which sends the call to
            // the key-retrieval branch.
            gblpClavePublica = sdkConfiguracion.getString(lClave, "");

            // Muestra un mensaje indicando que se realizará la devolución.
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This status is posted before the key and parameters are checked, so the
                    // listener gets code 111 even when an error callback follows.
                    QpayControlEventosLCL.qpMostrarEstadoTexto(111, "Realizando devolución eCommerce");
                }
            });

            // Verifica si falta la clave pública para continuar con la operación.
            if (gblpClavePublica.equals("")) {
                // Asigna el código del tipo de transacción para obtener la clave y completar la información.
                TipoOperacion = 25;

                // Guarda los datos recibidos en variables temporales
                qplclController.gblInterpIdentificador = lIdentificador;
                // The identifier and password go to the shared qplclController, while the
                // remaining request values go to this instance.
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

                // Only the first failing check is reported. The order of these branches decides
                // which error code the caller sees when several parameters are bad.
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
                        // Only null and a length over 30 are rejected, so an empty password
                        // reaches the hashing step.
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
                        // A null number reports 4001 and an empty one reports 4002. No length or
                        // character limit is applied.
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
                        // The date and the time are only checked for null and a length of at most
                        // 30 characters. Their format is not checked.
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
                        // The reference must be 1 to 30 letters, digits or spaces. Null and a
                        // failed pattern both report 2004.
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
                        // The amount is checked last, so a bad amount is reported only when all
                        // string parameters passed.
                        @Override
                        public void run() {
                            // Indica que toda la llamada causó un error
                            QpayControlEventosLCL.qpError("No ha proporcionado monto o el valor es inválido", 2003, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                        }
                    });
                } else {
                    // Crea un objeto JSON que guardará los datos necesarios para la devolución.
                    JSONObject lJSONPlano = new JSONObject();
                    // Every failure in this block is reported through the listener instead of
                    // being thrown. JSON errors share code 3031 with an empty or null encryption
                    // result, and each cryptographic exception maps to its own code from 3032 to
                    // 3037.
                    try {
                        // Asigna los datos obligatorios para la devolución.
                        gblpIdentificadorHash = Util.qpObtenHASH(lIdentificador);
                        gblpContrasena = Util.qpObtenHASH(pContrasena);
                        // The format uses the default locale, so the decimal separator can be a
                        // comma. For example, 12.5 may become "12,50" and then "12.50" after the
                        // replace. %.2f adds no grouping separators, so the only comma that can
                        // appear is the decimal one.
                        String lMonto = String.format(Locale.getDefault(), "%.2f", pMonto);
                        lMonto = (lMonto + "").replace(",", ".");

                        lJSONPlano.put("Contrasena", gblpContrasena);
                        lJSONPlano.put("NumeroTransaccion", pNumeroTransaccion);
                        lJSONPlano.put("CodigoAprobacion", pCodigoAprobacion);
                        lJSONPlano.put("Monto", lMonto);
                        lJSONPlano.put("FechaTransaccion", pFechaTransaccion);
                        lJSONPlano.put("HoraTransaccion", pHoraTransaccion);
                        // After serialization every backslash is stripped from the text. This
                        // undoes the "\/" escape that org.json writes for a slash, but it also
                        // removes any other escape in the values.
                        lJSONPlano.put("Referencia", pReferencia);

                        // Guarda la solicitud en formato de texto.
                        gblpDataPlano = lJSONPlano.toString().replace("\\", "");
                        // Crea un hash de la clave pública.
                        String lPDataEncriptado;
                        // pHash is computed from the same stored key string that encrypts pData,
                        // so both refer to one key.
                        String lHashPublico = Util.qpObtenHASH(gblpClavePublica);
                        // Encripta los datos usando la clave pública.
                        lPDataEncriptado = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);
                        // A null result and an empty result are both treated as a failed
                        // encryption and report 3031.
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
                                TipoOperacion = 125;

                                // Guarda los datos recibidos en variables temporales
                                qplclController.gblInterpIdentificador = lIdentificador;
                                // Only the identifier and password are stored on this path. The
                                // other request values are not written to the instance fields
                                // here.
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
            // Failing Util.fnValidarIdentificador reports the same code 2001 and message as the
            // later null and pattern checks on the identifier, so the caller cannot tell these
            // cases apart.
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Indica que toda la llamada causó un error
                    QpayControlEventosLCL.qpError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpRealizaDevolucionECommerce);
                }
            });

        }
    }
}
