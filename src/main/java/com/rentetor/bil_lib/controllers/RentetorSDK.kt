/*
 * Starts the SDK for one user token. A background coroutine stores the mode and token, builds a
 * device id and a label from the hardware, then registers the device with the backend: it creates
 * the device when no device token exists for the label, or resets its pin when one does. The
 * response becomes a success or error result. A success fills UtilsSdk and PagosEnv with the login
 * state, device facts and installment configuration, stores them through RentetorDao, and on Sunmi
 * hardware also prepares keys, reader and printer. The result reaches the listener on the main
 * thread, and sdkStatus later reads the login flag that a success sets.
 */
package com.rentetor.bil_lib.controllers

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

import com.rentetor.bil_lib.R
import com.rentetor.bil_lib.core.InitSDKResult
import com.rentetor.bil_lib.core.interfaces.EventListenerInitSDK
import com.rentetor.bil_lib.core.interfaces.InitRentetorSDK
import com.rentetor.bil_lib.crypto.SecurityUtilsRentetor
import com.rentetor.bil_lib.domain.DevicePinConfiguration
import com.rentetor.bil_lib.domain.IDGeneratorK
import com.rentetor.bil_lib.domain.ReaderManagerBT
import com.rentetor.bil_lib.domain.SunmiHelper
import com.rentetor.bil_lib.domain.transaction.SunmiHal
import com.rentetor.bil_lib.models.RentetorDao
import com.rentetor.bil_lib.models.UtilsSdk
import com.rentetor.bil_lib.models.entities.MsiConfiguration
import com.rentetor.bil_lib.models.entities.createDeviceParams
import com.rentetor.bil_lib.models.entities.setDevicePIN2Params
import com.rentetor.bil_lib.models.services.RentetorEndpoints
import com.rentetor.bil_lib.models.transaction.PagosEnv
import com.rentetor.bil_lib.models.transaction.Q6Descriptor
import com.rentetor.bil_lib.printer.SunmiPrintHelper

import java.security.SecureRandom

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.random.asKotlinRandom

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no state of its own; every entry point lives on the companion object.
 */
