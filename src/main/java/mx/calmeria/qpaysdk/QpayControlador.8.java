package mx.calmeria.qpaysdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.bbpos.bbdevice.BBDeviceController;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * These static fields are shared by every instance; each public call overwrites the reader,
 * listener and operation state.
 */
public class QpayControlador extends Transaccion {

    private static QpayControlEventos QpayControlEventosLCL;

    protected static BBDeviceController bbDeviceController;

    private static QpayControlador qplclController;

    private static qpLector tipoLector;

    /**
     * Created during static initialization, so it binds to the Looper of the thread that first
     * loads the class.
     */
    private static Handler qpHandler = new Handler();

    /**
     * The default name filter for a BLE scan when the caller passes no list.
     */
    protected static final String[] DEVICE_NAMES = new String[] {
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
    };

    public enum qpLector
    {
        qpAudio,
        qpBluetooth,
        qpBluetoothBLE,
        qpUSB
    }

    /**
     * Sends an eCommerce cancellation. If no public key is stored for the identifier, it stores
     * the arguments and requests the key instead.
     */
    public void qpRealizaCancelacionECommerce(String pIdentificador, final String pContrasena, final String pNumeroTransaccion, final double pMonto, final String pCodigoAprobacion, final String pFechaTransaccion, final String pHoraTransaccion, final String pReferencia) {
        // Reset on entry so that an early validation error leaves no operation marked as in
        // progress.
        TipoOperacion = 0;

        if (!Util.fnValidarIdentificador(pIdentificador)) {
            // Every callback is posted through qpHandler, so listeners run on the Looper thread
            // where this class was first initialized, not on the caller's thread.
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        qpHandler.post(new Runnable() {
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(110, "Realizando cancelación eCommerce");
            }
        });

        // Lower-cased before hashing, so identifiers that differ only in case share one stored key
        // and one pID.
        final String Identificador = pIdentificador.toLowerCase(Locale.getDefault());

        // The public key is cached per identifier under "qpClave" plus the identifier hash. An
        // empty string means no key has been stored yet.
        String ClaveId = "qpClave" + Util.qpObtenHASH(Identificador);
        gblpClavePublica = sdkConfiguracion.getString(ClaveId, "");

        // No public key stored yet: keep the request data and fetch the key first
        if (gblpClavePublica.equals("")) {
            // Pending-key marker for this flow. After the request is built it becomes 123, the
            // same +100 offset the catalog flow uses.
            TipoOperacion = 23;

            qplclController.gblInterpIdentificador = Identificador;
            qplclController.gblInterpContrasena = pContrasena;
            gblInterpNumeroTransaccion = pNumeroTransaccion;
            gblInterpMonto = pMonto;
            gblInterpCodigoAprobacion = pCodigoAprobacion;
            gblInterpFechaTransaccion = pFechaTransaccion;
            gblInterpHoraTransaccion = pHoraTransaccion;
            gblInterpReferencia = pReferencia;

            qpObtenClave(Identificador, pContrasena);
            return;
        }

        // The password may be empty but not null, and at most 30 characters long.
        if (pContrasena == null) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        if (pContrasena.length() > 30) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado contraseña, el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        if (pNumeroTransaccion == null) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4001, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        // The transaction number must be non-empty; no length or character rule is applied here.
        if (pNumeroTransaccion.equals("")) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado el número de transacción, el valor es inválido o excede el tamaño permitido", 4002, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        if (pCodigoAprobacion == null) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado el código de aprobación o es inválido", 4009, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        if (pCodigoAprobacion.equals("")) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado el código de aprobación o es inválido", 4009, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        if (pFechaTransaccion == null) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado la fecha de la transacción o es inválida", 4007, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        if (pFechaTransaccion.length() > 30) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado la fecha de la transacción o es inválida", 4007, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        if (pHoraTransaccion == null) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado la hora de transacción o es inválida", 4008, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        if (pHoraTransaccion.length() > 30) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se ha proporcionado la hora de transacción o es inválida", 4008, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        if (pReferencia == null) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado referencia, el valor es inválido o excede el tamaño permitido", 2004, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        // The whole reference must be 1 to 30 characters, using only ASCII letters, digits and
        // spaces; accented letters or punctuation are rejected with 2004.
        if (!Pattern.matches("[a-zA-Z0-9 ]{1,30}", pReferencia)) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado referencia, el valor es inválido o excede el tamaño permitido", 2004, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        // The amount must be strictly positive.
        if (pMonto <= 0.0) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No ha proporcionado monto o el valor es inválido", 2003, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
            return;
        }

