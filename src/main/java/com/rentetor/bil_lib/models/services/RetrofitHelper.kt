package com.rentetor.bil_lib.models.services

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** One Retrofit per host of the gateway, with Gson for the bodies. */
object RetrofitHelper {
    private val instances = mutableMapOf<String, Retrofit>()

    @Synchronized
    fun getInstance(baseUrl: String): Retrofit = instances.getOrPut(baseUrl) {
        Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build()
    }
}
