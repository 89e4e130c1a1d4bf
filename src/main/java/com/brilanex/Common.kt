/*
 * Shared helpers: a short toast, and the fine and coarse location permissions, which are asked for
 * together in one request.
 */
package com.brilanex

import android.Manifest
import android.content.Context
import android.widget.Toast

class Common {
    object Commons {
        fun toast(context: Context, text: String) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }

        fun permissionList() =
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
