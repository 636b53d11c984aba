package mx.calmeria.qpaysdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.HashMap;

class Transaccion {
    protected static final String PREFS_NAME = "QpayALMACEN";
    protected static final String str_usuario_patron = "[a-zA-Z0-9\\.\\-@_]{1,50}";
    protected static final String str_monto_patron = "[0-9\\.]*";
    protected static final String str_tarjeta_patron = "[0-9]{14,19}";
    protected static final String str_expiracion_patron = "[0-9]{2}";
    protected static final String str_referencia_patron = "[a-zA-Z0-9 ]{1,30}";
    protected static final String str_titular_patron = "[a-zA-Z .\\/]{0,50}";
    protected static final int int__defecto_tiempoespera = 2 * 60;
    protected static final String str__defecto_nombres[] = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    protected static QpayControlador qplclController;

    protected static QpayControlador.qpLector tipoLector;

    protected static boolean bolEstaConectado = false;

    protected static String gblpFallBack = "0";
    protected static String pTrack2 = "";
    protected static String pFechaHora = "";
    protected static String pDatos = "";
    protected static String gblpSerial = "";
    protected static String gblpIdentificadorHash = "";
    protected static String gblpContrasena = "";
    protected static String gblpReferencia = "";
    protected static int gblpDiferimiento = 0;
    protected static int gblpPlan = 0;
    protected static int gblpNumeroPagos = 0;
    protected static String gblpClavePublica = "";

    //Monto del pago en double.
    protected static double gblpMonto = 0.0;
    //Monto como texto.
    protected static String gblStrMonto = "";

    protected static boolean isTransaction = false;

    protected static boolean stopQposSearch = false;

    //Declaracion del contexto de la Aplicacion.
    protected static Context qpGblContexto = null;

    //Almacena el Tipo de Operacion.
    protected static int TipoOperacion = 0;

    //Indica si la sesion usa el ambiente de pruebas.
    protected static boolean pAmbientePruebas = true;

    //Indica si el audio esta activo.
    protected static boolean pAudioActivo = false;

    protected static SharedPreferences sdkConfiguracion = null;

    protected static int ActualizaClave = 0;

    protected String gblpDataPlano;

    HashMap<String, String> gblMapResultado;

    //Handler
    protected static Handler gblHandler = null;


    // Parametros de la TRansacción

    //Monto
    protected double gblInterpMonto = 0.0;
    //Referencia
    protected String gblInterpReferencia = "";
    //Diferimiento
    protected int gblInterpDiferimiento = 0;
    //Plan
    protected int gblInterpPlan = 0;
    //Numero de Pagos
    protected int gblInterpNumeroPagos = 0;
    //Plataforma.
    protected int gblInterpPlataforma = 0;
    //Codigo de Aprobacion
    protected String gblInterpCodigoAprobacion = "";
    //Fecha de la transacion.
    protected String gblInterpFechaTransaccion = "";
    //Hora de transacion de la transacion.
    protected String gblInterpHoraTransaccion = "";
    //Numero de tarjeta.
    protected String gblInterpNumeroTarjeta = "";
    //Año
    protected String gblInterpAnio = "";
    //Mes
    protected String gblInterpMes = "";
    //CVV
    protected String gblInterpCVV = "";
    //Titular.
    protected String gblInterpTitular = "";
    //Id del producto
    protected String gblInterpProducto_id;
    //Cuenta
    protected String gblInterpCuenta;
    //Fecha de inicio de la consulta.
    protected String gblInterpFechaInicio;
    //Fecha de fin de la consulta.
    protected String gblInterpFechaFin;
    //Identificador de la transacion.
    protected String gblInterpIdentificador;
    //Identificador a consultar.
    protected String gblInterpIdAConsultar;
    //Password.
    protected String gblInterpContrasena;
    //Numero de la transacion.
    protected String gblInterpNumeroTransaccion;

}
