/*
 * Sends each SDK network operation to one of six hosts and hands back the raw Retrofit Response.
 * Every call works out its host at that moment: the rentetor.gateway.url system property wins, and
 * otherwise UtilsSdk.isModeTest picks the test or production address. The call then gets a
 * Retrofit instance from RetrofitHelper for that host, creates the matching API interface and
 * invokes one suspend method on it. Nothing here checks status codes or bodies, so callers must
 * handle unsuccessful responses and any network exceptions the suspend calls throw.
 */
package com.rentetor.bil_lib.models.services

import com.rentetor.bil_lib.models.UtilsSdk
import com.rentetor.bil_lib.models.entities.DeviceInfoResponse
import com.rentetor.bil_lib.models.entities.GenerateSunmiKeyResponse
import com.rentetor.bil_lib.models.entities.GetKeysSunmiRequest
import com.rentetor.bil_lib.models.entities.HistoryTransactionResponse
import com.rentetor.bil_lib.models.entities.IdPreAuthOrDieResponse
import com.rentetor.bil_lib.models.entities.RefundTransactionRequest
import com.rentetor.bil_lib.models.entities.RefundTransactionResponse
import com.rentetor.bil_lib.models.entities.RequestSaleParams
import com.rentetor.bil_lib.models.entities.RequestSaleParamsWithMSI
import com.rentetor.bil_lib.models.entities.RequestSaleResult
import com.rentetor.bil_lib.models.entities.StoreSignatureParams
import com.rentetor.bil_lib.models.entities.StoreSignatureResult
import com.rentetor.bil_lib.models.entities.TicketInfoRequest
import com.rentetor.bil_lib.models.entities.TicketInfoResponse
import com.rentetor.bil_lib.models.entities.UserDevicesParam
import com.rentetor.bil_lib.models.entities.createDeviceParams
import com.rentetor.bil_lib.models.entities.setDevicePIN2Params
import com.rentetor.bil_lib.models.entities.setDevicePIN2Response
import retrofit2.Response
import okhttp3.ResponseBody

object RentetorEndpoints {

    /**
     * -Drentetor.gateway.url (unset by default) points all six hosts at one server, such as the gateway's
     * stand-in; the paths of the APIs tell the hosts' operations apart.
     */
    private val gatewayUrl: String?
        get() = System.getProperty("rentetor.gateway.url")

    /**
     * A getter with no backing field, so a change of mode or of the system property takes effect
     * on the next request. Because of the elvis operator, isModeTest is only called when the
     * property is unset, so an uninitialized mode throws only in that case.
     */
    private val baseUrl: String
        get() {
            return gatewayUrl ?: if (UtilsSdk.isModeTest()) {
                "https://test.gateway.payments.example/"
            } else {
                "https://www.payments.example/ws/"
            }
        }

    /**
     * Used only by doStoreSignature.
     */
    private val oldApiUrl: String
        get() {
            return gatewayUrl ?: if (UtilsSdk.isModeTest()) {
                "https://test.oldapi.payments.example/"
            } else {
                "https://oldapi.payments.example/"
            }
        }

    /**
     * Serves only the transaction history request.
     */
    private val caronteUrl: String
        get() {
            return gatewayUrl ?: if (UtilsSdk.isModeTest()) {
                "https://history.payments-dev.example/"
            } else {
                "https://history.payments.example/"
            }
        }

    /**
     * Shared by the three device calls: listing devices, setting a PIN and creating a device.
     */
    private val akerUrl: String
        get() {
            return gatewayUrl ?: if (UtilsSdk.isModeTest()) {
                "https://test.devices.payments.example/"
            } else {
                "https://devices.payments.example/"
            }
        }
    private val kampeUrl: String
        get() {
            return gatewayUrl ?: if (UtilsSdk.isModeTest()) {
                "https://config.payments-test.example/"
            } else {
                "https://config.payments.example/"
            }
        }

    /**
     * Serves only the download of a ticket signature by hash.
     */
    private val v1LegacyUrl: String
        get() {
            return gatewayUrl ?: if (UtilsSdk.isModeTest()) {
                "https://test.v1.payments.example/"
            } else {
                "https://v1.payments.example/"
            }
        }

