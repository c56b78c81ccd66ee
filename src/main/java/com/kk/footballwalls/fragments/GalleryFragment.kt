/*
 * Shows the image list held by the hosting MainActivity in a three-column grid, and narrows it by
 * the text passed to onQueryTextChange. setUp runs once the activity exists. It builds the adapter
 * over data.images and precomputes the positions that must span a full row, and
 * GallerySpanSizeLookup reads those positions back for each item. Each query change restarts a 300
 * ms timer. When it fires, doSearch runs on the UI thread and installs a new adapter over the
 * matching images.
 */
package com.kk.footballwalls.fragments

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.kk.footballwalls.R
import com.kk.footballwalls.activities.MainActivity
import com.kk.footballwalls.adapters.GalleryAdapter
import com.kk.footballwalls.data.Image
import com.kk.footballwalls.data.ImageDB
import com.kk.footballwalls.data.mLog
import com.kk.footballwalls.interfaces.SearchableFragment
import kotlinx.android.synthetic.main.gallery_fragment.*
import java.util.Timer
import java.util.TimerTask

class GalleryFragment : SearchableFragment() {
    companion object {
        /**
         * Count of regular items placed before each full-row position; setUp overwrites it with 21
         * before using it.
         */
        var NUMBER_OF_ITEM_BEFORE_ADS = 30

    }

    lateinit var data: ImageDB
    lateinit var adapter: GalleryAdapter
    /**
     * Adapter positions that span all three columns; setUp fills it and the span lookup reads it.
     */
    val adsPositions = ArrayList<Int>()
    /**
     * Replaced on each query change, because a cancelled Timer cannot schedule new tasks.
     */
    var timer = Timer()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.gallery_fragment, container, false)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUp()
    }

    override fun onResume() {
        super.onResume()
        // Redraws through the adapter built in setUp; adapters installed later by doSearch or
        // refresh are not held in this field.
        adapter.notifyDataSetChanged()

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels any pending debounced search so it cannot fire after the views are gone.
        timer.cancel()
    }

    private fun setUp() {
        val gridLayoutManager = GridLayoutManager(context, 3)
        gridLayoutManager.spanSizeLookup = GallerySpanSizeLookup()

        val  mainActivity = activity as MainActivity

        data = mainActivity.data
        val list: ArrayList<Image> = data.images
        NUMBER_OF_ITEM_BEFORE_ADS = 21
        adapter = GalleryAdapter(context!!, list)
        var countItems = 0
        var lastPosition = list.size -1
        gallery_recycler.layoutManager = gridLayoutManager
        gallery_recycler.adapter = adapter
        // After every NUMBER_OF_ITEM_BEFORE_ADS regular items, the next position spans the whole row
        if(list.size -1 >=0)
        // With the limit at 21, countItems climbs from 0 to 21 over positions 0 to 20, so position
        // 21 is recorded and the count resets; the next hit is 43, then 65, giving every 22nd
        // position.
        for (i in 0..list.size -1){
            if(countItems == NUMBER_OF_ITEM_BEFORE_ADS){
                adsPositions.add(i)
                countItems = 0
            }else{
                countItems++
            }
            if(i == lastPosition  ){
              break
            }
        }

    }


    fun refresh(){
        // Drops any search filter by showing the full list again in a fresh adapter.
        gallery_recycler.adapter = GalleryAdapter(context!!, data.images)
    }

    override fun onQueryTextSubmit(query: String): Boolean {

        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {

        // Cancelling the previous timer means only the last change within 300 ms triggers a
        // search.
        timer.cancel()
        timer.purge()
        timer = Timer()
        val delay = 300L

        timer.schedule(object:TimerTask(){

            override fun run() {
                // TimerTask runs on the timer thread, and views may only be touched on the UI
                // thread. The user may have left the screen by then.
                activity?.runOnUiThread {
                    if (view != null) doSearch(newText)
                }

            }

        },delay)

        return false
    }




   private fun doSearch(query:String){
       "DoSearch ...".mLog()
       // An empty query restores the unfiltered list.
       if(query.isEmpty()){
           gallery_recycler.adapter = GalleryAdapter(context!!, data.images)
       }else {
           var images: List<Image> = data.images.filter {
               // Case-insensitive substring match on each image's description.
               it.description.contains(query, true)
           }
           if (images.isEmpty()) {
               // The empty result is still installed below, so the grid is cleared along with
               // showing the message.
               Toast.makeText(activity, "No Item found !", Toast.LENGTH_SHORT).show()
           }
           var adapter = GalleryAdapter(context!!, ArrayList(images))
           gallery_recycler.adapter = adapter

       }
    }

    inner class GallerySpanSizeLookup() : GridLayoutManager.SpanSizeLookup(){

        override fun getSpanSize(position: Int): Int {
            // 3 equals the grid's span count, so recorded positions fill a whole row.
            if(adsPositions.contains(position)){
                return 3
            }else{
                return 1
            }
        }

    }
}
