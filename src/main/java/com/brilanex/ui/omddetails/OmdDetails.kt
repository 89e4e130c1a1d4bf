/*
 * Shows the OMD applications for the stored rId as a list of cards, or swaps in the Login fragment
 * when no rId is stored. onCreateView first attaches an adapter to the omdApp list, then fetches
 * the details asynchronously through mainMethods.mService. On success it appends the returned
 * applications to that same list and notifies the adapter, and every callback outcome hides the
 * loader. Each card renders labels and values as two parallel HTML columns, with a punch-location
 * button for applications whose scrutiny status is "0" and an EMI button that opens ViewEmi.
 */
package com.brilanex.ui.omddetails

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brilanex.Common
import com.brilanex.Login
import com.brilanex.MainMethods
import com.brilanex.PunchLocation
import com.brilanex.R
import com.brilanex.dataclass.OmdApplicationData
import com.brilanex.dataclass.OmdApplicationResponse
import com.brilanex.ui.viewemi.ViewEmi

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OmdDetails : Fragment() {
    private lateinit var views: View
    private var loader: ProgressBar? = null
    private var adapter: RecyclerViewPunchLocation? = null
    /**
     * The adapter keeps a reference to this list rather than a copy, so adding to it in the
     * network callback and notifying the adapter is how rows appear.
     */
    private var omdApp = ArrayList<OmdApplicationData>()
    private lateinit var recyclerView: RecyclerView
    private lateinit var fragmentManager: FragmentManager
    private lateinit var mainMethods: MainMethods
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        views = inflater.inflate(R.layout.fragment_omd_details, container, false)
        mainMethods = MainMethods(views.context)
        recyclerView = views.findViewById(R.id.recyclerView)
        // The adapter starts with the still-empty list, so the screen shows no rows until the
        // response fills omdApp.
        adapter = RecyclerViewPunchLocation(omdApp)
        recyclerView.adapter = adapter
        loader = views.findViewById(R.id.loader)
        fragmentManager = requireFragmentManager()
        
        // When rId is empty, Login replaces this fragment in nav_host_fragment and no request is
        // sent.
        if (mainMethods.rId == "") {
            fragmentManager.beginTransaction().replace(R.id.nav_host_fragment, Login())
                .commit()
        } else {
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.hasFixedSize()
            val mService = mainMethods.mService
            // Retrofit on Android delivers these callbacks on the main thread, so the adapter and
            // loader can be changed directly inside them.
            mService.getOmdDetails(mainMethods.rId).enqueue(object :
                Callback<OmdApplicationResponse?> {
                override fun onResponse(
                    call: Call<OmdApplicationResponse?>,
                    response: Response<OmdApplicationResponse?>
                ) {
                    // An HTTP 2xx response can still carry an API-level failure. That case is
                    // marked by body.error being non-zero, and its message is then shown as a
                    // toast.
                    if (response.isSuccessful) {
                        val body = response.body()!!
                        val error: Int = body.error
                        val message  = body.message
                        if (error == 0) {

                            val omd_application = body.omd_application
                            // addAll appends, so the results are added after anything the list
                            // already holds.
                            omdApp.addAll(omd_application)
                            adapter!!.notifyDataSetChanged()
                        } else {
                            Common.Commons.toast(views.context, message.toString())
                        }
                        loader!!.visibility = View.GONE
                    } else {
                        Common.Commons.toast(views.context, "something went wrong ")
                        loader!!.visibility = View.GONE
                    }
                }

                // Reached when the call could not complete, for example a network error or a
                // response that could not be converted.
                override fun onFailure(call: Call<OmdApplicationResponse?>, t: Throwable) {
                    Common.Commons.toast(views.context, "something went wrong ")
                    loader!!.visibility = View.GONE
                }
            })

        }

        return views
    }
    /**
     * This is an inner class so it can reach the fragment's views, fragmentManager and
     * startActivity.
     */
    inner class RecyclerViewPunchLocation(val array : ArrayList<OmdApplicationData>) : RecyclerView.Adapter<RecyclerViewPunchLocation.RecylerViewHold>() {


        /**
         * Looks up the card's five child views once per inflated item so that binding does not
         * search the layout again.
         */
        inner class RecylerViewHold(view: View) : RecyclerView.ViewHolder(view) {
            var text1: TextView
            var name1: TextView
            var punchLocation: TextView
            var viewEmi: TextView
            var mainCard: CardView

            init {
                text1 = view.findViewById(R.id.text1)
                name1 = view.findViewById(R.id.name1)
                punchLocation = view.findViewById(R.id.punchLocation)
                viewEmi = view.findViewById(R.id.viewEmi)
                mainCard = view.findViewById(R.id.mainCard)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecylerViewHold {
            val itemView: View =
                LayoutInflater.from(views.context).inflate(R.layout.activity_omd, null)
            return RecylerViewHold(itemView)
        }

        override fun getItemCount(): Int {
            return array.size
        }

        override fun onBindViewHolder(holder: RecylerViewHold, position: Int) {
            val data =array[position]
            val omdId = data.omd_id
            val omdUnique = data.omd_unique
            val omdLatitude = data.omd_latitude
            val omdLongitude = data.omd_longitude
            val omdscrutiny = data.omd_scrutiny_status
            val omdAeStatus = data.omd_ae_status
            val omdzonal = data.omd_zonal_status
            val omdcompetent = data.omd_competent_status
            val app_address =data.omd_app_address
            val typology =  data.typology
            // Each of the four statuses starts as red "Not approve" and turns green "Approved"
            // only when its field equals the string "1". Any other value, including "0" or null,
            // stays red. For example, scrutiny "1" with AE "0" gives a green Approved line and a
            // red Not approve line.
            var stats1 = "Not approve"
            var stats2 = "Not approve"
            var stats3 = "Not approve"
            var stats4 = "Not approve"
            var color1 = "red"
            var color2 = "red"
            var color3 = "red"
            var color4 = "red"
            if (omdscrutiny == "1") {
                stats1 = "Approved"
                color1 = "green"
            }
            if (omdAeStatus == "1") {
                stats2 = "Approved"
                color2 = "green"
            }
            if (omdzonal == "1") {
                stats3 = "Approved"
                color3 = "green"
            }
            if (omdcompetent == "1") {
                stats4 = "Approved"
                color4 = "green"
            }
            // Values follow the label order: scrutiny, zonal, AE, competent
            val html = " <b> $typology </b> <br>  <b> $omdUnique </b>  <br>  $omdLatitude <br>   $omdLongitude <br> $app_address  <br>" +
                    " <font color='$color1'>  $stats1 </font> <br>" +
                    " <font color='$color3'>  $stats3 </font> <br>" +
                    " <font color='$color2'> $stats2 </font> <br>" +
                    " <font color='$color4'> $stats4 </font>"
            // Only typologies D, G, H and J are shown
            if (typology == "D" || typology == "G" || typology == "H"||typology=="J") {
                // Visibility is set in both branches because holders are recycled. A card hidden
                // for one row must be made visible again when it is reused for a shown typology.
                holder.mainCard.visibility = View.VISIBLE
            } else {
                holder.mainCard.visibility = View.GONE
            }
            // text1 holds the labels and name1 holds the values. The two columns line up only
            // because both have nine lines separated by <br>.
            holder.text1.text =
                Html.fromHtml("OMD Typology <br> OMD Uniqueid <br> OMD Latitude <br> OMD Longitude <br> OMD Address <br> Scrutiny Status <br> Zonal Status <br> AE Status <br> Competent Status ")
            holder.name1.text =
                Html.fromHtml(html)
            // The punch button appears only when scrutiny is exactly "0". A null or other non-"1"
            // value shows red but gets no button, and the else branch hides it again on recycled
            // holders.
            if (omdscrutiny == "0") {
                holder.punchLocation.visibility = View.VISIBLE
                holder.punchLocation.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // The omdId captured for this row is passed as the "omd_id" extra to
                        // PunchLocation.
                        startActivity(
                            Intent(
                                views.context,
                                PunchLocation::class.java
                            ).putExtra("omd_id", omdId))
                    }
                })
            } else {
                holder.punchLocation.visibility = View.GONE
            }
            // The EMI button is set hidden for every row here.
            holder.viewEmi.visibility = View.GONE
            holder.viewEmi.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The clicked row's omd_id and unique_id are passed as arguments to ViewEmi,
                    // which then replaces this fragment in nav_host_fragment.
                    val bundle = Bundle()
                    bundle.putString("omd_id", omdId)
                    bundle.putString("unique_id", omdUnique)
                    val transaction: FragmentTransaction = fragmentManager.beginTransaction()
                    val emi = ViewEmi()
                    emi.arguments = bundle
                    transaction.replace(R.id.nav_host_fragment, emi).commit()
                }
            })
        }


    }
}
