/*
 * Builds one shared Retrofit instance on the first call. Its OkHttp client logs full request and
 * response bodies and allows 100 seconds to connect and to read, and Gson converts JSON.
 */
package com.brilanex

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    var retrofit: Retrofit? = null
    fun getClient(baseUrl: String): Retrofit? {
        // Later calls return the cached instance and ignore their baseUrl argument.
        if (retrofit == null){
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            val okHttpClient = OkHttpClient.Builder().addInterceptor(logging)
                    .connectTimeout(100,TimeUnit.SECONDS)
                    .readTimeout(100,TimeUnit.SECONDS).build()
            retrofit = Retrofit.Builder().client(okHttpClient)
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
        }
        return retrofit
    }

}
