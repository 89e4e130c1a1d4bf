// Stand-in for Google Maps (com.google.android.gms.maps), which draws through Google Play services
// on a device. It draws nothing: it keeps the markers, the camera and the drag listener it is given.
package com.google.android.gms.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()
    private var callback: OnMapReadyCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        View(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        callback?.onMapReady(map)
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        if (view == null) this.callback = callback else callback.onMapReady(map)
    }
}

class CameraUpdate(val target: LatLng, val zoom: Float?)

object CameraUpdateFactory {
    fun newLatLng(latLng: LatLng) = CameraUpdate(latLng, null)

    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

class GoogleMap {
    val markers = ArrayList<Marker>()
    var cameraTarget: LatLng? = null
    var cameraZoom: Float? = null
    var markerDragListener: OnMarkerDragListener? = null

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(options.position!!, options.draggable)
        markers.add(marker)
        return marker
    }

    fun moveCamera(update: CameraUpdate) {
        cameraTarget = update.target
        cameraZoom = update.zoom ?: cameraZoom
    }

    /**
     * In this stub the camera moves at once, unlike Google Maps, where animateCamera moves it
     * gradually over time.
     */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun setOnMarkerDragListener(listener: OnMarkerDragListener) {
        markerDragListener = listener
    }

    interface OnMarkerDragListener {
        fun onMarkerDragStart(p0: Marker)
        fun onMarkerDrag(p0: Marker)
        fun onMarkerDragEnd(p0: Marker)
    }
}
