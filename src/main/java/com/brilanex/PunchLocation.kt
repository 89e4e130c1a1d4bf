/*
 * Lets the user pick a location on a map and send it, with the intent's omd_id, to the server
 * through putLocation. onCreate checks location permission, asks for the map and wires the two
 * buttons. Tapping the get-location button requests network-provider updates. locationListener
 * then places a draggable marker at the next fix and reverse-geocodes it into addressString.
 * Dragging the marker overwrites lat, lon and addressString, and the submit button sends them once
 * addressString is non-empty. getLocation gates the listener, so only the first fix after each tap
 * moves the map.
 */
package com.brilanex

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import com.brilanex.Common.Commons
import com.brilanex.dataclass.ResponseClass

class PunchLocation : AppCompatActivity(), OnMapReadyCallback {
    lateinit var geoCoder:Geocoder
    /**
     * Starting coordinates, replaced by each accepted fix or marker drag and sent as strings on
     * submit.
     */
    var lat:Double = 23.2599
    var lon:Double = 77.4126
    /**
     * getStringExtra gives null when the extra is absent, and toString() then yields the text
     * "null" rather than a null value.
     */
    var  omdId:String=""
    private lateinit var getLocations: TextView
    private lateinit var submitLocation: TextView
    lateinit var mainMethods: MainMethods
    lateinit var mMap: GoogleMap
    /**
     * locationListener acts on an update only while this is true; both an accepted fix and a drag
     * set it back to false.
     */
    var getLocation:Boolean = true
    /**
     * Stays empty until a fix or a drag produces an address, and submit refuses to send while it
     * is empty.
     */
    var addressString:String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_punch)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The map arrives later in onMapReady, and locationListener needs mMap to be set before
        // the first fix comes in.
        mapFragment.getMapAsync(this)
        omdId = intent.getStringExtra("omd_id").toString()
        mainMethods = MainMethods(this)
        geoCoder = Geocoder(applicationContext)
        // Continues only if fine or coarse location is granted. Otherwise it asks and returns,
        // leaving both buttons unwired until onRequestPermissionsResult recreates the activity.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, Commons.permissionList(), 5)
            return
        }
        submitLocation = findViewById(R.id.submitLocation)
        getLocations = findViewById(R.id.getLocation)
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // The provider state is read once here and kept for the activity's lifetime. If the check
        // throws, it stays false, which sends taps to the settings dialog.
        var networkEnabled = false
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (ex: Exception) {
        }
        getLocations.setOnClickListener {
            if (networkEnabled) {
                getLocation = true
                mainMethods.loader.show()
                // Zero minimum time and distance deliver every update. The listener stays
                // registered until onDestroy, and getLocation decides which updates are used.
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    0,
                    0F,
                    locationListener
                )

            } else {
                val builder =
                    androidx.appcompat.app.AlertDialog.Builder(this)
                builder.setTitle("Action")
                builder.setMessage("Looking like your location is Off Please Switch it On. ")
                // Opens the system location settings and closes this screen, so the user must
                // reopen it after turning location on.
                builder.setPositiveButton("Turn On") { di, i ->
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    finish()
                }
                builder.setNegativeButton("Cancel") { di, i ->

                }
                builder.create()
                builder.show()
            }
        }
        submitLocation.setOnClickListener{
            // The placeholder "No Address Found " is non-empty, so it passes this check and is
            // submitted like a real address.
            if (addressString == ""){
                Commons.toast(applicationContext,"Please Wait while we are fetching your location ")
                return@setOnClickListener
            }

            mainMethods.loader.show()
            // Coordinates go as Double.toString text, so 23.2599 is sent as "23.2599".
            mainMethods.mService.putLocation(omdId,lat.toString(),lon.toString(),addressString).enqueue(
            object :retrofit2.Callback<ResponseClass>{
                override fun onFailure(call: retrofit2.Call<ResponseClass>, t: Throwable) {
                    mainMethods.loader.dismiss()
                    Commons.toast(applicationContext,"something went wrong ")
                }

                override fun onResponse(
                    call: retrofit2.Call<ResponseClass>,
                    response: retrofit2.Response<ResponseClass>
                ) {

                    if(response.isSuccessful){
                        // The body is asserted non-null, so a successful response with no body
                        // throws here.
                        val rc:ResponseClass = response.body()!!
                        val error = rc.error
                        val message = rc.message
                        // error 0 closes the screen. The server message is toasted either way, and
                        // the loader is dismissed after finish() has been called.
                        if (error ==0){
                            finish()
                        }
                        Commons.toast(applicationContext,message.toString())
                        mainMethods.loader.dismiss()
                    } else {
                        mainMethods.loader.dismiss()
                        Commons.toast(applicationContext,"something went wrong ")
                    }

                }
            }
            )
        }


    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        mMap.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragEnd(p0: Marker) {
                System.out.println("dragging end ")
            }

            override fun onMarkerDragStart(p0: Marker) {
                System.out.println("dragging start")
            }

            // Every intermediate drag position is geocoded, so addressString follows the last
            // dragged point. A null or empty result list throws at !! or [0] and falls back to the
            // placeholder.
            override fun onMarkerDrag(p0: Marker) {
                lat = p0.position.latitude
                lon = p0.position.longitude
                try {
                    addressString = geoCoder.getFromLocation(
                        lat, lon, 1
                    )!![0].getAddressLine(0)
                } catch (ex: Exception) {
                    addressString = "No Address Found "
                }
                // Keeps a late location update from moving the map away from the dragged point.
                getLocation = false
            }

        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any granted entry reruns onCreate through recreate(), so the buttons get wired. A full
        // denial leaves the screen without handlers.
        if (grantResults.contains(PackageManager.PERMISSION_GRANTED)) recreate()
    }

    /**
     * Stops updates from reaching this activity after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
    }

    /**
     * Initialised at construction, so it exists before onCreate's click handler and onDestroy use
     * it.
     */
    var locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            if (getLocation) {
                lat = location.latitude
                lon = location.longitude
                val loc = LatLng(lat, lon)
                // Each accepted fix adds a new marker and keeps the earlier ones.
                mMap.addMarker(
                    MarkerOptions().position(loc).title("Select")
                        .draggable(true)
                )
                mMap.moveCamera(CameraUpdateFactory.newLatLng(loc))
                // The camera jumps to the point first, then animates to zoom 17.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 17f))
                try {
                    addressString = geoCoder.getFromLocation(
                        lat, lon, 1
                    )!![0].getAddressLine(
                        0
                    )
                } catch (ex: Exception) {
                    addressString = "No Address Found "
                }
                // Further updates from the still-registered listener are ignored until the next
                // tap sets the flag again.
                getLocation = false
                mainMethods.loader.dismiss()
            }
        }

        override fun onProviderEnabled(provider: String) {
            super.onProviderEnabled(provider)
            System.out.println("dont do anything ")
        }

        // Runs if the network provider is switched off while registered. The dialog cannot be
        // dismissed by back or an outside touch, and OK opens settings and closes the screen.
        override fun onProviderDisabled(provider: String) {
            val builder = androidx.appcompat.app.AlertDialog.Builder(
                this@PunchLocation
            )
            builder.setMessage("Do you want open GPS setting?")
                .setPositiveButton(
                    "OK"
                ) { di, i ->
                    startActivity(
                        Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS
                        )
                    )
                    di.dismiss()
                    finish()
                }
            builder.setCancelable(false)
            builder.create().show()
        }
    }
}
