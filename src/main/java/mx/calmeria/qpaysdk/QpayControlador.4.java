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
 * This class holds the entry points for balance, service sale and refund. Each one hashes the
 * lowercase identifier and the password, encrypts a JSON payload with the public key stored for
 * that identifier, and sends it through Util. If no key is stored, the inputs are parked on the
 * shared controller and the key is requested instead.
 */
public class QpayControlador extends Transaccion {

    /**
     * Every posted runnable calls this listener. It must be set before any operation runs, or the
     * posted callback fails on the handler thread.
     */
    private static QpayControlEventos QpayControlEventosLCL;

    private static QpayControlador qplclController = null;

    /**
     * The no-argument Handler binds to the Looper of whichever thread first loads this class.
     * Every status and error callback posted through it runs on that thread, so the class must
     * first be touched from a thread with a Looper, normally the main thread.
     */
    private static Handler qpHandler = new Handler();

    // Método llamado para enviar la transacción de consulta de saldo
    // El parámetro identificador: es el identificador de la cuenta
    // El parámetro contraseña: es la contraseña de la cuenta
    // El parámetro plataforma: especifica la plataforma que procesa la solicitud
    public void qpObtenSaldoServicio(String identificador, String contrasena, int plataforma)
    {
        // Resetting to 0 first means an input that fails validation leaves no pending or in-flight
        // operation recorded.
        TipoOperacion = 0;

        //Validar identificador
        if (!Util.fnValidarIdentificador(identificador))
        {
            // The identifier and password are validated before any key lookup, so invalid input
            // never triggers a key request.
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpbtenSaldoServicios);
            return;
        }
        //Validar contraseña
        if (!Util.fnValidarContrasena(contrasena))
        {
            fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpbtenSaldoServicios);
            return;
        }

        // Identificador en minúsculas
        String identificadorHMAC = identificador.toLowerCase(Locale.getDefault());

        //Verificar si existe una clave almacenada para el identificador
        gblpClavePublica = qpObtenerClave(identificadorHMAC);

        // The status is posted before the key check, so it is shown whether the request is sent
        // now or deferred until the key arrives.
        qpHandler.post(new Runnable() {

            @Override
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(112, "Ejecutando solicitud de saldo");
            }
        });

        // An empty string means no key is stored for this identifier.
        if(gblpClavePublica.equals("")){
            //Se guarda la operación pendiente para ejecutarla al recibir la clave
            TipoOperacion = qpOrigen.qpOrigen_qpbtenSaldoServicios.Id;

            // These writes go to the shared static qplclController rather than to this instance.
            // qplclController must be assigned before any operation runs, or this path throws.
            qplclController.gblInterpIdentificador = identificadorHMAC;
            qplclController.gblInterpContrasena = contrasena;
            qplclController.gblInterpPlataforma = plataforma;

            //Se llama al método para la obtención de la clave pública
            qpObtenClave(identificadorHMAC, contrasena);
            return;
        }

        //Convertir a HASH identificador y password
        gblpIdentificadorHash = Util.qpObtenHASH(identificadorHMAC);
        gblpContrasena = Util.qpObtenHASH(contrasena);

        //Forma el objeto JSON con contraseña y plataforma
        JSONObject jobject = new JSONObject();
        try
        {
            String t = identificadorHMAC.toLowerCase(Locale.getDefault());

            gblpIdentificadorHash = Util.qpObtenHASH(t);

            gblpContrasena = Util.qpObtenHASH(contrasena);

            //Agregar los datos en el JSONObject
            jobject.put("Contrasena", gblpContrasena);
            // Plataforma is sent as a JSON string here, so 3 becomes "3". The sale request puts it
            // as a JSON number.
            jobject.put("Plataforma", plataforma + "");

            //Conversión a string de JSONObject
            gblpDataPlano = jobject.toString();

            //Se elimina el caracter de escape si es que existe
            gblpDataPlano = gblpDataPlano.replace("\\", "");

            //Convierte la clave pública a HASH
            String Hash = Util.qpObtenHASH(gblpClavePublica);

            // The plain JSON is encrypted with the stored public key. A null and an empty result
            // are both reported as 3031, and nothing is sent.
            String cify = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);

            if (cify == null)
            {

                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpbtenSaldoServicios);
                return;
            }

            if (cify.equals(""))
            {
                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpbtenSaldoServicios);
                return;
            }

            //Agregar los datos en el JSONObject
            JSONObject joFinal = new JSONObject();
            joFinal.put("pID", gblpIdentificadorHash);
            joFinal.put("pData", cify);
            // pHash is the hash of the public key used, not of the payload. pID carries the hash
            // of the lowercase identifier.
            joFinal.put("pHash", Hash);

            // Petición al servicio REST
            String url = Util.obtenerURL(pAmbientePruebas);

            // Adding 100 separates "request sent" from "waiting for the key". For a balance query
            // the pending value is the origin Id and the in-flight value is Id + 100. The refund
            // uses 19 and 119 in the same way.
            TipoOperacion = qpOrigen.qpOrigen_qpbtenSaldoServicios.Id + 100;

            // The lowercase identifier and the plain password stay on the shared controller
            // alongside the in-flight TipoOperacion.
            qplclController.gblInterpIdentificador = t;
            qplclController.gblInterpContrasena = contrasena;

            // The handler, listener, key and shared controller are passed along, so the response
            // is delivered through the same thread and listener.
            Util.qpSaldoSerivcio(joFinal, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);

        } catch (JSONException js) {

            fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpbtenSaldoServicios);

        } catch (NoSuchPaddingException e) {

            fnLanzarError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpbtenSaldoServicios);

        } catch (NoSuchAlgorithmException e) {

            fnLanzarError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpbtenSaldoServicios);

        } catch (IllegalBlockSizeException e) {
            fnLanzarError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpbtenSaldoServicios);

        } catch (BadPaddingException e) {

            fnLanzarError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpbtenSaldoServicios);

        } catch (InvalidKeyException e) {

            fnLanzarError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpbtenSaldoServicios);

        } catch (InvalidKeySpecException e) {

            fnLanzarError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpbtenSaldoServicios);

        }
    }

    // Método llamado para enviar la transacción de venta de servicios.
    public void qpRealizaVentaServicio(String identificador, String password, int plataforma, String producto_id, String cuenta, double monto)
    {
        // Resetting to 0 clears any operation recorded by an earlier call.
        TipoOperacion = 0;

        //Validar identificador
        if (!Util.fnValidarIdentificador(identificador))
        {
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpRealizaVentaServicio);
            return;
        }

        // Identificador en minúsculas
        String identificadorHMAC = identificador.toLowerCase(Locale.getDefault());

        //Verificar si existe una clave almacenada para el identificador
        gblpClavePublica = qpObtenerClave(identificadorHMAC);

        qpHandler.post(new Runnable() {

            @Override
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(112, "Realizando venta de servicio");
            }
        });

        if(gblpClavePublica.equals("")){
            //Si no hay clave, se solicita ésta, y se almacenan los datos necesarios para ejecutar la venta del servicio
            TipoOperacion = qpOrigen.qpOrigen_qpRealizaVentaServicio.Id;

            qplclController.gblInterpIdentificador = identificadorHMAC;
            qplclController.gblInterpContrasena = password;
            qplclController.gblInterpPlataforma = plataforma;
            qplclController.gblInterpProducto_id = producto_id;
            qplclController.gblInterpCuenta = cuenta;
            qplclController.gblInterpMonto = monto;


            //Se llama al método para la obtención de la clave pública
            qpObtenClave(identificadorHMAC, password);
            return;
        }

        // These checks run only once a key is stored. On the deferred path above, producto_id and
        // cuenta are saved before being checked here.
        if (!Util.fnValidarProductoID(producto_id))
        {
            fnLanzarError("No ha proporcionado identificador del producto, el valor es inválido o excede el tamaño permitido", 2009, qpOrigen.qpOrigen_qpRealizaVentaServicio);

            return;
        }

        //Validar la cuenta
        if (!Util.fnValidarCuenta(cuenta))
        {
            fnLanzarError("No ha proporcionado identificador de la cuenta, el valor es inválido o excede el tamaño permitido", 2010, qpOrigen.qpOrigen_qpRealizaVentaServicio);
            return;
        }

        JSONObject jObject = new JSONObject();

        //Convertir a HASH identificador y password
        gblpIdentificadorHash = Util.qpObtenHASH(identificadorHMAC);
        gblpContrasena = Util.qpObtenHASH(password);

        String tempMonto = "";

        // With two decimals, 12.5 becomes "12,50" in comma-decimal locales and "12.50" elsewhere.
        // The next line turns the comma into a point, so the server always receives "12.50".
        tempMonto = String.format(Locale.getDefault(), "%.2f", monto)+"";

        tempMonto = tempMonto.replace(",", ".");

        try
        {
            //Agregar los datos en el JSON y codificar
            jObject.put("Contrasena", gblpContrasena);
            jObject.put("Plataforma", plataforma);
            jObject.put("Producto_id", producto_id);
            jObject.put("Cuenta", cuenta);
            jObject.put("Monto", tempMonto);

            //Conversión a string de JSONObject
            gblpDataPlano = jObject.toString();

            //Se elimina el caracter de escape si es que existe
            gblpDataPlano = gblpDataPlano.replace("\\", "");

            //Convierte la clave pública a HASH
            String Hash = Util.qpObtenHASH(gblpClavePublica);


            String cify = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);

            if (cify == null)
            {

                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaDevolucion);
                return;
            }

            if (cify.equals(""))
            {


                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaDevolucion);
                return;
            }

            //Agregar los datos en el JSONObject
            JSONObject joFinal = new JSONObject();
            joFinal.put("pID", gblpIdentificadorHash);
            joFinal.put("pData", cify);
            joFinal.put("pHash", Hash);


            // Petición al servicio REST
            String url = Util.obtenerURL(pAmbientePruebas);

            TipoOperacion = qpOrigen.qpOrigen_qpRealizaVentaServicio.Id + 100;

            // The same lowercase identifier that was hashed for pID is kept on the shared
            // controller.
            qplclController.gblInterpIdentificador = identificadorHMAC;
            qplclController.gblInterpContrasena = password;

            Util.qpVentaServicio(joFinal, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);

        } catch (JSONException js) {

            js.printStackTrace();
            fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaDevolucion);
            return;

        } catch (NoSuchPaddingException e) {

            fnLanzarError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpRealizaDevolucion);
            return;
        } catch (NoSuchAlgorithmException e) {

            fnLanzarError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpRealizaDevolucion);
            return;
        } catch (IllegalBlockSizeException e) {
            fnLanzarError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpRealizaDevolucion);
            return;
        } catch (BadPaddingException e) {

            fnLanzarError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpRealizaDevolucion);

        } catch (InvalidKeyException e) {

            fnLanzarError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpRealizaDevolucion);
            return;
        } catch (InvalidKeySpecException e) {

            fnLanzarError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpRealizaDevolucion);
            return;
        }
    }

    // Método llamado para comunicar con QPay que se requiere realizar una cancelación / devolución de un cobro realizado.
    public void qpRealizaDevolucion(String identificador, String password, String numTransaccion, double montotrx, String codAprobacion, String fecha, String hora, String referencia)
    {
        TipoOperacion = 0;

        //Validar identificador
        if (!Util.fnValidarIdentificador(identificador))
        {
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpRealizaDevolucion);
            return;
        }
        // Identificador en minúsculas
        String identificadorHMAC = identificador.toLowerCase(Locale.getDefault());

        //Verificar si existe una clave almacenada para el identificador
        String clave = "qpClave" + Util.qpObtenHASH(identificadorHMAC);
        // The refund reads the stored key directly. Its name is "qpClave" followed by the hash of
        // the lowercase identifier, and a missing entry reads as an empty string.
        gblpClavePublica = sdkConfiguracion.getString(clave,"");

        qpHandler.post(new Runnable() {

            @Override
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(112, "Realizando devolución");
            }
        });

        if(gblpClavePublica.equals("")){
            //Si no hay clave, se solicita ésta, y se almacenan los datos necesarios para ejecutar la devolución
            TipoOperacion = 19;

            qplclController.gblInterpIdentificador = identificadorHMAC;
            qplclController.gblInterpContrasena = password;
            gblInterpNumeroTransaccion = numTransaccion;
            gblInterpMonto = montotrx;
            gblInterpCodigoAprobacion = codAprobacion;
            gblInterpFechaTransaccion = fecha;
            gblInterpHoraTransaccion = hora;
            gblInterpReferencia = referencia;

            //Se llama al método para la obtención de la clave pública
            qpObtenClave(identificadorHMAC, password);
            return;
        }

        //Validar identificador
        if (!Util.fnValidarIdentificador(identificadorHMAC))
        {
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpRealizaDevolucion);

        }
        //Validar contraseña
        else if (!Util.fnValidarContrasena(password))
        {
            fnLanzarError("No ha proporcionado contraseña, el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpRealizaDevolucion);

        }


        else if (numTransaccion == null)
        {
            fnLanzarError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4001, qpOrigen.qpOrigen_qpRealizaDevolucion);


        }
        else if (numTransaccion.equals(""))
        {
            fnLanzarError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4002, qpOrigen.qpOrigen_qpRealizaDevolucion);

        }

        else if (codAprobacion == null)
        {
            fnLanzarError("No se ha proporcionado el código de aprobación o es inválido", 4009, qpOrigen.qpOrigen_qpRealizaDevolucion);
        }
        else if (codAprobacion.equals(""))
        {
            fnLanzarError("No se ha proporcionado el código de aprobación o es inválido", 4009, qpOrigen.qpOrigen_qpRealizaDevolucion);
        }

        else if (fecha == null)
        {
            fnLanzarError("No se ha proporcionado la fecha de la transacción o es inválida", 4007, qpOrigen.qpOrigen_qpRealizaDevolucion);
        }
        else if (fecha.length() > 30)
        {
            fnLanzarError("No se ha proporcionado la fecha de la transacción o es inválida", 4007, qpOrigen.qpOrigen_qpRealizaDevolucion);
        }

        else if (hora == null)
        {
            fnLanzarError("No se ha proporcionado la hora de transacción o es inválida", 4008, qpOrigen.qpOrigen_qpRealizaDevolucion);
        }
        else if (hora.length() > 30)
        {
            fnLanzarError("No se ha proporcionado la hora de transacción o es inválida", 4008, qpOrigen.qpOrigen_qpRealizaDevolucion);
        }
        else if (referencia == null)
        {

            fnLanzarError("No ha proporcionado referencia, el valor es inválido o excede el tamaño permitido", 2004, qpOrigen.qpOrigen_qpRealizaDevolucion);

        }
        else if (!Pattern.matches("[a-zA-Z0-9 ]{1,30}", referencia))
        {
            fnLanzarError("No ha proporcionado referencia, el valor es inválido o excede el tamaño permitido", 2004, qpOrigen.qpOrigen_qpRealizaDevolucion);

        }

        else if (montotrx <= 0)
        {
            fnLanzarError("No ha proporcionado monto o el valor es inválido", 2003, qpOrigen.qpOrigen_qpRealizaDevolucion);

        }
        else
        {

            JSONObject jObject = new JSONObject();
            String tempMonto = "";

            try
            {
                //Convertir a HASH identificador y password
                gblpIdentificadorHash = Util.qpObtenHASH(identificadorHMAC);
                gblpContrasena = Util.qpObtenHASH(password);

                //Convertir el monto a string con dos decimales
                tempMonto = String.format(Locale.getDefault(), "%.2f", montotrx)+"";

                //Sustituir comas por puntos
                tempMonto = tempMonto.replace(",", ".");


                //Agregar los datos en el JSONObject y codificar
                jObject.put("Contrasena", gblpContrasena);
                jObject.put("NumeroTransaccion", numTransaccion);
                jObject.put("CodigoAprobacion", codAprobacion);
                jObject.put("Monto", tempMonto);
                jObject.put("FechaTransaccion", fecha);
                jObject.put("HoraTransaccion", hora);
                jObject.put("Referencia", referencia);

                //Conversión a string de JSONObject
                gblpDataPlano = jObject.toString();

                //Se elimina el caracter de escape si es que existe
                gblpDataPlano = gblpDataPlano.replace("\\", "");

                //Convierte la clave pública a HASH
                String Hash = Util.qpObtenHASH(gblpClavePublica);

                String cify = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);

                if (cify == null)
                {

                    fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaDevolucion);
                    return;
                }

                if (cify.equals(""))
                {


                    fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaDevolucion);
                    return;
                }

                //Agregar los datos en el JSONObject
                JSONObject joFinal = new JSONObject();
                joFinal.put("pID", gblpIdentificadorHash);
                joFinal.put("pData", cify);
                joFinal.put("pHash", Hash);


                // Petición al servicio REST
                String url = Util.obtenerURL(pAmbientePruebas);

                // Set just before sending, so a failure above leaves the value at 0.
                TipoOperacion = 100 + 19;

                qplclController.gblInterpIdentificador = identificadorHMAC;
                qplclController.gblInterpContrasena = password;

                Util.qpSolicitaDevolucion(joFinal, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);

            } catch (JSONException js) {

                // Here the errors are posted straight to the listener through qpHandler instead of
                // going through fnLanzarError. The listener therefore receives them on the
                // handler's thread.
                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaDevolucion);

                    }
                });
            } catch (NoSuchPaddingException e) {

                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpRealizaDevolucion);

                    }
                });
            } catch (NoSuchAlgorithmException e) {

                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpRealizaDevolucion);

                    }
                });
            } catch (IllegalBlockSizeException e) {

                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpRealizaDevolucion);

                    }
                });
            } catch (BadPaddingException e) {

                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpRealizaDevolucion);

                    }
                });
            } catch (InvalidKeyException e) {

                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpRealizaDevolucion);

                    }
                });
            } catch (InvalidKeySpecException e) {

                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpRealizaDevolucion);

                    }
                });
            }

        }


    }


}
