package mx.calmeria.qpaysdk;

import android.os.Handler;

import com.bbpos.bbdevice.BBDeviceController;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class QpayControlador extends Transaccion {

	/**
	 * new Handler() binds to the Looper of the thread that first loads this class, and throws if
	 * that thread has none. Every listener callback posted here runs on that thread.
	 */
	private static Handler qpHandler = new Handler();
	/**
	 * Static fields shared by every reader callback. They must be assigned before reader events
	 * arrive, or the qpError posts fail.
	 */
	private static QpayControlEventos QpayControlEventosLCL;
	private static QpayControlador qplclController;
	/**
	 * Stays null until assigned, and the check card paths call it directly.
	 */
	protected static Util ClsUtil = null;

	public enum qpLector {

		qpAudio, qpBluetooth, qpBluetoothBLE, qpUSB

	}

	// Listener of the USB reader: handles card check results and device information
	class qpUSBController implements BBDeviceController.BBDeviceControllerListener {
		
		@Override
		public void onReturnCheckCardResult(BBDeviceController.CheckCardResult resultado, Hashtable<String, String> decodeData) {
			Commond.gblisReadingInformation = false;
			// A cancelled transaction ends here with no callback and its CANCELADA status kept.
			// The reading flag above is cleared first, so it is reset even in that case.
			if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA)
				return;
			
			Commond.gblTransaccionStatus =  Commond.estado_lector.INACTIVO;

			// This progress text is shown for every card result, including NO_CARD and read
			// errors.
			fnMostrarActualizacionTexto(114,
					"Procesando tarjeta");

			// Any result not handled below leaves the status INACTIVO and raises no callback to
			// the listener.
			if (resultado == BBDeviceController.CheckCardResult.NO_CARD) {
				Commond.fnImprimeLog(null, "onReturnCheckCardResult NONE");
				fnLanzarError("No hay tarjeta presente", 3002,
						qpOrigen.qpOrigen_qpRealizaTransaccion);
			} else if (resultado == BBDeviceController.CheckCardResult.INSERTED_CARD) {
				// chip card: the date and time are requested from the server first
				Commond.fnImprimeLog(null, "qpUSB onReturnCheckCardResult ICC");

				if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA)
					return;
				// The URL depends only on the test environment flag, so the test and live servers
				// are never mixed within one call.
				String strURL = Util.obtenerURL(pAmbientePruebas);
				fnMostrarActualizacionTexto(118,
						"Solicitando información al servidor");
				pFechaHora = ""; // limpia esta variable globlal de la clase
									// base
				fnActualizaEstadoTransaccion(Commond.estado_lector.ESPERADATOS);
				
				// The date and time arrive asynchronously through qpHandler and the listener. This
				// method returns right after the request is made.
				ClsUtil.fnObtenerFechaHora(qpHandler, QpayControlEventosLCL,strURL, qplclController);
			} else if (resultado == BBDeviceController.CheckCardResult.NOT_ICC) {
				fnLanzarError(
						"No es una tarjeta de chip",
						3003,
						qpOrigen.qpOrigen_qpRealizaTransaccion);
			} else if (resultado == BBDeviceController.CheckCardResult.BAD_SWIPE) {
				Commond.fnImprimeLog(null, "onReturnCheckCardResult BAD_SWIPE");
				fnLanzarError("Error al deslizar la tarjeta",3004,
						qpOrigen.qpOrigen_qpRealizaTransaccion);
			}

			else if (resultado == BBDeviceController.CheckCardResult.MSR) {
				Commond.fnImprimeLog(null, "onReturnCheckCardResult MSR");
				if (decodeData != null) {
					Commond.fnImprimeLog(null, "Listado de elementos");
					Enumeration enumeration = decodeData.keys();
					// iterate through Hashtable keys Enumeration
					while (enumeration.hasMoreElements()) {
						String key = (String) enumeration.nextElement();
						Commond.fnImprimeLog(null, "key:" + key + ",valor:" + decodeData.get(key));
					}
					// Shared fields are reset first, so values from a previous card cannot reach
					// this request if a check below returns early.
					pDatos = "";
					pTrack2 = "";
					pFechaHora = "";

					// A missing key becomes "", so the emptiness checks below also catch keys that
					// are absent.
					pTrack2 = (decodeData.get("encTrack2") == null ? ""
							: decodeData.get("encTrack2"));
					String strDatos_track_length = (decodeData.get("track2Length") == null ? ""
							: decodeData.get("track2Length"));
					String strDatos_ksn = (decodeData.get("ksn") == null ? ""
							: decodeData.get("ksn"));
					
					// Checks run in the order track, KSN, length, and only the first missing value
					// is reported. Track and KSN share code 3028; length uses 3029.
					if (pTrack2.equals("")) {
						fnLanzarError("Información de tarjeta incompleta (track)",
								3028,
								qpOrigen.qpOrigen_qpRealizaTransaccion);
						return;
					}
					if (strDatos_ksn.equals("")) {
						fnLanzarError("Información de tarjeta incompleta(KSN)",
								3028,
								qpOrigen.qpOrigen_qpRealizaTransaccion);
						return;
					}

					if (strDatos_track_length.equals("")) {
						fnLanzarError("Información de tarjeta incompleta  (longitud)",
								3029,
								qpOrigen.qpOrigen_qpRealizaTransaccion);
						return;
					}

					// Payload layout is ksn@length@track. For example, ksn K, length 37 and track
					// T give "K@37@T". This writes the same field that "Datos" reads below.
					Transaccion.pDatos = strDatos_ksn + "@"
							+ strDatos_track_length + "@"
							+ pTrack2 + "";
					JSONObject objeto = new JSONObject();
					try {
						objeto.put("Contrasena", gblpContrasena);
						objeto.put("Monto", gblStrMonto);
						objeto.put("Referencia", gblpReferencia);
						objeto.put("Diferimiento", gblpDiferimiento);
						objeto.put("NumeroPagos", gblpNumeroPagos);
						objeto.put("Plan", gblpPlan);
						objeto.put("TipoDispositivo", "2");
						objeto.put("Datos", pDatos);
						objeto.put("Serial", gblpSerial);
						objeto.put("FallBack", gblpFallBack);

						String strDataPlano = objeto.toString();
						gblpDataPlano = strDataPlano;
						// Only the length of the plaintext is logged here; the plaintext itself is
						// kept in gblpDataPlano.
						Commond.fnImprimeLog(null, "Datos a cifrar:" + strDataPlano.length());
						
						// The hash is taken from the same public key that encrypts the payload, so
						// both are sent with the same key.
						String HASH = ClsUtil.qpObtenHASH(gblpClavePublica);
						// Both a null result and an empty result are treated as an encryption
						// failure and reported as 3031.
						String pData = ClsUtil.qpRSAEncryptBlocks(gblpClavePublica,strDataPlano);
						
						if (pData == null) {
							fnLanzarError("Error al procesar los datos",3031,
									qpOrigen.qpOrigen_qpRealizaTransaccion);
							return;
						}
						if (pData.equals("")) {
							fnLanzarError("Error al procesar los datos",3031,qpOrigen.qpOrigen_qpRealizaTransaccion);
							return;
						}

						JSONObject objetoRequest = new JSONObject();
						objetoRequest.put("pID",gblpIdentificadorHash);
						objetoRequest.put("pData", pData);
						// The swipe path sends pConChip "0" with TipoOperacion 110. The
						// USE_ICC_CARD path sends "1" with 111. Keep each pair together.
						objetoRequest.put("pConChip", "0");
						objetoRequest.put("pHash", HASH);

						String strURL = "";
						// This is the last cancellation check. A cancel after this point does not
						// stop the request from being sent.
						if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA)
							return;
						strURL = Util.obtenerURL(pAmbientePruebas);
						TipoOperacion = 110;
						fnMostrarActualizacionTexto(
								116,
								"Contactando al banco");
						fnActualizaEstadoTransaccion(Commond.estado_lector.PROCESANDOBANCO);
						
						ClsUtil.qpEnviaDatos(
								objetoRequest, qpHandler,QpayControlEventosLCL,
								gblpClavePublica, strURL, qplclController, false);
					} catch (JSONException e) {
						fnLanzarError("Error al procesar los datos",3031,qpOrigen.qpOrigen_qpRealizaTransaccion);
					} catch (NoSuchPaddingException e) {
						fnLanzarError("No se pudo realizar el cifrado de datos",3032,qpOrigen.qpOrigen_qpRealizaTransaccion);
					} catch (NoSuchAlgorithmException e) {
						fnLanzarError("No se pudo realizar el cifrado de datos",3033,qpOrigen.qpOrigen_qpRealizaTransaccion);
						return;
					} catch (IllegalBlockSizeException e) {
						fnLanzarError("Tamaño de bloque inválido",3034,qpOrigen.qpOrigen_qpRealizaTransaccion);
						return;
					} catch (BadPaddingException e) {
						fnLanzarError("Formato de datos para el cifrado es inválido",3035,qpOrigen.qpOrigen_qpRealizaTransaccion);
						return;
					} catch (InvalidKeyException e) {
						fnLanzarError("Clave inválida para el cifrado",3036,qpOrigen.qpOrigen_qpRealizaTransaccion);
						return;
					} catch (InvalidKeySpecException e) {
						fnLanzarError("Definición de la clave es inválida",3037,qpOrigen.qpOrigen_qpRealizaTransaccion);
						return;
					}

				} else {
					// A swipe with no decode data at all is reported as 3025, separate from the
					// per-field codes.
					isTransaction = false;
					qpHandler.post(new Runnable() {
						@Override
						public void run() {
							QpayControlEventosLCL.qpError("Información de tarjeta incompleta",3025,qpOrigen.qpOrigen_qpRealizaTransaccion);
						}
					});
				}
			} else if (resultado == BBDeviceController.CheckCardResult.MAG_HEAD_FAIL) {
				Commond.fnImprimeLog(null, "onReturnCheckCardResult MAG_HEAD_FAIL");
				fnLanzarError("Error en cabeza magnética del lector",3005,qpOrigen.qpOrigen_qpRealizaTransaccion);
			} else if (resultado == BBDeviceController.CheckCardResult.USE_ICC_CARD) {
				Commond.fnImprimeLog(null, "onReturnCheckCardResult USE_ICC_CARD");
				// Same flow as MSR. Here every error clears isTransaction and is posted straight
				// to the listener on qpHandler instead of going through fnLanzarError.
				if (decodeData != null) {
					pDatos = "";
					pTrack2 = "";
					pFechaHora = "";
					pTrack2 = (decodeData.get("encTrack2") == null ? ""
							: decodeData.get("encTrack2"));
					String strDatos_track_length = (decodeData.get("track2Length") == null ? ""
							: decodeData.get("track2Length"));
					
					String strDatos_ksn = (decodeData.get("ksn") == null ? ""
							: decodeData.get("ksn"));
					if (pTrack2.equals("")) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError("Información de tarjeta incompleta (track)", 3028,qpOrigen.qpOrigen_qpRealizaTransaccion);
							}
						});
						return;
					}
					if (strDatos_ksn.equals("")) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError(
										"Información de tarjeta incompleta",3028,qpOrigen.qpOrigen_qpRealizaTransaccion);
							}
						});
						return;
					}

					if (strDatos_track_length.equals("")) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError(
										"Información de tarjeta incompleta  (longitud)",3029,qpOrigen.qpOrigen_qpRealizaTransaccion);
							}
						});
						return;
					}

					pDatos = strDatos_ksn + "@" + strDatos_track_length + "@" + pTrack2
							+ "";
					JSONObject objeto = new JSONObject();
					try {
						objeto.put("Contrasena", gblpContrasena);
						objeto.put("Monto", gblStrMonto);
						objeto.put("Referencia", gblpReferencia);
						objeto.put("Diferimiento", gblpDiferimiento);
						objeto.put("NumeroPagos", gblpNumeroPagos);
						objeto.put("Plan", gblpPlan);
						objeto.put("TipoDispositivo", "2");
						objeto.put("Datos", pDatos);
						objeto.put("Serial", gblpSerial);
						objeto.put("FallBack", gblpFallBack);

						String strDataPlano = objeto.toString();
						gblpDataPlano = strDataPlano;
						Commond.fnImprimeLog(null, "Datos a cifrar:" + strDataPlano.length());
						
						String HASH = ClsUtil.qpObtenHASH(gblpClavePublica);
						String pData = ClsUtil.qpRSAEncryptBlocks(gblpClavePublica,strDataPlano);
						
						if (pData == null) {
							isTransaction = false;
							qpHandler.post(new Runnable() {
								@Override
								public void run() {
									QpayControlEventosLCL.qpError("Error al procesar los datos",3031,qpOrigen.qpOrigen_qpRealizaTransaccion);
								}
							});
							return;
						}
						if (pData.equals("")) {
							isTransaction = false;
							qpHandler.post(new Runnable() {
								@Override
								public void run() {
									QpayControlEventosLCL.qpError("Error al procesar los datos",3031,qpOrigen.qpOrigen_qpRealizaTransaccion);
								}
							});
							return;
						}

						JSONObject objetoRequest = new JSONObject();
						objetoRequest.put("pID",gblpIdentificadorHash);
						objetoRequest.put("pData", pData);
						objetoRequest.put("pConChip", "1");
						objetoRequest.put("pHash", HASH);

						String strURL = "";
						if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA)
							return;
						strURL = Util.obtenerURL(pAmbientePruebas);
						TipoOperacion = 111;
						fnMostrarActualizacionTexto(
								116,
								"Contactando al banco");
						fnActualizaEstadoTransaccion(Commond.estado_lector.PROCESANDOBANCO);
						ClsUtil.qpEnviaDatos(
								objetoRequest, qpHandler,QpayControlEventosLCL,
								gblpClavePublica, strURL, qplclController,false);
					} catch (JSONException e) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError("Error al procesar los datos",3031,qpOrigen.qpOrigen_qpRealizaTransaccion);
							}
						});
					} catch (NoSuchPaddingException e) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos",3032,qpOrigen.qpOrigen_qpRealizaTransaccion);
							}
						});
					} catch (NoSuchAlgorithmException e) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError("No se pudo realizar el cifrado de datos",3033,qpOrigen.qpOrigen_qpRealizaTransaccion);
							}
						});
					} catch (IllegalBlockSizeException e) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError("Tamaño de bloque inválido",3034,qpOrigen.qpOrigen_qpRealizaTransaccion);
							}
						});
					} catch (BadPaddingException e) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError("Formato de datos para el cifrado es inválido", 3035,qpOrigen.qpOrigen_qpRealizaTransaccion);
							}
						});
					} catch (InvalidKeyException e) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError("Clave inválida para el cifrado",3036,qpOrigen.qpOrigen_qpRealizaTransaccion);
							}
						});
					} catch (InvalidKeySpecException e) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError("Definición de la clave es inválida",3037,qpOrigen.qpOrigen_qpRealizaTransaccion);
							}
						});
					}
				} else {
					isTransaction = false;
					qpHandler.post(new Runnable() {
						@Override
						public void run() {
							QpayControlEventosLCL.qpError("Información de tarjeta incompleta",3025,qpOrigen.qpOrigen_qpRealizaTransaccion);
						}
					});
				}
			} else if (resultado == BBDeviceController.CheckCardResult.TAP_CARD_DETECTED) {
				// Contactless and manual PAN entry are not processed on this reader. They are
				// reported with negative codes -1802 and -1803.
				isTransaction = false;

				qpHandler.post(new Runnable() {
					@Override
					public void run() {
						QpayControlEventosLCL.qpError("Tarjeta de aproximación detectada",-1802,qpOrigen.qpOrigen_qpRealizaTransaccion);
					}
				});
			} else if (resultado == BBDeviceController.CheckCardResult.MANUAL_PAN_ENTRY) {
				isTransaction = false;
				qpHandler.post(new Runnable() {
					@Override
					public void run() {
						QpayControlEventosLCL.qpError("Solicitud de PAN manual",-1803,qpOrigen.qpOrigen_qpRealizaTransaccion);
					}
				});
			}
		}
		
		/**
		 * Serves two flows. During a transaction the reader uid starts the card check; otherwise
		 * the device details are returned to the listener.
		 */
		@Override
		public void onReturnDeviceInfo(Hashtable<String, String> decodeData) {
			Commond.gblisReadingInformation = false;
			// Unlike the card result handler, this one does not return on cancellation. Later
			// steps recheck the status.
			if (Commond.gblTransaccionStatus != Commond.estado_lector.CANCELADA)
				Commond.gblTransaccionStatus =  Commond.estado_lector.INACTIVO;
			
			if (decodeData != null) {
				String strSDKNombre = "Audio";
				Commond.fnImprimeLog(null, "onReturnDeviceInfo " + strSDKNombre);

				gblpSerial = ""; // limpia valor gobal del serial en la clase

				String strIdentificadorLector = (String) (decodeData.get("uid") == null ? ""
						: decodeData.get("uid"));
				
				if(pAmbientePruebas) {
				    Commond.fnImprimeLog(null,"onReturnDeviceInfo pAmbientePruebas true");
				} else
					Commond.fnImprimeLog(null,"onReturnDeviceInfo pAmbientePruebas false");
				
				// test environment without reader id: a fixed test serial is used
				if (pAmbientePruebas && strIdentificadorLector.equals("")) {
					// This applies only in the test environment. Outside it, an empty uid ends in
					// error 3044.
					strIdentificadorLector = "1111111111";
				}
			
				if (!strIdentificadorLector.equals("")) {
					Commond.fnImprimeLog(null,"onReturnDeviceInfo uid:" + strIdentificadorLector);
					if (isTransaction) {
						// The cancellation is checked again right before starting the card read.
						// The reading flag is set to true only when the check card is actually
						// launched.
						if (Commond.gblTransaccionStatus == Commond.estado_lector.CANCELADA){
							Commond.gblisReadingInformation = false;
							return;
						}
						
						Commond.gblisReadingInformation = true;
						fnLanzarCheckCard(qpLector.qpUSB,strIdentificadorLector);
					} else {
						String strProductID = (decodeData.get("productID") == null ? ""
								: decodeData.get("productID"));
						String strIsUsbConnected = (decodeData.get("isUsbConnected") == null ? ""
								: decodeData.get("isUsbConnected"));
						String strFirmwareVersion = (decodeData.get("firmwareVersion") == null ? ""
								: decodeData.get("firmwareVersion"));
						String strHardwareVersion = (decodeData.get("hardwareVersion") == null ? ""
								: decodeData.get("hardwareVersion"));
						String strBatteryLevel = (decodeData.get("batteryLevel") == null ? ""
								: decodeData.get("batteryLevel"));
						String strBatteryPercentage = (decodeData.get("batteryPercentage") == null ? ""
								: decodeData.get("batteryPercentage"));
						String strIsCharging = (decodeData.get("isCharging") == null ? ""
								: decodeData.get("isCharging"));

						// Every key is always present. Missing reader values are sent as "", and
						// SoportaNFC is always "false" on this path.
						final HashMap<String, String> MapResultado = new HashMap<String, String>();
						MapResultado.put("Identificador", strProductID);
						MapResultado.put("VersionFirmware", strFirmwareVersion);
						MapResultado.put("VersionHardware", strHardwareVersion);
						MapResultado.put("NivelBateria", strBatteryLevel);
						MapResultado.put("PorcentajeBateria", strBatteryPercentage);
						MapResultado.put("estaCargando", strIsCharging);
						MapResultado.put("USBConectado", strIsUsbConnected);
						MapResultado.put("SoportaNFC", "false");

						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpRegresaInformacionLector(MapResultado);
							}
						});
					}
				} else {
					// Both branches clear isTransaction and report 3044 under the
					// qpObtenInformacionLector origin, even when a transaction was running.
					if (isTransaction) {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError("Falta identificador de dispositivo", 3044,qpOrigen.qpOrigen_qpObtenInformacionLector);
							}
						});
					} else {
						isTransaction = false;
						qpHandler.post(new Runnable() {
							@Override
							public void run() {
								QpayControlEventosLCL.qpError("Falta identificador de dispositivo",3044,qpOrigen.qpOrigen_qpObtenInformacionLector);
							}
						});
					}
				}
			} else {
				// A null device info result reports 3046 whether or not a transaction is in
				// progress.
				fnLanzarError("Falta información de dispositivo", 3046,qpOrigen.qpOrigen_qpObtenInformacionLector);
			}
		}
		
	}
}
