package mx.calmeria.qpaysdk;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.bbpos.bbdevice.BBDeviceController;
import java.util.List;

public class QpayControlador extends Transaccion {

    /**
     * Despite the name, this listener receives both Bluetooth and USB callbacks from the reader.
     */
    class qpUSBController implements BBDeviceController.BBDeviceControllerListener {

        /**
         * Obtiene el código relacionado con el error generado por USB
         * @param err Error generado por USB
         * @return Código relacionado con el error.
         */
        private int qpObtenCodigoError(final BBDeviceController.Error err)
        {
            switch (err) {
                case UNKNOWN:                            return 1003;
                case CMD_NOT_AVAILABLE:                  return 1007;
                case DEVICE_BUSY:                        return 1011;
                case INPUT_OUT_OF_RANGE:                 return 1014;
                case INPUT_INVALID_FORMAT:               return 1015;
                case INPUT_INVALID:                      return 1012;
                case CASHBACK_NOT_SUPPORTED:             return 1017;
                case COMM_ERROR:                         return 1002;
                case FAIL_TO_START_BT:                   return 1021;
                case VOLUME_WARNING_NOT_ACCEPTED:        return 1018;
                case FAIL_TO_START_AUDIO:                return 1004;
                case INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE: return 1032;
                case COMM_LINK_UNINITIALIZED:            return 1024;
                case FAIL_TO_START_SERIAL:               return 1033;
                case USB_DEVICE_NOT_FOUND:               return 1034;
                case USB_DEVICE_PERMISSION_DENIED:       return 1035;
                case USB_NOT_SUPPORTED:                  return 1036;
                case CHANNEL_BUFFER_FULL:                return 1037;
                case BLUETOOTH_PERMISSION_DENIED:        return 1038;
                default:
                    // Error no definido
                    return 1028;
            }
        }

        /**
         * Returns the user-facing Spanish text for an error, with the same case list as
         * qpObtenCodigoError.
         */
        private String qpObtenTextoError(final BBDeviceController.Error err)
        {

            switch (err) {
                case UNKNOWN:
                    return "Error desconocido";
                case CMD_NOT_AVAILABLE:
                    return "Comando no disponible";
                case DEVICE_BUSY:
                    return "Dispositivo ocupado";
                case INPUT_OUT_OF_RANGE:
                    return "Valor fuera de rango";
                case INPUT_INVALID_FORMAT:
                    return "Formato de entrada inválido";
                case INPUT_INVALID:
                    return "Entrada inválida";
                case CASHBACK_NOT_SUPPORTED:
                    return "No se acepta devolución para este tipo de transacción";
                case COMM_ERROR:
                    return "Error de comunicación";
                case FAIL_TO_START_BT:
                    return "Falló el inicio de la comunicación v2";
                case VOLUME_WARNING_NOT_ACCEPTED:
                    return "Alerta de volumen no aceptada";
                case FAIL_TO_START_AUDIO:
                    return "Error al iniciar audio";
                case INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE:
                    return "Función inválida en el actual modo de conexión";
                case COMM_LINK_UNINITIALIZED:
                    return "Enlace de comunicación no inicializado";
                case FAIL_TO_START_SERIAL:
                    return "Falló el inicio de la comunicación serial";
                case USB_DEVICE_NOT_FOUND:
                    return "No se encontró el dispositivo USB";
                case USB_DEVICE_PERMISSION_DENIED:
                    return "Permiso USB denegado";
                case USB_NOT_SUPPORTED:
                    return "Conexión USB no soportada";
                case CHANNEL_BUFFER_FULL:
                    return "Canal de comunicación lleno";
                case BLUETOOTH_PERMISSION_DENIED:
                    return "No se cuenta con permiso para acceder/administrar la conexión bluetooth";
                default:
                    //error no definido
                    return "Error no definido";
            }

        }