class RentetorSDK {
    /**
     * The companion is the InitRentetorSDK implementation, so callers use RentetorSDK.initSDK(...)
     * and RentetorSDK.sdkStatus() without creating an instance.
     */
    companion object : InitRentetorSDK(){

        /**
         * The !! throws NullPointerException if getInstance() returns null; initSDK wraps this
         * call in its own try, so such a failure is only traced and start-up goes on.
         */
        internal fun createSecurityUtils(cntx: Context) = SecurityUtilsRentetor.getInstance()!!.bootstrap(cntx)

        /**
         * Returns at once; the work runs on a coroutine and the outcome reaches the listener later
         * through notifyInitResult on the main thread.
         */
        override fun initSDK(context: Context, mode: InitRentetorSDK.SdkMode, userToken : String, listener: EventListenerInitSDK) {
            // Each call creates its own MainScope and never cancels it here, so every call's
            // coroutine runs to the end independently of the others.
            val scope = MainScope()
            // Filled step by step during the run, but nothing in this method reads it back.
            val infoUser : MutableMap<String,Any?> = mutableMapOf()
            try {
                // Exceptions thrown inside this block go to the handler here, which hands them to
                // the listener as the init result, not to the surrounding catch. That catch only
                // sees failures from launch itself.
                scope.launch(Dispatchers.Default + CoroutineExceptionHandler { _, e ->
                    scope.launch { notifyInitResult(listener, InitSDKResult.Error(e as? Exception ?: Exception(e))) }
                }) {
                    // Stays null unless the backend returned a response, so notifyInitResult can
                    // be handed null.
                    var resultKey : InitSDKResult<String>? = null
                    //Set mode sdk
                    UtilsSdk.setModeSdk(mode)
                    // Mode and token are stored globally before any device step runs, so they stay
                    // set even when the rest of start-up fails.
                    UtilsSdk.userToken = userToken
                    //Inicializamos el DAO
                    val dao = RentetorDao()

                    //Generamos el deviceId que a es el identificador de nuestro Device
                    val deviceId = IDGeneratorK().createIDevice(listener)

                    listener.messageTrackeo("El deviceId generado es $deviceId")

                    // A failure here is only reported as a trace message and does not stop
                    // start-up.
                    try {
                        //Create security Utils
                        createSecurityUtils(context)
                    } catch (e : Exception) {
                        listener.messageTrackeo("Error en create security Utils")
                    }

                    //Inicializamos el ReaderManager --> Este maneja todo lo relacionado al bluetooth
                    ReaderManagerBT.initReaderManager(context)

                    //Get Model Brand and release
                    val modelDevice = Build.MODEL
                    val brandDevice = Build.BRAND
                    val osDevice = Build.VERSION.RELEASE

                    listener.messageTrackeo("La versión del sistema operativo es $osDevice")

                    // Retrieve android device id
                    val androidId: String = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID)

                    //Add info user
                    infoUser["MODEL"] = modelDevice
                    infoUser["BRAND"] = brandDevice
                    infoUser["RELEASE"] = osDevice
                    infoUser["ANDROID_ID"] = androidId
                    infoUser["USER_TOKEN"] = userToken

                    //Generate pin 4 random numbers
                    val pin = (1000..9999).random(SecureRandom().asKotlinRandom()).toString()
                    // The range 1000..9999 is inclusive, so the pin always has exactly four
                    // digits, from 1000 up to 9999, drawn with SecureRandom.
                    listener?.messageTrackeo("Pin value $pin")

                    //Generate label with ANDROID_ID last 6 characters concat modelDevice and brandDevice
                    val label = "sdk_${androidId.substring(androidId.length - 6)} $modelDevice $brandDevice"

                    // The label takes the last six characters of ANDROID_ID, so an id of
                    // 0123456789abcdef with MODEL M1 and BRAND B1 gives "sdk_abcdef M1 B1". An id
                    // shorter than six characters makes substring throw, and the handler then
                    // delivers that exception as the error result.
                    listener.messageTrackeo("El label es $label")

                    // 1 Look up device configuration
                    val deviceSetConfiguration = DevicePinConfiguration()
                    // Validate if device has already been configured
                    val tokenDevice = deviceSetConfiguration.deviceExist(userToken, label, listener)

                    // The value deviceExist returns for this user token and label decides the
                    // endpoint below: null or blank leads to doCreateDevice, and any other text
                    // leads to doSetPinDevice2.
                    listener.messageTrackeo("El tokenDevice $tokenDevice")



                    infoUser["PIN"] = pin
                    infoUser["LABEL"] = label
                    // A null token is stored as an empty string, so TOKEN_DEVICE never holds null.
                    infoUser["TOKEN_DEVICE"] = if(tokenDevice != null) tokenDevice else ""




                    // Call endpoints
                    val resultsSetDevice = if(tokenDevice.isNullOrBlank()) {
                        // 2 Call the endpoint
                        RentetorEndpoints.doCreateDevice(
                            createDeviceParams(
                                label = label,
                                pin = pin,
                                versionSdk = "4.2.7",
                                deviceOs = "$osDevice,Model:${modelDevice} - $brandDevice",
                                idDevice = deviceId,
                                deviceType = "ANDROID",
                                userToken = userToken
                            )
                        )
                    } else {
                        // Reached only when tokenDevice has text. That device token is sent along
                        // with the same label, pin, OS text, id and type that the create call
                        // would use.
                        RentetorEndpoints.doSetPinDevice2(
                            setDevicePIN2Params(
                                deviceToken = tokenDevice,
                                label = label,
                                pin = pin,
                                versionSdk = "4.2.7",
                                deviceOs ="$osDevice,Model:${modelDevice} - $brandDevice",
                                idDevice = deviceId,
                                deviceType = "ANDROID",
                                userToken = userToken
                            )
                        )
                    }
                    // A null response skips this whole block and leaves resultKey null. Otherwise,
                    // HTTP 200 with status 1 is a success, HTTP 200 with any other status is an
                    // error, and any other HTTP code is a wrong-credentials error.
                    resultsSetDevice?.let { results ->
                        resultKey = if (results.code() == 200) {
                            if(results.body()?.status == 1) {
                                // The !! holds because status == 1 could only be read from a
                                // non-null body.
                                val email = results.body()!!.email
                                val businessName = results.body()!!.businessName
                                // Save extra data
                                infoUser["EMAIL"] = email
                                infoUser["BUSINESS_NAME"] = businessName

                                //add isloger to true
                                UtilsSdk.isLogedUser = true

                                //add brandDevice osDevice and modelDevice to utilsSDK
                                UtilsSdk.brandDevice = brandDevice
                                UtilsSdk.modelDevice = modelDevice
                                UtilsSdk.osVersionDevice = osDevice

                                //add email and businessName to utilsSDK
                                UtilsSdk.email = email
                                UtilsSdk.businessName = businessName

                                //update isLoger to true
                                infoUser["IS_LOGGER"] = true

                                // Get users configuration
                                val msiList: MutableList<Q6Descriptor> = mutableListOf()
                                // A null msiConfiguration leaves msiList empty. Each entry becomes
                                // one Q6Descriptor carrying its commission, installments and
                                // minimum amount.
                                results.body()?.msiConfiguration?.let { configArr ->
                                    for (it: MsiConfiguration in configArr) {
                                        msiList.add(
                                            Q6Descriptor(
                                                commission = it.commission,
                                                installments = it.installments,
                                                minAmount = it.minAmount
                                            )
                                        )
                                    }
                                }
                                // If we got configuration then enable MSI
                                if (msiList.size > 0) {
                                    // Set only when at least one entry came back; an empty list
                                    // leaves PagosEnv's earlier values untouched, yet the DAO
                                    // below still stores the list, empty or not.
                                    PagosEnv.msiEnable = true
                                    PagosEnv.msiList = msiList
                                }

                                // Add it to local database
                                dao.setArrayQ6Descriptor(context, msiList.toList())

                                Log.d("RentetorSDK", "saved idDevice $deviceId")
                                listener?.messageTrackeo("saved idDevice $deviceId")
                                //Guardamos el ID del device generado
                                try {
                                    // If storing the id throws, UtilsSdk.idDevice keeps its
                                    // earlier value, the error is only traced, and the result is
                                    // still a success.
                                    dao.setIdDevice(context = context, iDevice = deviceId)
                                    UtilsSdk.idDevice = deviceId
                                } catch (e : Exception) {
                                    listener.messageTrackeo("Hubo un error en el setIdDevice $e")
                                }
                                // The message is the same with or without the Sunmi branch, which
                                // only assigns it again.
                                var msgResult: String = context.getString(R.string.sdk_initialized_successfully)
                                val isSunmi: Boolean = SunmiHelper.isSunmi()
                                // The Sunmi steps run in this order: keys are fetched, then the
                                // reader is connected (the key is injected once its pay service
                                // answers), then the printer service starts.
                                if (isSunmi) {

                                    // Mark reader as Sunmi
                                    infoUser["IS_SUNMI_READER"] = true
                                    UtilsSdk.setSunmiReader(true)

                                    SunmiHelper.getSunmiKeys(context)

                                    //Connect to Sunmi Reader
                                    SunmiHelper.connectReaderIfSunmi(context, listener)

                                    SunmiPrintHelper.getInstance()
                                        .initSunmiPrinterService(context)

                                    //TODO deberiamos validar si fue exitoso
                                    Log.d("idDevice", "El id es ${UtilsSdk.idDevice}")
                                    msgResult = context.getString(R.string.sdk_initialized_successfully)

                                }
                                // Success is returned once the Sunmi calls above return; their
                                // outcome is not checked here.
                                InitSDKResult.Success(msgResult)
                            } else if(results.body()?.status == 0){
                                if(results.body() != null) {
                                    listener.messageTrackeo("el sdk no esta inicializado por que result body es diferente de null")
                                    InitSDKResult.Error(Exception(context.getString(R.string.wrong_credentials_error)))
                                }else {
                                    listener.messageTrackeo("el result body es null")
                                    InitSDKResult.Error(Exception(context.getString(R.string.wrong_user_eror)))
                                }
                            } else {
                                // Any status other than 0 or 1, including the null status from a
                                // missing body, ends as the wrong-login error.
                                listener.messageTrackeo("Result body status es diferente de 0 es ${results.body()?.status}")
                                InitSDKResult.Error(Exception(context.getString(R.string.wrong_login)))
                            }
                        } else {
                            // Any HTTP code other than 200 is reported as wrong credentials, and
                            // the body is not read.
                            listener.messageTrackeo("Result code es ${results.code()}")
                            InitSDKResult.Error(Exception(context.getString(R.string.wrong_credentials)))
                        }
                    }

                    // Change context to Main Thread
                    withContext(Dispatchers.Main){
                        // The result is delivered on the main thread, so the listener callback
                        // runs there; it is null when no response arrived.
                        notifyInitResult(listener, resultKey)
                    }
                }

            } catch (e : Exception){
                // When the exception has no message, a fixed text is traced instead; no init
                // result reaches the listener in this case.
                listener.messageTrackeo(e.message?: "Hubo un error pero el mensaje de error es null")
            }
        }

        /**
         * Reports on the caller's thread, without a coroutine, whether SunmiHelper detects Sunmi
         * hardware.
         */
        fun isReaderSunmi(listener: EventListenerInitSDK) {
            listener.resultIsReaderSunmi(
                isSunmiReader = SunmiHelper.isSunmi()
            )
        }

        /**
         * Uncaught failures of the SDK's other background work stop here. They are printed and
         * never passed on to the listener.
         */
        val coroutineExceptionHandler: CoroutineExceptionHandler =
            object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
                CoroutineExceptionHandler {

                // initSDK does not use this handler, because it installs its own, which forwards
                // errors to the listener.
                override fun handleException(context: CoroutineContext, exception: Throwable) {
                    exception.printStackTrace()
                }
            }


        /**
         * Reads the flag that a status 1 response in initSDK sets to true. initSDK never sets it
         * back to false, so a later failed call keeps an earlier success.
         */
        override fun sdkStatus(): Boolean {
            return UtilsSdk.isLogedUser
        }
    }

}
