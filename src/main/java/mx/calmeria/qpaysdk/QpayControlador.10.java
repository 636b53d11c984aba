package mx.calmeria.qpaysdk;

import android.os.Handler;
import android.util.Base64;

import com.bbpos.bbdevice.BBDeviceController;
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
 * All fields are static, so every QpayControlador instance shares one reader controller, one
 * Handler, one listener and one qplclController. Arguments are parked on qplclController while a
 * request waits on the public key or the server.
 */
public class QpayControlador extends Transaccion{
    protected static BBDeviceController bbDeviceController;
    private static qpLector tipoLector;
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class. That
     * thread must have a Looper, and every posted status event runs on it.
     */
    private static Handler qpHandler = new Handler();
    private static QpayControlador qplclController;
    private static QpayControlEventos QpayControlEventosLCL;

    public enum qpLector {
        qpAudio,
        qpBluetooth,
        qpBluetoothBLE,
        qpUSB
    }

    /**
     * Each request needs the public key stored under "qpClave" plus the hash of the lowercased
     * identifier. With no stored key, the arguments are parked, qpObtenClave is called and this
     * method returns without sending anything.
     */
    public void qpObtenHistorialServicios(String gblInerpIdenetificador,
                                          String gblInterpContrasena,
                                          String gblInterpNumeroTransaccion,
                                          String gblInterpFechaInicio ,
                                          String gblInterpFechaFin ,
                                          String gblInterpIdAConsultar)
    {
        // Parked arguments are cleared first, so a key fetch never resumes with values from an
        // earlier call.
        qplclController.gblInterpIdentificador = "";
        qplclController.gblInterpContrasena = "";
        qplclController.gblInterpNumeroTransaccion = "";
        qplclController.gblInterpFechaInicio = "";
        qplclController.gblInterpFechaFin = "";
        qplclController.gblInterpIdAConsultar = "";


        if(!Util.fnValidarIdentificador(gblInerpIdenetificador))
        {
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpObtenHistorialServicios);
            return;
        }

        String strIdentificador;

