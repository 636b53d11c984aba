package mx.calmeria.qpaysdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.bbpos.bbdevice.BBDeviceController;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for card readers and payment operations. It builds encrypted requests and reports
 * results through QpayControlEventos callbacks posted on qpHandler.
 */
public class QpayControlador extends Transaccion
{

    /**
     * qpPRUEBAS, or no value at all, selects the test environment.
     */
    public enum qpAmbiente
    {
        qpPRODUCCION,
        qpPRUEBAS
    }

    public enum qpLector
    {
        qpAudio,
        qpBluetooth,
        qpBluetoothBLE,
        qpUSB
    }

    /**
     * Single instance held statically and replaced by every ObtenerInstancia call.
     */
    private static QpayControlador qplclController = null;
    protected static BBDeviceController bbDeviceController;
    private static QpayControlEventos QpayControlEventosLCL = null;
    /**
     * Created when the class loads, bound to the Looper of the thread that loads it.
     */
    private static Handler qpHandler = new Handler();
    /**
     * Plan values accepted by fnValidaPlan.
     */
    private static int[] pPlanOpciones = { 0, 3, 5 };
    private static qpLector tipoLector;

    /**
     * Cifra los datos pendientes y los envía al servicio que corresponde a la operación.
     */
    private void fnCompletaEnvioTransaccion(final int operacion)
    {
        try {
            SharedPreferences configuracion;
            configuracion = qpGblContexto.getSharedPreferences("QpayALMACEN", Context.MODE_PRIVATE);
            // The public key is looked up under a hash of the identifier. When nothing is stored,
            // "" is passed to the encryption.
            String pKey = "qpClave" + Util.qpObtenHASH(gblInterpIdentificador);
            gblpClavePublica = configuracion.getString(pKey, "");
            Commond.fnImprimeLog(null, "case 100 gblInterpIdentificador:" + gblInterpIdentificador);
            Commond.fnImprimeLog(null, "qpClave:" + pKey);
            String qpHASH = Util.qpObtenHASH(gblpClavePublica);
            String datosCifrados = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);
            // The plain data is cleared right after encryption and before the result is checked,
            // so it is not kept whichever branch follows.
            gblpDataPlano = "";
            // A null result and an empty result are both treated as an encryption failure.
            if (datosCifrados == null) {
                // Errors are posted through qpHandler, so the callback runs on that handler's
                // thread rather than the caller's.
                qpHandler.post(new Runnable() {
                    public final void run() {
                        QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpReanudaOperacion);
                    }
                });
            } else if (datosCifrados.equals("")) {
                qpHandler.post(new Runnable() {
                    public final void run()
                    {
                        QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpReanudaOperacion);
                    }
                });
            } else {
                JSONObject envioJSON = new JSONObject();
                envioJSON.put("pID", gblpIdentificadorHash);
                envioJSON.put("pData", datosCifrados);
                envioJSON.put("pHash", qpHASH);
                String url = Util.obtenerURL(pAmbientePruebas);
                ActualizaClave = 0;
                // Operation codes not listed here send nothing and post no callback.
                switch (operacion) {
                    case 301:
                        Util.qpSolicitaVaucherServicios(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 302:
                        Util.qpSolicitaHistorialServicios(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 303:
                        Util.qpCatalogoServicios(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 304:
                        Util.qpVentaServicio(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 305:
                        Util.qpSaldoSerivcio(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 115:
                        Util.qpEnviaFirma(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 117:
                        Util.qpSolicitaCancelacion(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 119:
                        Util.qpSolicitaDevolucion(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 121:
                        Util.qpVentaECommerce(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 123:
                        Util.qpSolicitaCancelacionECommerce(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 125:
                        Util.qpSolicitaDevolucionECommerce(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 127:
                        Util.qpSolicitaHistorial(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 129:
                        Util.qpSolicitaVaucher(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                    case 131:
                        Util.qpEstadoServicio(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController);
                        break;
                }
            }
        } catch (JSONException e) {
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (NoSuchPaddingException e) {
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (NoSuchAlgorithmException e) {
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (IllegalBlockSizeException e) {
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (BadPaddingException e) {
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (InvalidKeyException e) {
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (InvalidKeySpecException e) {
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        }
    }

    /**
     * Cifra los datos de la tarjeta leída y los envía al banco.
     */
    private void fnCompletaTransaccion(final int modoEntrada)
    {
        try {
            SharedPreferences configuracion;
            configuracion = qpGblContexto.getSharedPreferences("QpayALMACEN", Context.MODE_PRIVATE);
            String pKey = "qpClave" + Util.qpObtenHASH(gblInterpIdentificador);
            gblpClavePublica = configuracion.getString(pKey, "");
            Commond.fnImprimeLog(null, "case 100 gblInterpIdentificador:" + gblInterpIdentificador);
            Commond.fnImprimeLog(null, "qpClave:" + pKey);
            String qpHASH = Util.qpObtenHASH(gblpClavePublica);
            String datosCifrados = Util.qpRSAEncryptBlocks(gblpClavePublica, gblpDataPlano);
            gblpDataPlano = "";
            if (datosCifrados == null) {
                // Every failure path in this method clears isTransaction before reporting the
                // error.
                isTransaction = false;
                qpHandler.post(new Runnable() {
                    public final void run()
                    {
                        QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpReanudaOperacion);
                    }
                });
            } else if (datosCifrados.equals("")) {
                isTransaction = false;
                qpHandler.post(new Runnable() {
                    public final void run()
                    {
                        QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpReanudaOperacion);
                    }
                });
            } else {
                JSONObject envioJSON = new JSONObject();
                envioJSON.put("pID", gblpIdentificadorHash);
                envioJSON.put("pData", datosCifrados);
                envioJSON.put("pHash", qpHASH);
                // Entry mode 3 only sets the special flag. Modes 0 and 1 set pConChip, and any
                // other value leaves pConChip out.
                boolean modoEspecial = modoEntrada == 3;
                if (modoEntrada == 0) {
                    envioJSON.put("pConChip", "0");
                } else if (modoEntrada == 1) {
                    envioJSON.put("pConChip", "1");
                }
                // A cancel seen here returns silently: no callback is posted and isTransaction
                // keeps its value.
                if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA) return;
                String url = Util.obtenerURL(pAmbientePruebas);
                ActualizaClave = 0;
                fnMostrarActualizacionTexto(116, "Contactando al banco");
                // The state becomes PROCESANDOBANCO before the request is sent.
                fnActualizaEstadoTransaccion(Commond.estado_lector.PROCESANDOBANCO);
                Util.qpEnviaDatos(envioJSON, qpHandler, QpayControlEventosLCL, gblpClavePublica, url, qplclController, modoEspecial);
            }
        } catch (JSONException e) {
            isTransaction = false;
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("Error al procesar los datos", 3031, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (NoSuchPaddingException e) {
            isTransaction = false;
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3032, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (NoSuchAlgorithmException e) {
            isTransaction = false;
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos", 3033, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (IllegalBlockSizeException e) {
            isTransaction = false;
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("Tamaño de bloque inválido", 3034, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (BadPaddingException e) {
            isTransaction = false;
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("Formato de datos para el cifrado es inválido", 3035, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (InvalidKeyException e) {
            isTransaction = false;
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("Clave inválida para el cifrado", 3036, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        } catch (InvalidKeySpecException e) {
            isTransaction = false;
            qpHandler.post(new Runnable() {
                public final void run()
                {
                    QpayControlEventosLCL.qpError("Definición de la clave es inválida", 3037, qpOrigen.qpOrigen_qpReanudaOperacion);
                }
            });
        }
    }

    protected void fnCancelarCheckCard(qpLector tipoLector)
    {
        // qpAudio does nothing, and the other types skip the call when no controller exists.
        switch (tipoLector) {
            case qpAudio:
                break;
            case qpBluetooth:
                if (bbDeviceController != null) bbDeviceController.cancelCheckCard();
                break;
            case qpBluetoothBLE:
                if (bbDeviceController != null) bbDeviceController.cancelCheckCard();
                break;
            case qpUSB:
                if (bbDeviceController != null) bbDeviceController.cancelCheckCard();
                break;
        }
    }

    protected void fnLanzarCheckCard(qpLector tipoLector, String serial)
    {
        // The serial is stored for every reader type, including those that start no read.
        gblpSerial = serial;
        switch (tipoLector) {
            case qpAudio:
                break;
            case qpBluetooth:
                if (bbDeviceController != null) bbDeviceController.cancelCheckCard();
                break;
            case qpBluetoothBLE:
                if (bbDeviceController != null) bbDeviceController.cancelCheckCard();
                break;
            case qpUSB:
                // Only qpUSB starts a card read, accepting a swipe or an inserted chip. The
                // timeout is passed as the string "120".
                if (bbDeviceController != null) {
                    Hashtable<String, Object> checkCardHashtable = new Hashtable<String, Object>();
                    checkCardHashtable.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
                    checkCardHashtable.put("checkCardTimeout", "120");
                    // The waiting-for-card state is set before the read is started.
                    fnActualizaEstadoTransaccion(Commond.estado_lector.ESPERATARJETA);
                    bbDeviceController.checkCard(checkCardHashtable);
                }
                break;
        }
    }

    private boolean fnValidaPlan(int pPlanValor)
    {
        Commond.fnImprimeLog(null, "fnValidaPlan ");
        boolean r = false;
        // Only values in pPlanOpciones pass. Setting i to the array length ends the loop at the
        // first match.
        for (int i = 0; i < pPlanOpciones.length; i++) {
            if (pPlanValor == pPlanOpciones[i]) {
                r = true;
                i = pPlanOpciones.length;
            }
        }
        return r;
    }

    private boolean fnValidaExpiracion(String pExpiraValor)
    {
        Pattern pattern;
        Matcher matcher;
        if (pExpiraValor == null) return false;
        // matches() requires the whole string to fit, so only exactly two digits pass; "1" and
        // "123" fail.
        String patronTarjeta = "[0-9]{2}";

        pattern = Pattern.compile(patronTarjeta);
        matcher = pattern.matcher(pExpiraValor);
        if (matcher.matches()) {
            Commond.fnImprimeLog(null, "Coincide:" + pExpiraValor);

            return true;
        } else {
            Commond.fnImprimeLog(null, "No Coincide:" + pExpiraValor);

            return false;
        }

    }

    /**
     * Recorta los márgenes blancos de la imagen y la reduce a un máximo de 429x300.
     */
    private byte[] fnCropImage(byte[] input)
    {
        if (input == null) return null;
        try {
            Bitmap original = BitmapFactory.decodeByteArray(input, 0, input.length);
            int w = original.getWidth();
            int h = original.getHeight();
            int minx = Integer.MAX_VALUE;
            int miny = Integer.MAX_VALUE;
            int maxx = Integer.MIN_VALUE;
            int maxy = Integer.MIN_VALUE;

            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    int pixel = original.getPixel(x, y);
                    // Only pixels that are not opaque white (ARGB 0xFFFFFFFF, which is -1 as an
                    // int) widen the bounding box, so transparent or off-white pixels count as
                    // ink.
                    if (pixel != -1) {
                        if (x < minx) {
                            minx = x;
                        }
                        if (y < miny) {
                            miny = y;
                        }
                        if (x > maxx) {
                            maxx = x;
                        }
                        if (y > maxy) {
                            maxy = y;
                        }
                    }
                }
            }
            // Any kept pixel sets all four bounds at once, so these defaults only ever apply
            // together, when no pixel differs from white.
            if (miny == Integer.MAX_VALUE) {
                miny = 0;
            }
            if (maxy == Integer.MIN_VALUE) {
                maxy = original.getHeight();
            }
            if (maxx == Integer.MIN_VALUE) {
                maxx = original.getWidth();
            }
            if (minx == Integer.MAX_VALUE) {
                minx = 0;
            }
            // Each size expression reduces to max - min + 1, so ink from x=10 to x=59 gives 50
            // columns.
            int[] pix = new int[(maxx - w - (minx - w) + 1) * (maxy - h - (miny - h) + 1)];

            original.getPixels(pix, 0, maxx - w - (minx - w) + 1, minx, miny, maxx - w - (minx - w) + 1, maxy - h - (miny - h) + 1);
            Bitmap croppedBmp = Bitmap.createBitmap(pix, 0, maxx - w - (minx - w) + 1, maxx - w - (minx - w) + 1, maxy - h - (miny - h) + 1, Bitmap.Config.ARGB_8888);

            if (croppedBmp.getHeight() > 300) {
                // 30000 / height is integer division done before the cast, so the factor is
                // truncated to hundredths. A height of 700 gives 42, which is 0.42 rather than
                // 0.4286. The width is scaled by that factor while the height is forced to 300.
                float Escala = (float) (30000 / croppedBmp.getHeight());
                Escala = Escala / 100;
                int nuevoAlto = 300;
                croppedBmp = Bitmap.createScaledBitmap(croppedBmp, Math.round(croppedBmp.getWidth() * Escala), nuevoAlto, true);
            }

            // This runs after the height step, so an image that is still too wide is scaled again.
            // A width of 858 gives 42900 / 858 = 50, a factor of 0.50.
            if (croppedBmp.getWidth() > 429) {
                float Escala = (float) (42900 / croppedBmp.getWidth());
                Escala = Escala / 100;
                int nuevoAncho = 429;
                croppedBmp = Bitmap.createScaledBitmap(croppedBmp, nuevoAncho, Math.round(croppedBmp.getHeight() * Escala), true);
            }
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            // PNG is lossless, so Bitmap.compress ignores the quality argument.
            croppedBmp.compress(Bitmap.CompressFormat.PNG, 5, blob);
            return blob.toByteArray();
        } catch (Exception err) {
            return null;
        }
    }

    private boolean fnValidaTitular(String pTitular)
    {
        Pattern pattern;
        Matcher matcher;
        if (pTitular == null) return false;
        // Letters, space, period and slash, up to 50 characters; the empty string also passes. In
        // source, "\\/" becomes the regex \/, which is a plain slash.
        String patronTarjeta = "[a-zA-Z .\\/]{0,50}";

        pattern = Pattern.compile(patronTarjeta);
        matcher = pattern.matcher(pTitular);
        if (matcher.matches()) {
            Commond.fnImprimeLog(null, "Coincide:" + pTitular);

            return true;
        } else {
            Commond.fnImprimeLog(null, "No Coincide:" + pTitular);

            return false;
        }

    }

    private boolean fnValidacionTarjeta(String pTarjeta)
    {
        Pattern pattern;
        Matcher matcher;
        if (pTarjeta == null) return false;
        // 14 to 19 digits with no separators, so spaces or dashes make the number fail.
        String patronTarjeta = "[0-9]{14,19}";

        pattern = Pattern.compile(patronTarjeta);
        matcher = pattern.matcher(pTarjeta);
        if (matcher.matches()) {
            // el número de tarjeta no se escribe en el log
            Commond.fnImprimeLog(null, "Coincide");

            return true;
        } else {
            Commond.fnImprimeLog(null, "No Coincide");

            return false;
        }

    }

    public static QpayControlador ObtenerInstancia(Context Contexto, QpayControlEventos CallBack, QpayControlador.qpAmbiente Ambiente, qpLector tipoLector)
    {

        // The reader type is checked first, so a null type throws before any static state changes.
        if (tipoLector == null)
            throw new IllegalArgumentException("QPControlador: debe proporcionar el tipo de lector a utilizar");
        if (tipoLector == QpayControlador.qpLector.qpAudio) {
            QpayControlador.tipoLector = qpLector.qpAudio;
        } else if (tipoLector == QpayControlador.qpLector.qpBluetooth) {
            QpayControlador.tipoLector = qpLector.qpBluetooth;
        } else if (tipoLector == QpayControlador.qpLector.qpBluetoothBLE) {
            QpayControlador.tipoLector = qpLector.qpBluetoothBLE;
        } else if (tipoLector == QpayControlador.qpLector.qpUSB) {
            QpayControlador.tipoLector = qpLector.qpUSB;
        } else {
            throw new IllegalArgumentException("QPControlador: debe proporcionar el tipo de lector válido a utilizar");
        }

        // A null value or qpPRUEBAS selects the test environment; only qpPRODUCCION turns it off.
        if (Ambiente == null) {
            pAmbientePruebas = true;
        } else if (Ambiente == QpayControlador.qpAmbiente.qpPRODUCCION) {
            pAmbientePruebas = false;
        } else {
            pAmbientePruebas = true;
        }
        sdkConfiguracion = Contexto.getSharedPreferences("QpayALMACEN", Context.MODE_PRIVATE);
        if (sdkConfiguracion == null)
            throw new IllegalArgumentException("QPControlador error al acceder a la configuración");

        if (CallBack == null)
            throw new IllegalArgumentException("QPControlador cannot be null");
        if (Contexto == null)
            throw new IllegalArgumentException("Context cannot be null");
        // Each call builds a new instance and replaces qplclController, which the send methods
        // pass on to Util.
        qplclController = new QpayControlador(Contexto, CallBack, QpayControlador.tipoLector, Ambiente);
        if (pAmbientePruebas) {
            pAmbientePruebas = true;
        } else {
            pAmbientePruebas = false;
        }
        return qplclController;
    }

    /**
     * Devuelve la versión
     */
    public String qpObtenVersionSDK()
    {
        return "3.5.1";
    }

}
