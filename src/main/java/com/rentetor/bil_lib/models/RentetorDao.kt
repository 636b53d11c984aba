package com.rentetor.bil_lib.models

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.rentetor.bil_lib.models.transaction.Q6Descriptor

/**
 * What the SDK keeps on the device, in its SharedPreferences: the device's id, the account's interest-free plans,
 * and a Sunmi reader's keys (the IPEK it injects, its KSN and check value).
 */
class RentetorDao {

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("rentetor_sdk", Context.MODE_PRIVATE)

    private fun put(context: Context, key: String, value: String?) {
        preferences(context).edit().putString(key, value).apply()
    }

    fun getIdDevice(context: Context): String? = preferences(context).getString("ID_DEVICE", null)

    fun setIdDevice(context: Context, iDevice: String) = put(context, "ID_DEVICE", iDevice)

    fun setArrayQ6Descriptor(context: Context, descriptors: List<Q6Descriptor>) =
        put(context, "Q6_DESCRIPTORS", Gson().toJson(descriptors))

    fun getPEK(context: Context): String? = preferences(context).getString("IPEK", null)

    fun setIPEK(context: Context, ipek: String) = put(context, "IPEK", ipek)

    fun getKSN(context: Context): String? = preferences(context).getString("KSN", null)

    fun setKSN(context: Context, ksn: String) = put(context, "KSN", ksn)

    fun getCheckValue(context: Context): String? = preferences(context).getString("CHECK_VALUE", null)

    fun setCheckValue(context: Context, checkValue: String) = put(context, "CHECK_VALUE", checkValue)
}
