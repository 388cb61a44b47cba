package com.selronix.player.sync.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Builds the cloud server's Retrofit service on first use. */
object ApiClient {
    /** The server's base URL; set it before the first call to [api]. */
    var baseUrl = "http://localhost:8080/"

    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