        @Override
        public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
            // The global status is set before the message is shown, so a handler of the update
            // already reads ESPERATARJETA.
            Commond.gblTransaccionStatus = Commond.estado_lector.ESPERATARJETA;
            fnMostrarActualizacionTexto(115, "Inserte/Deslice tarjeta");
        }

        @Override
        public void onBTReturnScanResults(final List<BluetoothDevice> foundDevices) {

            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpRegresaDispositivos(foundDevices);
                }
            });

        }

        @Override
        public void onBTScanTimeout() {
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpRegresaEscaneoTiempoAgotado();
                }
            });
        }

        @Override
        public void onBTScanStopped() {
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpRegresaDetenerEscaneo();
                }
            });
        }

        @Override
        public void onBTConnected(BluetoothDevice bluetoothDevice) {
            // The connection flag is set before posting, so the listener already sees the device
            // as connected.
            Transaccion.bolEstaConectado=true;
            // A fresh connection leaves the reader idle, ready for a transaction.
            fnActualizaEstadoTransaccion(Commond.estado_lector.INACTIVO);
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpRegresaConectaDispositivo();
                }
            });
        }

        @Override
        public void onBTDisconnected() {
            Commond.fnImprimeLog(tag,"onBTDisconnected");
            Transaccion.bolEstaConectado=false;
            // Any transaction in progress ends with the connection.
            Transaccion.isTransaction=false;

            // The cancellation error is raised only if a card read was in progress. A plain
            // disconnect produces just the disconnect event.
            if (Commond.gblisReadingInformation) {
                Commond.gblisReadingInformation = false;

                // With no controller there is nothing to cancel, but the error is still reported.
                if (bbDeviceController!=null)
                    bbDeviceController.cancelCheckCard();

                fnLanzarError("El dispositivo se desconectó y la transacción en curso fue cancelada.", 3049, qpOrigen.qpOrigen_qpRealizaTransaccion_nivel2);

            }

            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpRegresaDesconectaDispositivo();
                }
            });
        }

        @Override
        public void onUsbConnected() {
            Transaccion.bolEstaConectado=true;
            fnActualizaEstadoTransaccion(Commond.estado_lector.INACTIVO);
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpRegresaConectaDispositivo();
                }
            });

        }

        @Override
        public void onUsbDisconnected() {
            Transaccion.bolEstaConectado=false;
            Transaccion.isTransaction=false;

            // The flag is cleared before cancelling, so a second disconnect callback cannot report
            // the same cancellation again.
            if (Commond.gblisReadingInformation) {
                Commond.gblisReadingInformation = false;
                // qplclController must already be assigned when a USB disconnect arrives during a
                // card read, because it is dereferenced here.
                qplclController.fnCancelarCheckCard(qpLector.qpUSB);
                qpHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        QpayControlEventosLCL.qpError("El dispositivo se desconectó y la transacción en curso fue cancelada.", 3049, qpOrigen.qpOrigen_qpRealizaTransaccion_nivel2);
                    }
                });


            }

            // Handler posts run in order, so listeners get the cancellation error above before the
            // disconnect event.
            qpHandler.post(new Runnable() {
                @Override
                public void run() {
                    QpayControlEventosLCL.qpRegresaDesconectaDispositivo();
                }
            });

        }

    }

    /**
     * Connection type of the reader, passed on to calls such as fnCancelarCheckCard.
     */
    public static enum qpLector{
        qpAudio,
        qpBluetooth,
        qpBluetoothBLE,
        qpUSB;
    }

    String tag = "qpSDK Controlador";

    /**
     * The no-argument Handler binds to the Looper of the thread that loads this class, so every
     * post in this file runs on that thread. Loading the class from a thread without a Looper
     * throws.
     */
    private static Handler qpHandler = new Handler();
    private static QpayControlador qplclController = null;

    protected static BBDeviceController bbDeviceController;
    private static QpayControlEventos QpayControlEventosLCL;

}
