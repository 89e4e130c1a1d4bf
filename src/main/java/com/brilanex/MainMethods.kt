/*
 * Gives each screen its own loader and a Retrofit service on base_url. rId lives in the private
 * "brilanex" preferences, so every instance reads what another wrote; apply() makes a write
 * visible at once and saves it to disk later.
 */
package com.brilanex

import android.app.ProgressDialog
import android.content.Context

class MainMethods(context: Context) {
    private val preferences = context.getSharedPreferences("brilanex", Context.MODE_PRIVATE)
    val loader = ProgressDialog(context)
    val mService: ApiService =
        RetrofitClient.getClient(context.getString(R.string.base_url))!!.create(ApiService::class.java)
    /** The signed-in user's id, "" while nobody is signed in. */
    var rId: String
        get() = preferences.getString("rId", "")!!
        set(value) = preferences.edit().putString("rId", value).apply()

    init {
        loader.setMessage("Please wait")
        // The dialog is not cancellable, so back cannot hide it and only a dismiss call does.
        loader.setCancelable(false)
    }
}