        // Posted only after the identifier passes. Listeners get status 103 later on the Handler
        // thread, not during this call.
        qpHandler.post(new Runnable() {
            @Override
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(103, "Ejecutando la solicitud del historial de servicios");
            }
        });

        // The key name depends on the lowercased identifier, so identifiers differing only in case
        // share one stored key.
        strIdentificador = gblInerpIdenetificador.toLowerCase(Locale.getDefault());
        String strShareName = "qpClave" + Util.qpObtenHASH(strIdentificador);
        Commond.fnImprimeLog(null, "ClaveId:" + strShareName);
        gblpClavePublica = sdkConfiguracion.getString(strShareName, "");

        if(gblpClavePublica.equals(""))
        {
            // The pending operation is recorded as this origin's Id. Once the request is sent it
            // becomes Id + 100.
            TipoOperacion = qpOrigen.qpOrigen_qpObtenHistorialServicios.Id;
            qplclController.gblInterpIdentificador = strIdentificador;
            qplclController.gblInterpContrasena = gblInterpContrasena;
            qplclController.gblInterpNumeroTransaccion = gblInterpNumeroTransaccion;
            qplclController.gblInterpFechaInicio = gblInterpFechaInicio;
            qplclController.gblInterpFechaFin = gblInterpFechaFin;
            qplclController.gblInterpIdAConsultar = gblInterpIdAConsultar;
            qpObtenClave(strIdentificador, gblInterpContrasena);
            return;
        }
        else
        {
            // The flag is cleared here so it affects a single call. On this path the key is read
            // again and the password checks below do not run.
            if(Util.errOcurrio)
            {
                Util.errOcurrio = false;
                Commond.fnImprimeLog(null, "Ocurrió error");
                gblpClavePublica = sdkConfiguracion.getString(strShareName, "");
                Commond.fnImprimeLog(null, "Clave obtenida:" + gblpClavePublica);
            }
            else
            {
                if(gblInterpContrasena == null)
                {
                    fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpObtenHistorialServicios);
                    return;
                }
                else
                {
                    if (gblInterpContrasena.length() > 30)
                    {
                        fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpObtenHistorialServicios);
                        return;
                    }
                }
            }
        }


        // Null optional filters become "" so the length checks below cannot throw and the JSON
        // carries empty strings, not JSON null.
        if (gblInterpNumeroTransaccion == null) {
            gblInterpNumeroTransaccion = "";
        }

        if (gblInterpFechaInicio == null) {
            gblInterpFechaInicio = "";
        }

        if (gblInterpFechaFin == null) {
            gblInterpFechaFin = "";
        }

        if (gblInterpIdAConsultar == null) {
            gblInterpIdAConsultar = "";
        }

        gblpClavePublica = sdkConfiguracion.getString(strShareName, "");
        Commond.fnImprimeLog(null, "Clave obtenida:" + gblpClavePublica);

        // Only length is checked, at most 10 characters. Any text, including "", passes as a date.
        if (gblInterpFechaInicio.length() > 10)
        {
            fnLanzarError("El formato de la fecha es inválido", 8011, qpOrigen.qpOrigen_qpObtenHistorialServicios);
            return;
        }

        if (gblInterpFechaFin.length() > 10)
        {
            fnLanzarError("El formato de la fecha es inválido", 8011, qpOrigen.qpOrigen_qpObtenHistorialServicios);
            return;
        }

        gblpIdentificadorHash = Util.qpObtenHASH(strIdentificador);
        gblpContrasena = Util.qpObtenHASH(gblInterpContrasena);
        JSONObject jDataCifrar = new JSONObject();
        try {


            jDataCifrar.put("Contrasena", gblpContrasena);
            jDataCifrar.put("NumeroTransaccion", gblInterpNumeroTransaccion);
            jDataCifrar.put("FechaInicio", gblInterpFechaInicio);
            jDataCifrar.put("FechaFin", gblInterpFechaFin);
            jDataCifrar.put("TipoTransaccion", "S");
            jDataCifrar.put("IdAConsultar", gblInterpIdAConsultar);

            // org.json escapes "/" as "\/", so "a/b" would be sent as "a\/b". Removing every
            // backslash undoes that, but it also drops backslashes typed in the values.
            gblpDataPlano = jDataCifrar.toString().replace("\\","");
            // pHash carries the hash of the public key, not of gblpDataPlano.
            String strHashDataPlano = Util.qpObtenHASH(gblpClavePublica);
            String strDataCifrar = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);
            // A null and an empty ciphertext both end as error 3031.
            if(strDataCifrar == null)
            {
                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenHistorialServicios);
                return;
            }
            else
            {
                if(strDataCifrar.equals(""))
                {
                    fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenHistorialServicios);
                    return;
                }
            }

            JSONObject jVrs = new JSONObject();
            jVrs.put("pID", gblpIdentificadorHash);
            jVrs.put("pData", strDataCifrar);
            jVrs.put("pHash", strHashDataPlano);

            String strUrl = Util.obtenerURL(pAmbientePruebas);
            // Marks the server stage of this operation, Id + 100. The identifier and password are
            // kept on qplclController, which is passed along with the request.
            TipoOperacion = qpOrigen.qpOrigen_qpObtenHistorialServicios.Id + 100;
            qplclController.gblInterpIdentificador = strIdentificador;
            qplclController.gblInterpContrasena = gblInterpContrasena;
            Util.qpSolicitaHistorialServicios(jVrs, qpHandler, QpayControlEventosLCL, gblpClavePublica, strUrl, qplclController);


        } catch (JSONException e) {
            fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenHistorialServicios);
            return;
        } catch (NoSuchPaddingException e) {
            fnLanzarError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpObtenHistorialServicios);
            return;
        } catch (NoSuchAlgorithmException e) {
            fnLanzarError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpObtenHistorialServicios);
            return;
        } catch (IllegalBlockSizeException e) {
            fnLanzarError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpObtenHistorialServicios);
            return;
        } catch (BadPaddingException e) {
            fnLanzarError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpObtenHistorialServicios);
            return;
        } catch (InvalidKeyException e) {
            fnLanzarError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpObtenHistorialServicios);
            return;
        } catch (InvalidKeySpecException e) {
            fnLanzarError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpObtenHistorialServicios);
            return;
        }

    }

    /**
     * Sends a signature image for a finished transaction. The pending operation is 15 while the
     * key is fetched and 115 once the request is sent.
     */
    public void qpProcesaFirma(String gblInterpIdentificador,
                               String gblInterpContrasena,
                               String gblInterpNumeroTransaccion,
                               byte[] baFirma,
                               String gblInterpCodigoAprobacion,
                               String gblInterpFechaTransaccion,
                               String gblInterpHoraTransaccion,
                               String gblInterpDevuelveVaucher)
    {

        TipoOperacion = 0;

        // Status 104 is posted before any validation, so listeners see it even when a check below
        // fails.
        qpHandler.post(new Runnable() {
            @Override
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(104, "Procesando firma");
            }
        });

        if(!Util.fnValidarIdentificador(gblInterpIdentificador))
        {
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        }


        String strIdentificador = gblInterpIdentificador.toLowerCase(Locale.getDefault());
        String strShareName = "qpClave" + Util.qpObtenHASH(strIdentificador);
        gblpClavePublica = sdkConfiguracion.getString(strShareName, "");
        if(gblpClavePublica.equals(""))
        {
            // Only the identifier and password are parked. The signature and transaction data are
            // not kept for the key fetch.
            TipoOperacion = 15;
            qplclController.gblInterpIdentificador = strIdentificador;
            qplclController.gblInterpContrasena = gblInterpContrasena;
            qpObtenClave(strIdentificador, gblInterpContrasena);
            return;
        }

        if(gblInterpNumeroTransaccion == null)
        {
            fnLanzarError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4001, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        }

        if(gblInterpNumeroTransaccion.equals(""))
        {
            fnLanzarError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4001, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        }

        if(gblInterpContrasena == null)
        {
            fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        }
        else
        {
            // The password must be non-null and at most 30 characters. An empty password passes.
            if (gblInterpContrasena.length() > 30)
            {
                fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpProcesaFirma);
                return;
            }
        }

        if(baFirma == null)
        {
            fnLanzarError("No ha proporcionado el valor de la firma", 4004, qpOrigen.qpOrigen_qpProcesaFirma);
            return;

        }

        if(gblInterpCodigoAprobacion == null)
        {
            fnLanzarError("No se ha proporcionado el código de aprobación o es inválido", 4009, qpOrigen.qpOrigen_qpObtenVaucher);
            return;

        }

        if(gblInterpCodigoAprobacion.equals(""))
        {
            fnLanzarError("No se ha proporcionado el código de aprobación o es inválido", 4009, qpOrigen.qpOrigen_qpObtenVaucher);
            return;
        }

        if(gblInterpFechaTransaccion == null)
        {
            fnLanzarError("No se ha proporcionado la fecha de la transacción o es inválida", 4007, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        }
        else
        {
            // Date and time are limited to 20 characters each, with no format check.
            if (gblInterpFechaTransaccion.length() > 20)
            {
                fnLanzarError("No se ha proporcionado la fecha de la transacción o es inválida", 4007, qpOrigen.qpOrigen_qpProcesaFirma);
                return;
            }
        }

        if(gblInterpHoraTransaccion == null)
        {
            fnLanzarError("No se ha proporcionado la hora de transacción o es inválida", 4008, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        }
        else
        {
            if (gblInterpHoraTransaccion.length() > 20)
            {
                fnLanzarError("No se ha proporcionado la hora de transacción o es inválida", 4008, qpOrigen.qpOrigen_qpProcesaFirma);
                return;
            }
        }
        // A missing DevuelveVaucher is sent as "0".
        if(gblInterpDevuelveVaucher == null)
        {
            gblInterpDevuelveVaucher = "0";
        }

        gblpIdentificadorHash = Util.qpObtenHASH(strIdentificador);
        gblpContrasena = Util.qpObtenHASH(gblInterpContrasena);

        if(gblpIdentificadorHash == null)
        {
            fnLanzarError("Error al procesar el identificador de usuario", 3042, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        }

        if(gblpContrasena == null)
        {
            fnLanzarError("Error al procesar la contraseña de usuario", 3043, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        }


        String base64Image = "";
        // fnCropImage may return null. In that case the uncropped bytes are sent.
        byte[] baFirmaRecortada = fnCropImage(baFirma);

        // NO_WRAP keeps the Base64 text on one line, so the JSON string has no embedded newlines.
        if(baFirmaRecortada != null)
            base64Image = Base64.encodeToString(baFirmaRecortada, Base64.NO_WRAP);
        else
            base64Image = Base64.encodeToString(baFirma, Base64.NO_WRAP);

        JSONObject jDataCifrar = new JSONObject();
        try {


            jDataCifrar.put("Contrasena", gblpContrasena);
            jDataCifrar.put("NumeroTransaccion", gblInterpNumeroTransaccion);
            jDataCifrar.put("Firma", base64Image);
            jDataCifrar.put("CodigoAprobacion", gblInterpCodigoAprobacion);
            jDataCifrar.put("FechaTransaccion", gblInterpFechaTransaccion);
            jDataCifrar.put("HoraTransaccion", gblInterpHoraTransaccion);
            jDataCifrar.put("DevuelveVaucher", gblInterpDevuelveVaucher);

            gblpDataPlano = jDataCifrar.toString().replace("\\","");
            String strHashDataPlano = Util.qpObtenHASH(gblpClavePublica);
            Commond.fnImprimeLog(null, "Antes qpRSAEncryptBlocks");
            String strDataCifrar = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);
            Commond.fnImprimeLog(null, "despues qpRSAEncryptBlocks");
            if(strDataCifrar == null)
            {
                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpProcesaFirma);
                return;
            }
            else
            {
                if(strDataCifrar.equals(""))
                {
                    fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpProcesaFirma);
                    return;
                }
            }

            JSONObject jVrs = new JSONObject();
            jVrs.put("pID", gblpIdentificadorHash);
            jVrs.put("pData", strDataCifrar);
            jVrs.put("pHash", strHashDataPlano);

            String strUrl = Util.obtenerURL(pAmbientePruebas);
            TipoOperacion = 115;
            qplclController.gblInterpIdentificador = strIdentificador;
            qplclController.gblInterpContrasena = gblInterpContrasena;
            Util.qpEnviaFirma(jVrs, qpHandler, QpayControlEventosLCL, gblpClavePublica, strUrl, qplclController);


        } catch (JSONException e) {
            fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        } catch (NoSuchPaddingException e) {
            fnLanzarError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        } catch (NoSuchAlgorithmException e) {
            fnLanzarError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        } catch (IllegalBlockSizeException e) {
            fnLanzarError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        } catch (BadPaddingException e) {
            fnLanzarError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        } catch (InvalidKeyException e) {
            fnLanzarError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        } catch (InvalidKeySpecException e) {
            fnLanzarError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpProcesaFirma);
            return;
        }

    }

    /**
     * Stores the fallback choice as the string "1" or "0".
     */
    private void fnDefinirFallBack(boolean gblpFB)
    {
        if(gblpFB)
            gblpFallBack = "1";
        else
            gblpFallBack = "0";

    }

    /**
     * Starts a card transaction. After validation it only asks the reader for device info; the
     * rest of the flow continues from reader events.
     */
    public void qpRealizaTransaccion(String gblInterpIdentificador,
                                     String gblInterpContrasena,
                                     double gblInterpMonto,
                                     String gblInterpReferencia,
                                     int gblInterpDiferimiento,
                                     int gblInterpTipoPlan,
                                     int gblInterpNumeroPagos,
                                     boolean fallBack)
    {
        fnDefinirFallBack(fallBack);
        isTransaction = false;

        qpHandler.post(new Runnable() {
            @Override
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(105, "Realizando transacción");
            }
        });
        //Se asigna el tipo de operación como cero,
        // esto es para indicar que la operación  ha iniciado
        TipoOperacion = 0;
        String strIdentificador;

        //Se verifica que se se pueda ejecuta una nueva operación
        if (Commond.gblisReadingInformation)
        {
            fnLanzarError("No se puede ejecutar una transacción mientras exista una en curso", 3047, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }

        // Connection is checked before the key lookup so a disconnected reader fails fast. It is
        // checked again at 497 after the key is known.
        if(!bolEstaConectado)
        {
            fnLanzarError("El lector no está conectado, por favor realice la conexión e intente de nuevo", 3001, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }

        if(!Util.fnValidarIdentificador(gblInterpIdentificador))
        {
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }


        strIdentificador = gblInterpIdentificador.toLowerCase(Locale.getDefault());
        String strShareName = "qpClave" + Util.qpObtenHASH(strIdentificador);
        gblpClavePublica = sdkConfiguracion.getString(strShareName, "");
        if(gblpClavePublica.equals(""))
        {
            // Operation 13 means a transaction is waiting for its key. Amount, reference and plan
            // data are kept on this instance so it can be resumed.
            TipoOperacion = 13;
            ActualizaClave = 0;
            qplclController.gblInterpIdentificador = strIdentificador;
            qplclController.gblInterpContrasena = gblInterpContrasena;

            this.gblInterpMonto = gblInterpMonto;
            this.gblInterpReferencia = gblInterpReferencia;
            this.gblInterpDiferimiento = gblInterpDiferimiento ;
            this.gblInterpPlan = gblInterpTipoPlan ;
            this.gblInterpNumeroPagos = gblInterpNumeroPagos ;

            qpObtenClave(strIdentificador, gblInterpContrasena);
            return;
        }
        else
        {
            // The flag is cleared and the call ends without an error event or status.
            if(Util.errOcurrio)
            {
                Util.errOcurrio = false;
                Commond.fnImprimeLog(null, "Ocurrió error");
                return;
            }
        }

        if(!bolEstaConectado)
        {
            fnLanzarError("El lector no está conectado, por favor realice la conexión e intente de nuevo", 3001, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }

        if(gblInterpContrasena == null)
        {
            fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }
        else
        {
            if (gblInterpContrasena.length() > 30)
            {
                fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpRealizaTransaccion);
                return;
            }
        }
        //Se validan el monto
        if (gblInterpMonto <= 0) {
            fnLanzarError("No ha proporcionado monto o el valor es inválido", 2003, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }
        //Se valida la referencia
        if (gblInterpReferencia == null) {
            fnLanzarError("No ha proporcionado referencia, el valor es inválido o excede el tamaño permitido", 2004, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }

        if(!fnValidaPlan(gblInterpTipoPlan))
        {
            fnLanzarError("Debe proporcionar un tipo de plan válido", 4010, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }

        // The reference must be 1 to 30 ASCII letters, digits or spaces. "" and accented letters
        // fail.
        if (!Pattern.matches("[a-zA-Z0-9 ]{1,30}", gblInterpReferencia)) {
            fnLanzarError("No ha proporcionado referencia, el valor es inválido o excede el tamaño permitido", 2004, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }

        gblpIdentificadorHash = "";
        gblpContrasena = "";
        gblpReferencia = "";
        gblpMonto = 0;
        gblpDiferimiento = 0;
        gblpPlan = 0;
        gblpNumeroPagos = 0;

        gblpReferencia = gblInterpReferencia;
        gblpMonto = gblInterpMonto;
        gblpDiferimiento = gblInterpDiferimiento ;
        gblpPlan = gblInterpTipoPlan ;
        gblpNumeroPagos = gblInterpNumeroPagos ;

        strIdentificador = strIdentificador.toLowerCase(Locale.getDefault());

        gblpIdentificadorHash = Util.qpObtenHASH(strIdentificador);
        gblpContrasena = Util.qpObtenHASH(gblInterpContrasena);

        if(gblpIdentificadorHash == null)
        {
            fnLanzarError("Error al procesar el identificador de usuario", 3042, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }

        if(gblpContrasena == null)
        {
            fnLanzarError("Error al procesar la contraseña de usuario", 3043, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }

        if(isTransaction) {
            fnLanzarError("No se puede ejecutar una transacción mientras exista una en curso", 3047, qpOrigen.qpOrigen_qpRealizaTransaccion);
            return;
        }

        // %.2f follows the default locale, which may use a comma decimal separator. No grouping is
        // added, so replacing the comma is enough: 1234.5 gives "1234,50" and then "1234.50".
        gblStrMonto = "" + String.format(Locale.getDefault(), "%.2f", gblpMonto);
        gblStrMonto = gblStrMonto.replace(",", ".");

        // isTransaction is set only after all checks pass. A second call reaching 569 before this
        // flag is reset gets error 3047.
        isTransaction = true;
        TipoOperacion = 0;
        ActualizaClave = 0;
        qplclController.gblInterpIdentificador = strIdentificador;
        qplclController.gblInterpContrasena = gblInterpContrasena;
        fnActualizaEstadoTransaccion(Commond.estado_lector.INACTIVO);

        // Bluetooth, BLE and USB readers all start with getDeviceInfo. An audio reader, or no
        // reader type at all, gets error 4016.
        if (tipoLector == qpLector.qpBluetooth || tipoLector == qpLector.qpBluetoothBLE) {
            Commond.fnImprimeLog(null, "getDeviceInfo WisePad");
            bbDeviceController.getDeviceInfo();
        }
        else if (tipoLector == qpLector.qpUSB) {
            Commond.fnImprimeLog(null, "getQposId QPosController");
            bbDeviceController.getDeviceInfo();
        }
        else
            fnLanzarError("No se ha definido un tipo de lector", 4016, qpOrigen.qpOrigen_qpRealizaTransaccion);

    }

    /**
     * Same as the full overload with fallBack = false.
     */
    public void qpRealizaTransaccion(String gblInterpIdentificador,
                                     String gblInterpContrasena,
                                     double gblInterpMonto,
                                     String gblInterpReferencia,
                                     int gblInterpDiferimiento,
                                     int gblInterpTipoPlan,
                                     int gblInterpNumeroPagos)
    {
        qpRealizaTransaccion(gblInterpIdentificador,
                             gblInterpContrasena,
                             gblInterpMonto,
                             gblInterpReferencia,
                             gblInterpDiferimiento,
                             gblInterpTipoPlan,
                             gblInterpNumeroPagos,
                             false);
    }

}
