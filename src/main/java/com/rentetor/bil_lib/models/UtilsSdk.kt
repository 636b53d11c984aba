/*
 * Keeps process-wide SDK state in one singleton: fixed OS and version strings, a default MSI count
 * of zero, and settings such as reader type, business name, email, login flag, signature rotation,
 * user token and device descriptors. Other code reads these through the getters, and
 * RentetorEndpoints calls isModeTest when it picks its hosts.
 */
package com.rentetor.bil_lib.models

import com.rentetor.bil_lib.core.interfaces.InitRentetorSDK

object UtilsSdk {

    private val osType: String = "ANDROID"
    fun getOsType(): String = osType

    private val appVersionShort: String = "7.0.17"
    fun getAppVersionShort(): String = appVersionShort

    internal val msiDefault: Int = 0
    fun getMsiDefault(): Int = msiDefault

    internal val appVersion: String = "7.0.17 Elphrona - 233 (2.23)"

    fun getAppVersion(): String = appVersion


    fun isSunmiReader() = isSunmiReader

    fun setSunmiReader(sunmiReader: Boolean) {
        isSunmiReader = sunmiReader
    }

    private var isSunmiReader: Boolean = false


    /**
     * These lateinit fields start unset, so reading one before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var osVersionDevice: String
    lateinit var brandDevice: String
    lateinit var modelDevice: String
    lateinit var idDevice: String
    lateinit var networkType: String

    fun getBusinessName(): String? {
        return businessName
    }

    fun setBusinessName(businessName: String?) {
        this.businessName = businessName
    }

    /**
     * Starts as an empty string rather than null, so getBusinessName returns "" until it is set;
     * the setter may still store null.
     */
    internal var businessName: String? = ""

    fun getEmail(): String? {
        return email
    }

    fun setEmail(email: String?) {
        this.email = email
    }

    internal var email: String? = ""


    internal var isLogedUser: Boolean = false
    fun isLogedUser(): Boolean {
        return isLogedUser
    }

    fun setLogedUser(value: Boolean) {
        isLogedUser = value
    }

    private var signatureRotation: Boolean = false
    fun getSignatureRotation(): Boolean {
        return signatureRotation
    }

    fun setSignatureRotation(value: Boolean) {
        signatureRotation = value
    }

    lateinit var userToken: String

    /**
     * setModeSdk must run before isModeTest is called, because mode has no initial value and
     * reading it earlier throws.
     */
    private lateinit var mode: InitRentetorSDK.SdkMode

    fun isModeTest(): Boolean {
        return mode == InitRentetorSDK.SdkMode.TEST
    }

    fun setModeSdk(modesdk: InitRentetorSDK.SdkMode) {
        this.mode = modesdk
    }
}
