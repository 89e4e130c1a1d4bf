/*
 * Runs the app under Robolectric against a local MockWebServer, checking sign-in, the application
 * list and the location screen through what a user sees: views, toasts, dialogs and started
 * activities. Each test rebuilds the Retrofit client on the server's URL and queues canned JSON
 * replies, which the server hands out one per request in order. It then reads back the form bodies
 * the app posted. Callbacks land on the paused main looper, so tests idle it or poll with waitFor
 * after every click. Location tests grant the fine permission, push fixes through the shadow
 * LocationManager and read markers and camera off the stub GoogleMap.
 */
package com.brilanex

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.brilanex.Common.Commons
import com.brilanex.ui.omddetails.OmdDetails
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The test's Application. A MainMethods made on it shares the "brilanex" preferences with the
     * activities, which is how tests plant or read rId.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun pointRetrofitAtServer() {
        // Clearing retrofit first makes getClient build on this test's server, so the app's later
        // getClient(base_url) calls reach it, as the recorded bodies show.
        RetrofitClient.retrofit = null
        RetrofitClient.getClient(server.url("/").toString())
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Queues a 200 reply. Replies are served first in, first out, one per request, so tests queue
     * them in the order the app will ask.
     */
    private fun reply(json: String) = server.enqueue(MockResponse().setBody(json))

    /**
     * takeRequest blocks until a request arrives and returns requests in arrival order. Each call
     * consumes one request, and a call with none pending hangs the test.
     */
    private fun sent() = server.takeRequest().body.readUtf8()

    /**
     * Text of the last toast shown in this test, or null if none was shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Robolectric's paused main looper runs posted work, Retrofit callbacks included, only when
     * idled.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Retrofit answers on the main looper once OkHttp has the reply. */
    private fun waitFor(done: () -> Boolean) {
        // At most 200 rounds, 20 ms apart, so roughly four seconds before giving up.
        for (i in 1..200) {
            idle()
            if (done()) break
            Thread.sleep(20)
        }
        // Checks once more so that a timeout fails the test instead of falling through.
        assertTrue(done())
    }

    /**
     * setup() takes the activity through create, start, resume and visible.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun shown(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)

    private fun rows(): RecyclerView {
        // A saved rId lets the list load without signing in. The reply's three rows carry
        // typologies D, A and J, and only the first has the full set of fields.
        MainMethods(app).rId = "R7"
        reply("""{"error":0,"message":"ok","omd_application":[
            {"omd_id":"11","omd_unique":"U11","omd_latitude":"22.7","omd_longitude":"75.8","omd_app_address":"MG Road",
             "typology":"D","omd_scrutiny_status":"0","omd_zonal_status":"0","omd_ae_status":"1","omd_competent_status":"1"},
            {"omd_id":"12","typology":"A","omd_scrutiny_status":"1"},
            {"omd_id":"13","typology":"J","omd_scrutiny_status":"1"}]}""")
        val recycler = start().findViewById<RecyclerView>(R.id.recyclerView)
        // Waiting for position 2 means all three cards have been bound.
        waitFor { recycler.findViewHolderForAdapterPosition(2) != null }
        return recycler
    }

    private fun card(recycler: RecyclerView, position: Int) = recycler.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun startShowsLoginWhenNobodySignedIn() {
        val activity = start()
        idle()
        assertTrue(shown(activity) is Login)
        // With an empty rId, no request is made at all.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun signInChecksFieldsAndSavesTheRIdBeforeTheList() {
        val activity = start()
        val signIn = activity.findViewById<View>(R.id.signIn)
        signIn.performClick()
        // The text must match exactly, trailing space included.
        assertEquals("Please enter user name and password ", toast())
        assertEquals(0, server.requestCount)

        activity.findViewById<EditText>(R.id.userName).setText("asha")
        activity.findViewById<EditText>(R.id.password).setText("wrong")
        reply("""{"error":1,"message":"Wrong user name or password"}""")
        signIn.performClick()
        waitFor { toast() == "Wrong user name or password" }
        // Fields go form-encoded in the order ApiService declares them.
        assertEquals("username=asha&password=wrong", sent())

        activity.findViewById<EditText>(R.id.password).setText("secret")
        // Two replies, in order: the login, then the list request made by the OmdDetails that
        // replaces Login.
        reply("""{"error":0,"message":"ok","r_id":"R7"}""")
        reply("""{"error":0,"message":"ok","omd_application":[]}""")
        signIn.performClick()
        waitFor { shown(activity) is OmdDetails }
        // The rId survives in preferences, where a new MainMethods can read it.
        assertEquals("R7", MainMethods(app).rId)
        assertEquals("username=asha&password=secret", sent())
        // The list request carries the rId that was just saved.
        assertEquals("r_id=R7", sent())
    }

    @Test
    fun listShowsOnlyDGHJCardsWithColouredStatuses() {
        val recycler = rows()
        assertEquals("r_id=R7", sent())
        // The cards for typologies D and J show, while the A card is hidden.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), (0..2).map { card(recycler, it).visibility })
        assertEquals(View.GONE, card(recycler, 0).findViewById<View>(R.id.viewEmi).visibility)

        // scrutiny "0", zonal "0", AE "1", competent "1", in the label order
        val text = card(recycler, 0).findViewById<TextView>(R.id.name1).text as Spanned
        // Whitespace is collapsed because only the words and their order are checked, not the
        // layout's spacing.
        assertEquals("D U11 22.7 75.8 MG Road Not approve Not approve Approved Approved",
            text.toString().replace(Regex("\\s+"), " ").trim())
        // There is one colour span per status word, in text order: red for status 0 and green for
        // status 1.
        val colours = text.getSpans(0, text.length, ForegroundColorSpan::class.java).map { it.foregroundColor }
        assertEquals(listOf(Color.RED, Color.RED, Color.GREEN, Color.GREEN), colours)
    }

    @Test
    fun listErrorAndFailureAreToasted() {
        MainMethods(app).rId = "R7"
        // A non-zero error shows the server's message as a toast.
        reply("""{"error":1,"message":"No application found"}""")
        start()
        waitFor { toast() == "No application found" }
        // With the server down, the next start's request fails and the generic text is toasted.
        server.shutdown()
        start()
        waitFor { toast() == "something went wrong " }
    }

    @Test
    fun punchLocationLinkOpensTheRowsApplication() {
        val recycler = rows()
        val holder = recycler.findViewHolderForAdapterPosition(2)!!
        val link = holder.itemView.findViewById<View>(R.id.punchLocation)
        // Row 2's scrutiny status is 1, so its link starts hidden.
        assertEquals(View.GONE, link.visibility)
        // A recycled card that hid the link shows it again for a scrutiny "0" row.
        recycler.adapter!!.bindViewHolder(holder, 0)
        assertEquals(View.VISIBLE, link.visibility)
        link.performClick()
        // The started intent carries row 0's omd_id, which shows that the click reads the row last
        // bound to the card.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PunchLocation::class.java.name, started.component!!.className)
        assertEquals("11", started.getStringExtra("omd_id"))
    }

    /**
     * Shadow of the app's LocationManager, used to switch providers and push fixes.
     */
    private fun locations() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    private fun networkProvider(on: Boolean) = locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)

    /**
     * Kept so that a test can destroy the screen and check that its listeners are gone.
     */
    private lateinit var screen: ActivityController<PunchLocation>

    private fun punch(): PunchLocation {
        // Only fine location is granted; the screen needs nothing more, as the denied-coarse case
        // below shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val intent = Intent(app, PunchLocation::class.java).putExtra("omd_id", "11")
        screen = Robolectric.buildActivity(PunchLocation::class.java, intent).setup()
        return screen.get()
    }

    /**
     * Makes the shadow Geocoder answer every reverse lookup with this one address line.
     */
    private fun knownAddress(activity: PunchLocation, line: String) {
        val address = Address(app.resources.configuration.locales[0])
        address.setAddressLine(0, line)
        shadowOf(activity.geoCoder).setFromLocation(listOf(address))
    }

    /**
     * simulateLocation hands the fix to every registered listener, and idling runs what they post.
     */
    private fun fix(lat: Double, lon: Double) {
        val location = Location(LocationManager.NETWORK_PROVIDER)
        location.latitude = lat
        location.longitude = lon
        locations().simulateLocation(location)
        idle()
    }

    /**
     * Latest dialog shown; the cast fails the test if it is not an androidx AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Clicks a dialog button, then idles so that its handler's effects are visible.
     */
    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }

    /**
     * Leaving for the location settings also closes the screen.
     */
    private fun settingsOpenedAndClosed(activity: PunchLocation) {
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun firstNetworkFixPlacesTheMarkerAndProviderOffAsksForSettings() {
        networkProvider(true)
        val activity = punch()
        knownAddress(activity, "MG Road, Indore")
        activity.findViewById<View>(R.id.getLocation).performClick()
        // The loader shows as soon as a fix is asked for.
        assertTrue(activity.mainMethods.loader.isShowing)

        fix(22.72, 75.86)
        // A second fix changes nothing: only the first places the marker and moves the camera.
        fix(10.0, 10.0)
        val map = activity.mMap
        assertEquals(listOf(LatLng(22.72, 75.86)), map.markers.map { it.position })
        assertTrue(map.markers[0].draggable)
        assertEquals(LatLng(22.72, 75.86), map.cameraTarget)
        assertEquals(17f, map.cameraZoom)
        assertEquals("MG Road, Indore", activity.addressString)
        assertFalse(activity.mainMethods.loader.isShowing)

        // Turning the provider off while the screen is open raises the settings dialog without any
        // click.
        networkProvider(false)
        idle()
        assertEquals("Do you want open GPS setting?", message())
        press(DialogInterface.BUTTON_POSITIVE)
        settingsOpenedAndClosed(activity)
        screen.destroy()
        // Destroying the screen removes its location listener.
        assertTrue(locations().getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun markerDragSetsTheLocationOrNoAddressFound() {
        networkProvider(true)
        val activity = punch()
        val drag = activity.mMap.markerDragListener!!
        // With no address set in the shadow Geocoder, a drag still stores the marker's
        // coordinates, and the address becomes the fallback text, trailing space included.
        drag.onMarkerDrag(Marker(LatLng(22.7, 75.8), true))
        assertEquals(listOf(22.7, 75.8), listOf(activity.lat, activity.lon))
        assertEquals("No Address Found ", activity.addressString)

        knownAddress(activity, "Rajwada, Indore")
        drag.onMarkerDrag(Marker(LatLng(22.71, 75.85), true))
        assertEquals(listOf(22.71, 75.85), listOf(activity.lat, activity.lon))
        assertEquals("Rajwada, Indore", activity.addressString)

        // An empty result list gives the same fallback after a real fix, and the loader is still
        // hidden.
        shadowOf(activity.geoCoder).setFromLocation(listOf())
        activity.findViewById<View>(R.id.getLocation).performClick()
        fix(22.72, 75.86)
        assertEquals("No Address Found ", activity.addressString)
        assertFalse(activity.mainMethods.loader.isShowing)
    }

    @Test
    fun submitWaitsForAnAddressThenSendsItAndCloses() {
        val activity = punch()
        val submit = activity.findViewById<View>(R.id.submitLocation)
        // Submitting before any location is known shows the wait toast and posts nothing.
        submit.performClick()
        assertEquals("Please Wait while we are fetching your location ", toast())
        assertEquals(0, server.requestCount)

        knownAddress(activity, "MG Road")
        activity.mMap.markerDragListener!!.onMarkerDrag(Marker(LatLng(22.72, 75.86), true))
        // A 500 reply gets the generic failure toast and hides the loader.
        server.enqueue(MockResponse().setResponseCode(500))
        submit.performClick()
        waitFor { toast() == "something went wrong " }
        assertFalse(activity.mainMethods.loader.isShowing)
        // Discards the failed attempt's body so that the next sent() reads the successful submit.
        sent()
        reply("""{"error":0,"message":"Location saved"}""")
        submit.performClick()
        // The form keeps the drag's coordinates as written and encodes the space in the address as
        // %20.
        assertEquals("omd_id=11&lat=22.72&lon=75.86&address=MG%20Road", sent())
        // Success closes the screen and toasts the server's message.
        waitFor { activity.isFinishing }
        assertEquals("Location saved", toast())
    }

    @Test
    fun withoutPermissionItAsksAndWithProviderOffItOffersSettings() {
        val denied = Robolectric.buildActivity(PunchLocation::class.java, Intent().putExtra("omd_id", "11")).setup()
        // Without the permission, the screen asks for both location permissions with request code
        // 5.
        val request = shadowOf(denied.get()).lastRequestedPermission
        assertEquals(5, request.requestCode)
        assertArrayEquals(Commons.permissionList(), request.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Fine granted with coarse denied is enough for getLocation to be wired.
        denied.get().onRequestPermissionsResult(5, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue(denied.get().findViewById<View>(R.id.getLocation).hasOnClickListeners())

        networkProvider(false)
        val activity = punch()
        val getLocation = activity.findViewById<View>(R.id.getLocation)
        getLocation.performClick()
        // With the provider off, clicking getLocation asks the user to switch location on.
        assertEquals("Looking like your location is Off Please Switch it On. ", message())
        press(DialogInterface.BUTTON_NEGATIVE)
        // Declining leaves the screen open; accepting after a second click opens the settings and
        // closes the screen.
        assertFalse(activity.isFinishing)
        getLocation.performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        settingsOpenedAndClosed(activity)
    }
}