        String Movimiento = "";
        JSONObject DatosPlano = new JSONObject();

        try {
            gblpIdentificadorHash = Util.qpObtenHASH(Identificador);
            gblpContrasena = Util.qpObtenHASH(pContrasena);

            // The amount is formatted with two decimals in the default locale, and any decimal
            // comma is then turned into a point. For example, 1234.5 in a comma locale gives
            // "1234,50", which becomes "1234.50". No grouping separator is added because the
            // format has no ',' flag.
            Movimiento = "" + String.format(Locale.getDefault(), "%.2f", pMonto);
            Movimiento = Movimiento.replace(",", ".");

            DatosPlano.put("Contrasena", gblpContrasena);
            DatosPlano.put("NumeroTransaccion", pNumeroTransaccion);
            DatosPlano.put("CodigoAprobacion", pCodigoAprobacion);
            DatosPlano.put("Monto", Movimiento);
            DatosPlano.put("FechaTransaccion", pFechaTransaccion);
            DatosPlano.put("HoraTransaccion", pHoraTransaccion);
            DatosPlano.put("Referencia", pReferencia);

            gblpDataPlano = DatosPlano.toString();

            // org.json writes '/' as "\/". Removing backslashes keeps slashes in dates as typed,
            // so "01\/02" becomes "01/02" before encryption.
            gblpDataPlano = gblpDataPlano.replace("\\", "");

            // pHash is the hash of the public key itself, not of the payload.
            String Signature = Util.qpObtenHASH(gblpClavePublica);

            // The plain JSON is encrypted in blocks with the stored public key. A null or empty
            // result is reported as 3031, the same code as a JSON error.
            String pData = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);

            if (!(pData != null)) {
                qpHandler.post(new Runnable() {
                    public void run() {
                        QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                    }
                });
                return;
            }

            if (pData.equals("")) {
                qpHandler.post(new Runnable() {
                    public void run() {
                        QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                    }
                });
                return;
            }

            JSONObject Peticion = new JSONObject();
            Peticion.put("pID", gblpIdentificadorHash);
            Peticion.put("pData", pData);
            Peticion.put("pHash", Signature);

            String URL = Util.obtenerURL(QpayControlador.pAmbientePruebas);

            // Set only after every check and the encryption have succeeded, so a failure above
            // leaves the pending-key marker or 0.
            TipoOperacion = 123;

            // The identifier and the plain password, not its hash, are kept on the shared
            // controller that is passed to the request below.
            qplclController.gblInterpIdentificador = Identificador;
            qplclController.gblInterpContrasena = pContrasena;

