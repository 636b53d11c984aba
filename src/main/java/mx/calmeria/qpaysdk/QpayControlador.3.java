package mx.calmeria.qpaysdk;
import android.os.Handler;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("SpellCheckingInspection")

public class QpayControlador extends Transaccion {

    private static QpayControlador qplclController;
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class. Every
     * callback below is posted to that thread, never run on the caller's thread.
     */
    private static Handler qpHandler = new Handler();
    private static  QpayControlEventos QpayControlEventosLCL;


    /**
     * Requests the service status. If no public key is stored for this identifier, the key is
     * requested first and this call returns. Otherwise the password hash is RSA-encrypted and
     * sent. Every outcome, including validation errors, reaches the listener through qpHandler.
     */
    public void qpObtenEstadoServicio(String Identificador, String Contrasena) {

        // Reset first so an early validation failure does not leave the previous operation's code
        // in place.
        TipoOperacion = 0;
        if (!Util.fnValidarIdentificador(Identificador)) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpObtenEstadoServicio);
                }
            });
            return;
        }

        // Lowercasing before hashing makes the key lookup and the sent pID ignore case. The
        // default locale is used, so results can differ between device locales.
        Identificador = Identificador.toLowerCase(java.util.Locale.getDefault());

        // The preference name is "qpClave" plus the hash of the lowercased identifier. It must
        // stay in step with qpObtenerClave and with wherever the key is written, or lookups return
        // "" and every call goes to the key fetch.
        String clave = "qpClave" + Util.qpObtenHASH(Identificador);
        gblpClavePublica = sdkConfiguracion.getString(clave, "");
        Commond.fnImprimeLog(null, "qpObtenEstadoServicio gblpClavePublica:" + gblpClavePublica);

        // Posted before the key check, so the listener sees status 114 even when the call turns
        // into a key fetch.
        qpHandler.post(new Runnable() {
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(114, "Solicitando el estado del servicio");
            }
        });

        // No stored public key yet: request it first
        if(gblpClavePublica.equals("")) {
            // Records which operation to resume once the key arrives. The identifier and password
            // are saved before the password is validated, so a null or over-long password is only
            // caught on the resumed call.
            TipoOperacion = 31;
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


        if (Contrasena == null) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpObtenEstadoServicio);
                }
            });
            return;
        }
        // Up to 30 characters is accepted and 31 is rejected. An empty password passes this check.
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
            // Lowercasing again here gives the same result as before, since the value is already
            // lowercase.
            Identificador = Identificador.toLowerCase((java.util.Locale.getDefault()));
            gblpIdentificadorHash = Util.qpObtenHASH(Identificador);

            gblpContrasena = Util.qpObtenHASH(Contrasena);
            jsonRootObject.put("Contrasena", gblpContrasena);

            // Removes every backslash from the serialized JSON. This turns the "\/" that org.json
            // writes for each slash back into "/". Any other escape sequence inside a value loses
            // its backslash too.
            gblpDataPlano = jsonRootObject.toString().replace("\\","");

            Commond.fnImprimeLog(null, "qpObtenEstadoServicio gblpDataPlano longitud:" + gblpDataPlano.length());

            // pHash is the hash of the stored public key, not of the payload. The receiver gets
            // the hashed identifier, the ciphertext and the hash of the key used.
            String pDataHASH = Util.qpObtenHASH(gblpClavePublica);

            // Both null and "" from the encryption are reported as 3031, the same code as a JSON
            // failure.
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

            

            // The envelope never carries the plain identifier or password, only their hashes and
            // the ciphertext.
            JSONObject jsonRootObject2 = new JSONObject();

            jsonRootObject2.put("pID", gblpIdentificadorHash);
            jsonRootObject2.put("pData", DataByteCipher);

            jsonRootObject2.put("pHash", pDataHASH);

            String psURL = Util.obtenerURL(pAmbientePruebas);
            // The +100 marks that the request itself is being sent, not the key fetch. This
            // operation uses 31 while the key is fetched and 131 once the status request goes out.
            TipoOperacion = 131;
            // Stored just before sending so the response handling can read the identifier and
            // password from the controller.
            qplclController.gblInterpIdentificador = Identificador;
            qplclController.gblInterpContrasena = Contrasena;
            Util.qpEstadoServicio(jsonRootObject2, qpHandler, QpayControlEventosLCL, gblpClavePublica, psURL, qplclController);
        }
        catch (JSONException e) {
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

    /**
     * Requests a voucher of type "B". Same flow as the status call: validate the identifier, fetch
     * the key if none is stored, otherwise validate the rest, encrypt and send. Errors go through
     * fnLanzarError instead of being posted here.
     */
    public void qpObtenVaucher(String Identificador, String Contrasena, String NumeroTransaccion, String CodigoAprobacion, String FechaTransaccion, String HoraTransaccion) {

        TipoOperacion = 0;
        if (!Util.fnValidarIdentificador(Identificador)) {
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpObtenVaucher);
            return;
        }
        Identificador = Identificador.toLowerCase(java.util.Locale.getDefault());

        String clave = "qpClave" + Util.qpObtenHASH(Identificador);

        gblpClavePublica = sdkConfiguracion.getString(clave, "");
        qpHandler.post(new Runnable() {
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(113, "Obteniendo váucher");
            }
        });

        // No stored public key yet: request it first
        if(gblpClavePublica.equals("")) {
            // The identifier and password go on the shared controller, but the transaction fields
            // go on this instance. A resumed call reads each from where it was stored.
            TipoOperacion = qpOrigen.qpOrigen_qpObtenVaucher.Id;
            qplclController.gblInterpIdentificador = Identificador;
            qplclController.gblInterpContrasena = Contrasena;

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


        if (NumeroTransaccion== null) {
            fnLanzarError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4001, qpOrigen.qpOrigen_qpObtenVaucher);
            return;
        }
        // A null number reports 4001 and an empty one 4002. The other fields share one code for
        // null and empty.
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
        // Date and time are only checked for null and for a 30-character limit, so an empty string
        // is accepted.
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
            // "B" and "S" are the only difference in TipoTransaccion between this call and
            // qpObtenVaucherServicios.
            jsonRootObject.put("TipoTransaccion", "B");
            jsonRootObject.put("FechaTransaccion", FechaTransaccion);
            jsonRootObject.put("HoraTransaccion", HoraTransaccion);

            // Same backslash removal as in qpObtenEstadoServicio; the fields are hashed or
            // encrypted in that same form.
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
            // Same scheme as the status call: the plain Id while the key is fetched, Id + 100 once
            // the voucher request is sent.
            TipoOperacion = qpOrigen.qpOrigen_qpObtenVaucher.Id + 100;
            qplclController.gblInterpIdentificador = Identificador;
            qplclController.gblInterpContrasena = Contrasena;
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

    /**
     * Services variant of qpObtenVaucher. It differs only in TipoTransaccion "S", in the field
     * name used for the approval code, in its error texts and origin, and in the request sent.
     */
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
            // In the services variant the approval code is sent under "IdentificadorTransaccion".
            // Its error text also refers to the transaction identifier.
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
            // The plain Id while the key is fetched, Id + 100 once the request is sent.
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


    /**
     * Reads the stored public key using the same name scheme as the public methods, returning ""
     * when none is stored. The identifier is not lowercased here, so callers must pass it already
     * lowercased to hit the same entry.
     */
    private String qpObtenerClave(String pIdentificador){
        String ClavePublica;
        String clave = "qpClave" + Util.qpObtenHASH(pIdentificador);

        ClavePublica = sdkConfiguracion.getString(clave, "");

        return ClavePublica;

    }

}
