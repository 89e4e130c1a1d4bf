/*
 * Builds its view in code instead of inflating a layout: a single TextView made from the omd_id
 * and unique_id arguments. Any argument that is absent, or missing arguments altogether, shows as
 * the text null.
 */
package com.brilanex.ui.viewemi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

/** Shows the OMD application that OmdDetails hands in its arguments. */
class ViewEmi : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val text = TextView(inflater.context)
        text.text = "OMD ${arguments?.getString("omd_id")}: ${arguments?.getString("unique_id")}"
        return text
    }
}
