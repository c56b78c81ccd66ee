/*
 * Lists other apps described in a remote JSON document and opens an app's link in a browser when
 * its row is tapped. After the activity is created, setUp titles the screen, attaches a
 * MoreAppAdapter built on a default Config and starts loadData, which downloads the document while
 * a spinner turns. On success, parseDisplayData parses the document with Gson and keeps it only
 * when this app's package is listed as active. It then drops this app's own entry and hands the
 * result to the adapter. The search callbacks only log the text.
 */
package com.kk.footballwalls.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.kk.footballwalls.R
import com.kk.footballwalls.data.mLog
import com.kk.footballwalls.interfaces.SearchableFragment
import com.victor.loading.rotate.RotateLoading
import org.jetbrains.anko.support.v4.browse

class MoreAppFragment : SearchableFragment(), AdapterView.OnItemClickListener {


    override fun onQueryTextSubmit(query: String): Boolean {
        "Onsubmit $query".mLog()
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        "Onquery text change $newText ".mLog()
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view  = inflater.inflate(R.layout.more_app_fragment,container,false)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUp()
    }


    lateinit var adapter: MoreAppAdapter
    fun setUp(){
       this.activity?.title = getString(R.string.more_apps)
        val  listView  = view!!.findViewById<ListView>(R.id.list_app)


        // The adapter reads from this Config until parseDisplayData replaces it.
        adapter =  MoreAppAdapter(Config())
        listView.adapter = adapter
        listView.onItemClickListener = this

        loadData()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // position indexes the filtered app_list, the same list getView draws rows from.
            browse(adapter.data.app_list.get(position).link)
    }

    fun loadData(){
        try {
            // A missing spinner makes this cast throw, which is caught below; the try covers only
            // starting the request, not the callback.
            val loader = this.view?.findViewById<RotateLoading>(R.id.rotateloading) as RotateLoading
            loader.start()
            "https://storage.example/v0/b/wallpapers/o/applications_details.json?alt=media&token=YOUR_STORAGE_TOKEN".httpGet().responseString { request, response, result ->
                loader.stop()
                if(result is Result.Success){
                    parseDisplayData(result.get())
                }

            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    fun parseDisplayData(data:String){
        try {
            val data = Gson().fromJson(data,Config::class.java)
            val packageName = context?.packageName
            // The list is only shown when this app is marked active, and never lists itself
            if(!data.app_active.contains(packageName!!)){
                return
            }
            "packageName $packageName".mLog()

            val list = ArrayList<AppDefinition>()
            // Example: entries with ids a, b and this package leave a list of a and b.
            data.app_list.filter {
                it.id != packageName
            }.forEach { list.add(it) }
            data.app_list = list
            adapter.data = data
            adapter.notifyDataSetInvalidated()
        }catch (e : Exception){
            e.printStackTrace()
        }

    }

    /**
     * Built with no items; getCount and getView read the Config's app_list instead of the
     * ArrayAdapter's own storage.
     */
    inner class MoreAppAdapter(var data: Config) : ArrayAdapter<AppDefinition>(this@MoreAppFragment.context,0){

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            var view = convertView
            // Recycled rows are reused and only rebound.
            if(view == null){
                view = LayoutInflater.from(context).inflate(R.layout.app_definition_item,parent,false)
            }
            val appLogoImage = view!!.findViewById<ImageView>(R.id.app_logo)
            val appNameText = view.findViewById<TextView>(R.id.app_name)

            appNameText.text = data.app_list[position].name
            // Glide fetches the logo asynchronously into the row's image view.
            Glide.with(context).load(data.app_list[position].logo_url).into(appLogoImage)

            return  view
        }

        override fun getCount(): Int {
            return data.app_list.size
        }


    }



}
