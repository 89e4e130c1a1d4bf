/*
 * Hosts the screens in nav_host_fragment and puts OmdDetails there only on a fresh start, because
 * after recreation the fragment manager restores the shown fragment itself.
 */
package com.brilanex

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.brilanex.ui.omddetails.OmdDetails

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.nav_host_fragment, OmdDetails()).commit()
        }
    }
}