    /**
     * Each do* function asks RetrofitHelper for an instance built on the current host and then
     * creates the API proxy, so the host is settled per call rather than once.
     */
    suspend fun doTransactionEcho(auth_id: String, device_id: String): Response<RequestSaleResult> =
        RetrofitHelper.getInstance(baseUrl)
            .create(TransactionApi::class.java).getTransactionEcho(auth_id, device_id)

    suspend fun doIdPreAuthOrDieApi(idDevice: String): Response<IdPreAuthOrDieResponse> =
        RetrofitHelper.getInstance(baseUrl)
            .create(TransactionApi::class.java).getIdPreAuthOrDieApi(idDevice)

    suspend fun doRequestSale(saleParams: RequestSaleParams): Response<RequestSaleResult> =
        RetrofitHelper.getInstance(baseUrl)
            .create(TransactionApi::class.java).requestSale(saleParams)


    /**
     * Same host and interface as doRequestSale; only the body type differs, as this one carries
     * the months-without-interest field.
     */
    suspend fun doRequestSaleMSI(saleParams: RequestSaleParamsWithMSI): Response<RequestSaleResult> =
        RetrofitHelper.getInstance(baseUrl)
            .create(TransactionApi::class.java).requestSaleWithMSI(saleParams)

    suspend fun doRefundTransaction(requestBody: RefundTransactionRequest): Response<RefundTransactionResponse> =
        RetrofitHelper.getInstance(baseUrl)
            .create(TransactionApi::class.java).requestRefundTransaction(requestBody)

    /**
     * The token and device id are joined into one argument with a colon, so token "abc" and device
     * "42" are sent as "abc:42". The two remaining parameters are passed as null.
     */
    suspend fun doGetHistoryTransaction(userToken: String, device_id: String): Response<HistoryTransactionResponse> =
        RetrofitHelper.getInstance(caronteUrl)
            .create(TransactionApi::class.java)
            .getTransactionHistory("$userToken:$device_id", null, null)

    suspend fun doGetUserDevices(userToken: UserDevicesParam): Response<List<DeviceInfoResponse>> =
        RetrofitHelper.getInstance(akerUrl)
            .create(UserDevicesApi::class.java).getDevices(userToken)

    suspend fun doSetPinDevice2(requestBody: setDevicePIN2Params): Response<setDevicePIN2Response> =
        RetrofitHelper.getInstance(akerUrl)
            .create(UserDevicesApi::class.java).setDevicePin(requestBody)

    /**
     * Sends the request to the device host and returns the same response type as doSetPinDevice2.
     */
    suspend fun doCreateDevice(requestBody: createDeviceParams): Response<setDevicePIN2Response> =
        RetrofitHelper.getInstance(akerUrl)
            .create(UserDevicesApi::class.java).createDevice(requestBody)

    /**
     * TicketApi calls are spread over three hosts: storing a signature uses oldApiUrl, ticket info
     * uses baseUrl and fetching a signature uses v1LegacyUrl.
     */
    suspend fun doStoreSignature(storeSignatureParams: StoreSignatureParams): Response<StoreSignatureResult> =
        RetrofitHelper.getInstance(oldApiUrl)
            .create(TicketApi::class.java).storeSignature(storeSignatureParams)

    suspend fun doGetTicketInfo(getTicketInfoRequest: TicketInfoRequest): Response<TicketInfoResponse> =
        RetrofitHelper.getInstance(baseUrl)
            .create(TicketApi::class.java).getTicketInfo(getTicketInfoRequest)

    /**
     * Returns the body as an untyped ResponseBody, so the caller reads and closes the stream
     * itself.
     */
    suspend fun doGetTicketSignature(urlHash: String): Response<ResponseBody> =
        RetrofitHelper.getInstance(v1LegacyUrl)
            .create(TicketApi::class.java).getSignature(urlHash)


    /**
     * Sends the reader's serial-number request to the configuration host and returns the generated
     * key response.
     */
    suspend fun doGetSunmiKeys(readerSerialNumber: GetKeysSunmiRequest): Response<GenerateSunmiKeyResponse> =
        RetrofitHelper.getInstance(kampeUrl)
            .create(ConfigurationApi::class.java).generateSunmiKey(readerSerialNumber)


}
