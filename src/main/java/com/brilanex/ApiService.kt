/*
 * Declares the server's three form-encoded POST calls, each path resolved against the base URL
 * Retrofit was built with. Callers enqueue the returned Call and receive the reply body as the
 * named reply class.
 */
package com.brilanex

import com.brilanex.dataclass.LoginResponse
import com.brilanex.dataclass.OmdApplicationResponse
import com.brilanex.dataclass.ResponseClass

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiService {
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("username") userName: String, @Field("password") password: String): Call<LoginResponse>

    @FormUrlEncoded
    @POST("omd_details")
    fun getOmdDetails(@Field("r_id") rId: String): Call<OmdApplicationResponse?>

    @FormUrlEncoded
    @POST("put_location")
    fun putLocation(
        @Field("omd_id") omdId: String,
        @Field("lat") lat: String,
        @Field("lon") lon: String,
        @Field("address") address: String
    ): Call<ResponseClass>
}