            Util.qpSolicitaCancelacionECommerce(Peticion, qpHandler, QpayControlEventosLCL, gblpClavePublica, URL, qplclController);
        } catch (JSONException e) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
        } catch (NoSuchPaddingException e) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
        } catch (NoSuchAlgorithmException e) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
        } catch (IllegalBlockSizeException e) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
        } catch (BadPaddingException e) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
        } catch (InvalidKeyException e) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
        } catch (InvalidKeySpecException e) {
            qpHandler.post(new Runnable() {
                public void run() {
                    QpayControlEventosLCL.qpError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpRealizaCancelacionECommerce);
                }
            });
        }
    }

    /**
     * Fetches the service catalog. It needs a stored public key; if none is stored, it first
     * requests one with the same credentials.
     */
    public void qpObtenCatalgoServicios(String pIdentificador, final String pContrasena) {
        TipoOperacion = 0;

        if (!Util.fnValidarIdentificador(pIdentificador)) {
            fnLanzarError("No ha proporcionado identificador, el valor es inválido o excede el tamaño permitido", 2001, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
            return;
        }

        if (!Util.fnValidarContrasena(pContrasena)) {
            fnLanzarError("No ha proporcionado contraseña el valor es inválido o excede el tamaño permitido", 2002, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
            return;
        }

        qpHandler.post(new Runnable() {
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(120, "Ejecutando la solicitud del catálogo de servicios");
            }
        });

        final String Identificador = pIdentificador.toLowerCase(Locale.getDefault());

        String ClaveId = "qpClave" + Util.qpObtenHASH(Identificador);

        Commond.fnImprimeLog(null, "ClaveId:" + ClaveId);
        gblpClavePublica = sdkConfiguracion.getString(ClaveId, "");

        // Missing key: the operation id marks the request as waiting for the key, and the
        // credentials are kept for the retry.
        if (gblpClavePublica.equals("")) {
            TipoOperacion = qpOrigen.qpOrigen_qpObtenCatalgoServicios.Id;

            qplclController.gblInterpIdentificador = Identificador;
            qplclController.gblInterpContrasena = pContrasena;

            qpObtenClave(Identificador, pContrasena);
            return;
        }

        gblpIdentificadorHash = Util.qpObtenHASH(Identificador);
        gblpContrasena = Util.qpObtenHASH(pContrasena);

        JSONObject DatosPlano = new JSONObject();

        try {
            // The identifier is already lower case, so this second conversion gives the same
            // string.
            String Identificador2 = Identificador.toLowerCase(Locale.getDefault());

            gblpIdentificadorHash = Util.qpObtenHASH(Identificador2);
            gblpContrasena = Util.qpObtenHASH(pContrasena);

            DatosPlano.put("Contrasena", gblpContrasena);

            gblpDataPlano = DatosPlano.toString();

            gblpDataPlano = gblpDataPlano.replace("\\", "");

            String Signature = Util.qpObtenHASH(gblpClavePublica);

            String pData = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);

            if (!(pData != null)) {
                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
                return;
            }

            if (pData.equals("")) {
                fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
                return;
            }

            JSONObject Peticion = new JSONObject();
            Peticion.put("pID", gblpIdentificadorHash);
            Peticion.put("pData", pData);
            Peticion.put("pHash", Signature);

            String URL = Util.obtenerURL(QpayControlador.pAmbientePruebas);

            // The origin id plus 100 marks the request as sent to the server.
            TipoOperacion = qpOrigen.qpOrigen_qpObtenCatalgoServicios.Id + 100;

            qplclController.gblInterpIdentificador = Identificador2;
            qplclController.gblInterpContrasena = pContrasena;

            Util.qpCatalogoServicios(Peticion, qpHandler, QpayControlEventosLCL, gblpClavePublica, URL, qplclController);
        } catch (JSONException e) {
            fnLanzarError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
        } catch (NoSuchPaddingException e) {
            fnLanzarError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
        } catch (NoSuchAlgorithmException e) {
            fnLanzarError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
        } catch (IllegalBlockSizeException e) {
            fnLanzarError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
        } catch (BadPaddingException e) {
            fnLanzarError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
        } catch (InvalidKeyException e) {
            fnLanzarError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
        } catch (InvalidKeySpecException e) {
            fnLanzarError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpObtenCatalgoServicios);
        }
    }

    /**
     * Lists readers for Bluetooth types only; audio and USB are rejected with 4001, and any other
     * or unset type with 4016.
     */
    public void qpObtenDispositivos(String[] ListaDipositivos, int pTiempo) {
        if (tipoLector == qpLector.qpAudio) {
            fnLanzarError("La función está deshabilitada para dispositivos de Audio", 4001, qpOrigen.qpOrigen_qpObtenDispositivos);
            return;
        }

        if (tipoLector == qpLector.qpUSB) {
            fnLanzarError("La función está deshabilitada para dispositivos USB", 4001, qpOrigen.qpOrigen_qpObtenDispositivos);
            return;
        }

        // This status is posted before the type check, so an unset reader type still sees status
        // 108 and then error 4016.
        qpHandler.post(new Runnable() {
            public void run() {
                QpayControlEventosLCL.qpMostrarEstadoTexto(108, "Obteniendo dispositivos");
            }
        });

        if ((tipoLector != qpLector.qpBluetooth) && (tipoLector != qpLector.qpBluetoothBLE)) {
            fnLanzarError("No se ha definido un tipo de lector", 4016, qpOrigen.qpOrigen_qpObtenDispositivos);
            return;
        }

        if (tipoLector == qpLector.qpBluetoothBLE) {
            // Without a name list, the scan uses DEVICE_NAMES and 120 and ignores pTiempo.
            if (ListaDipositivos == null) {
                bbDeviceController.startBTScan(DEVICE_NAMES, 120);
            } else {
                bbDeviceController.startBTScan(ListaDipositivos, pTiempo);
            }
        } else {
            // Classic Bluetooth performs no scan; only devices already bonded to the phone are
            // considered.
            Commond.fnImprimeLog(null, "scanBTv2 Activado");

            Set<BluetoothDevice> deviceSet = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            Object[] devices = deviceSet.toArray();

            final List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();

            for(int i = 0 ; i < devices.length ; i++){
                BluetoothDevice device = (BluetoothDevice) devices[i];
                // Only bonded devices whose name contains "WP" or "CHB" are kept.
                if (device.getName().contains("WP") || device.getName().contains("CHB")){
                    list.add(device);
                }
            }

            // The list is delivered even when it is empty.
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpRegresaDispositivos(list);
                }
            });
        }
    }
}
