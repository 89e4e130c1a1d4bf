// Stand-in for Google Maps' model classes (com.google.android.gms.maps.model): plain values only.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

class Marker(var position: LatLng, val draggable: Boolean)

class MarkerOptions {
    var position: LatLng? = null
    var draggable = false

    fun position(latLng: LatLng) = apply { position = latLng }

    /**
     * Drops the title, unlike Google Maps, which shows it in the marker's info window.
     */
    fun title(title: String) = this

    fun draggable(draggable: Boolean) = apply { this.draggable = draggable }
}
