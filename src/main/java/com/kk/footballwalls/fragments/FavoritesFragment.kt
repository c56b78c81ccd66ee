/*
 * Shows the saved favorite images in a three-column grid with a banner ad, and filters them by
 * description as the search text changes. Each onResume runs setUp, which loads the ad, rebuilds
 * the shared data list from a string set in SharedPreferences through favToImage, and installs a
 * fresh GalleryAdapter. Searching swaps in an adapter over the matching subset, or over the full
 * list when the text is empty. setUp must run only after onCreateView has built the view, since
 * every step reaches it through view!!.
 */
package com.kk.footballwalls.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.kk.footballwalls.R
import com.kk.footballwalls.adapters.GalleryAdapter
import com.kk.footballwalls.data.APP_ID
import com.kk.footballwalls.data.FAVORITE_PREFS_NAME
import com.kk.footballwalls.data.Image
import com.kk.footballwalls.data.favToImage
import com.kk.footballwalls.data.nonPersonalizedAdsOnly
import com.kk.footballwalls.interfaces.SearchableFragment
import org.jetbrains.anko.alert

class FavoritesFragment : SearchableFragment() {

    lateinit var adapter : GalleryAdapter
    private val data = arrayListOf<Image>()
    private lateinit var prefs: SharedPreferences
    override fun onQueryTextSubmit(query: String): Boolean = false

    override fun onQueryTextChange(newText: String): Boolean {
        doSearch(newText)
        return false
    }

    /**
     * Matching is a case-insensitive substring test, so "mess" matches a description containing
     * "Messi".
     */
    private fun doSearch(q: String) {
        if (q=="")
            view!!.findViewById<RecyclerView>(R.id.gallery_recycler).adapter = GalleryAdapter(context!!,data)
        else {
            val queryData = arrayListOf<Image>()
            data.forEach {
                if (it.description.contains(q,true))
                    queryData.add(it)
            }
            // The grid is still replaced, so no match leaves it empty under the toast.
            if (queryData.size == 0)
                Toast.makeText(requireActivity(), "No Item found !", Toast.LENGTH_SHORT).show()
            view!!.findViewById<RecyclerView>(R.id.gallery_recycler).adapter = GalleryAdapter(context!!,queryData.toCollection(arrayListOf()))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.gallery_fragment,container,false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        setUp()
    }

    fun setUp() {
        loadAd()
        loadFavoriteData()
        val gridLayoutManager = GridLayoutManager(this.context, 3)
        // This is a static on GalleryFragment, so the large value stays in effect there after this
        // fragment sets it.
        GalleryFragment.NUMBER_OF_ITEM_BEFORE_ADS = 99999999
        adapter = GalleryAdapter(context!!, data)
        view!!.findViewById<RecyclerView>(R.id.gallery_recycler).layoutManager = gridLayoutManager
        view!!.findViewById<RecyclerView>(R.id.gallery_recycler).adapter = this.adapter
    }

    fun loadFavoriteData() {
        prefs = context!!.getSharedPreferences(APP_ID, Context.MODE_PRIVATE)
        // A missing key returns the empty default set.
        val favData = prefs.getStringSet(FAVORITE_PREFS_NAME, mutableSetOf())!!
        // Clearing first stops repeated onResume calls from adding the same favorites twice.
        data.clear()
        favData.forEach {
            data.add(favToImage(it))
        }
        // This check runs on every resume, so the alert reappears each time the favorites are
        // empty.
        if(data.size==0) {
            val message = getString(R.string.no_favorite_found)
            requireActivity().alert(message) {
                positiveButton(android.R.string.ok) {  }
            }.show()
        }
    }

    fun loadAd() {
        val adRequestBuilder: AdRequest.Builder
        view!!.findViewById<AdView>(R.id.main_screan_adview).visibility = AdView.VISIBLE
        adRequestBuilder = AdRequest.Builder()
        // Request non-personalized ads when that is all that may be shown.
        if (nonPersonalizedAdsOnly(context!!)) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        view!!.findViewById<AdView>(R.id.main_screan_adview).loadAd(adRequestBuilder.build())
    }
}
