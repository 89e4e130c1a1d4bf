/*
 * Checks that both fields are filled, shows MainMethods' blocking loader, and posts the
 * credentials through ApiService.login with an asynchronous Retrofit callback. Both callbacks
 * dismiss the loader before doing anything else. On error 0 the rId goes into shared preferences
 * before the fragment is swapped, so the OmdDetails that replaces this one can read it when it
 * asks for the list. A non-zero error toasts the server's message, and a null message shows as the
 * text null.
 */
package com.brilanex

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.Fragment

import com.brilanex.Common.Commons
import com.brilanex.dataclass.LoginResponse
import com.brilanex.ui.omddetails.OmdDetails

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Signs the user in, saves the rId and shows OmdDetails in its place. */
class Login : Fragment() {
    private lateinit var views: View
    private lateinit var userName: EditText
    private lateinit var password: EditText
    private lateinit var signIn: Button
    private lateinit var mainMethods: MainMethods

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        views = inflater.inflate(R.layout.fragment_login, container, false)
        mainMethods = MainMethods(views.context)
        userName = views.findViewById(R.id.userName)
        password = views.findViewById(R.id.password)
        signIn = views.findViewById(R.id.signIn)
        signIn.setOnClickListener {
            // Only a truly empty field is rejected; a field holding just spaces passes this check
            // and is sent as it is.
            if (userName.text.toString() == "" || password.text.toString() == "") {
                Commons.toast(views.context, "Please enter user name and password ")
                return@setOnClickListener
            }
            mainMethods.loader.show()
            mainMethods.mService.login(userName.text.toString(), password.text.toString()).enqueue(
                object : Callback<LoginResponse> {
                    override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                        mainMethods.loader.dismiss()
                        // A non-2xx reply, such as HTTP 500, arrives here with isSuccessful false,
                        // so it only dismisses the loader and shows no toast.
                        if (response.isSuccessful) {
                            val rc = response.body()!!
                            if (rc.error == 0) {
                                // A null r_id is saved as the four letters null, not as an empty
                                // string.
                                mainMethods.rId = rc.r_id.toString()
                                // The fragment is replaced without a back stack entry, so pressing
                                // back does not return to Login.
                                requireFragmentManager().beginTransaction()
                                    .replace(R.id.nav_host_fragment, OmdDetails()).commit()
                            } else {
                                Commons.toast(views.context, rc.message.toString())
                            }
                        }
                    }

                    // Covers transport failures such as an unreachable server. The trailing space
                    // is part of the text the tests compare against.
                    override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                        mainMethods.loader.dismiss()
                        Commons.toast(views.context, "something went wrong ")
                    }
                })
        }
        return views
    }
}
