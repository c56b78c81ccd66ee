/*
 * Hosts a bottom-navigation screen that swaps three tab fragments into one container and forwards
 * toolbar search text to whichever fragment is current. The image data it starts with comes from
 * the launching intent. On creation it also downloads a data file from Firebase Storage, falling
 * back to a direct HTTP link, and writes it to the cache directory. That download does not change
 * the data on screen; only the sync menu item re-reads the cache and rebuilds the current tab. It
 * also initialises ads, asks for ad consent when the status is unknown, and shows a rate prompt on
 * the fourth resume.
 */
package com.kk.footballwalls.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout

import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.MobileAds
import com.google.firebase.storage.FirebaseStorage
import com.kk.footballwalls.R
import com.kk.footballwalls.data.APP_ID
import com.kk.footballwalls.data.FIRE_BASE_BASE_LINK
import com.kk.footballwalls.data.ImageDB
import com.kk.footballwalls.data.isNetworkConnected
import com.kk.footballwalls.data.mLog
import com.kk.footballwalls.data.parseJsonData
import com.kk.footballwalls.fragments.FavoritesFragment
import com.kk.footballwalls.fragments.GalleryFragment
import com.kk.footballwalls.fragments.MoreAppFragment
import com.kk.footballwalls.interfaces.SearchableFragment
import com.kk.footballwalls.services.NotificationsIntentService
import com.kk.footballwalls.ui.AdmobConsentForm

import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter

import org.jetbrains.anko.alert
import org.jetbrains.anko.browse
import org.jetbrains.anko.customView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.horizontalGravity
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.share
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

class MainActivity : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener{
    /**
     * Not persisted, so each new activity instance starts again from 0. The rate dialog appears
     * only when the counter becomes exactly 4. "Later" sets it to -15, so the dialog returns after
     * 19 more resumes (-14 … 4).
     */
    var resume_counter = 0

    /**
     * Set in setUp and replaced on every tab change or sync. The search listener reads this field
     * on each event, so queries always reach the fragment now shown.
     */
    lateinit var currentFragment: SearchableFragment
    /**
     * Starts as the intent's ImageDB and is replaced only when readDataFromCache parses the cache
     * successfully.
     */
    lateinit var data: ImageDB
    /**
     * Remembers the chosen tab so that updateData knows which fragment to rebuild.
     */
    var selected_fragment = SELECTED_FRAGMENT.GALLERY
    enum class SELECTED_FRAGMENT{
        GALLERY, RECENT, FAVORITE
    }

    private val suggestion : ArrayList<String> = arrayListOf(
            "Goku",
            "Goku ultra instinct",
            "Super sayan",
            "Super saian blue",
            "Vegita",
            "Vegita Super sayan",
            "Jiren",
            "Son Gok",
            "Bulma",
            "Yamcha",
            "Kuririn",
            "Chaozu",
            "Piccolo",
            "Son Gohan",
            "Trunks",
            "Android 18",
            "Son Goten",
            "Pan",
            "Freeza",
            "Cell",
            "Majin Boo",
            "Goku Black",
            "Zamasu",
            "Kami",
            "Android 17",
            "Videl",
            "Android 16",
            "Hit",
            "King Vegeta",
            "Zeno"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setUp()
        // load data from server
        loadServerData()
    }

    override fun onResume() {
        super.onResume()
        // Once rated, the counter stops moving, because the increment happens only inside this
        // check.
        if(!isAlreadyRated()){
            // ask to rate this app
            if(++resume_counter == 4){
                showRateUsDialog()
            }
        }
    }

    fun showRateUsDialog() {
        // Builds a vertical layout holding the message and five star icons. Only the positive
        // button records the rating; "Later" merely pushes the counter back.
        alert{
            this.title = getString(R.string.rate_us_alert_title)
            this.customView{
                linearLayout {
                    gravity = Gravity.CENTER
                    orientation = LinearLayout.VERTICAL
                    linearLayout {
                        setPadding(20, 20, 20, 20)
                        textView(getString(R.string.rate_us_message)) {
                            this.textColor = Color.parseColor("#000000")
                            this.textSize = 16f
                        }
                    }
                    linearLayout {
                        horizontalGravity = Gravity.CENTER
                        (1..5).forEach{
                            imageView{
                                this.setImageResource(R.drawable.ic_star_black_36dp)
                            }
                        }
                    }
                }
            }
            positiveButton(getString(R.string.rate_now)){
                browse(getString(R.string.rate_us_link))
                setAlreadyRated()
            }
            negativeButton(getString(R.string.later)){
                resume_counter = -15
            }
        }.show()
    }

    fun isAlreadyRated(): Boolean {
        // A missing key yields null, which is not "YES", so an unset flag reads as not rated.
        return (getSharedPreferences(APP_ID, Context.MODE_PRIVATE)
                .getString("ALREADY_RATED", null) == "YES")
    }

    fun setAlreadyRated()
    {
        // clear() wipes every other entry in the APP_ID preferences file before the flag is
        // written. commit() writes synchronously, so the flag is stored before the browser opens
        // over this screen.
        getSharedPreferences(APP_ID, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .putString("ALREADY_RATED", "YES")
                .commit()
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_activity_actions, menu)
        // set up search view
        menu?: return super.onCreateOptionsMenu(menu)
        var item: MenuItem = menu.findItem(R.id.action_search)
        var view: SearchView = item.actionView as SearchView
        view.apply {
            this.isFocusable = false
            this.queryHint = "Search..."
            this.isIconified = true
            if (Build.VERSION.SDK_INT >= 21)
                this.background = resources.getDrawable(R.drawable.search_view_bg, theme)
            else
                this.background = resources.getDrawable(R.drawable.search_view_bg)
            this.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
                // A null query or null text reports the event as unhandled instead of reaching the
                // fragment.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    query?.let {
                        return currentFragment.onQueryTextSubmit(query)
                    }
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    newText?.let {
                        return currentFragment.onQueryTextChange(newText)
                    }
                    return false
                }
            })
        }
        return super.onCreateOptionsMenu(menu)

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId){
            R.id.options_sync -> {
                // update data
                updateData()
            }
            R.id.options_rate_us -> {
                // rate us
                browse(getString(R.string.rate_us_link))
            }
            R.id.options_apps -> {
                // show all apps currently uploaded
                browse(getString(R.string.google_play_apps_page))
            }
            R.id.options_share -> {
                // share app
                share(getString(R.string.share_link))
            }
            // Up navigation closes this activity rather than moving between tabs.
            android.R.id.home -> {
                finish()
                return false

            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Does nothing if the cache file is missing or fails to parse, and the current data stays in
     * place. On success only the gallery and recent tabs are recreated to pick up the new data.
     * The favourites tab is left as it is.
     */
    fun updateData() {
        // reload data
        val result = readDataFromCache()
        if(!result)
            return


        // Only logs null entries; it neither filters nor stops on them.
        data.images.forEach {
            if(it == null)
                mLog("images[$it] is null ")
        }
        when(selected_fragment){
            SELECTED_FRAGMENT.GALLERY -> {
                currentFragment =  GalleryFragment()
                startFragment(currentFragment)
            }
            SELECTED_FRAGMENT.RECENT -> {
                currentFragment = MoreAppFragment()
                // Unlike a tab tap, which passes the default empty tag, this path tags the
                // fragment.
                startFragment(currentFragment, "RECENT_ONLY_TAG")
            }
            else -> {}
        }
    }

    fun readDataFromCache(): Boolean {
        // The path is the cache directory string joined directly to the file name, with no
        // separator added. writeDataToCache builds it the same way, so both must stay in step.
        val file = File(cacheDir.absolutePath + getString(R.string.data_file_name))
        // Until a download has written the cache there is nothing to read.
        if(!file.isFile)
            return false
        val data_string = InputStreamReader(file.inputStream()).use {
            reader -> reader.readText()
        }

        // If parsing yields null, the method returns false and data keeps its earlier value.
        val temp = data_string.parseJsonData()
        temp?.let {
            data = it
            return true
        }

        return false
    }

    fun loadServerData() {
        // The callback is empty, so a finished download only refreshes the cache file. The new
        // content shows up after the next updateData.
        loadFirebaseConfigFile { }

    }

    fun setUp() {
        MobileAds.initialize(this, getString(R.string.ads_app_id))
        // The launcher must put an ImageDB under "data". This runs before any fragment is started
        // so the fragments find data already set.
        this.data = intent.extras["data"] as ImageDB
        val bnView = findViewById<BottomNavigationView>(R.id.navigation)
        // The item is selected before the listener is attached, so onNavigationItemSelected does
        // not fire here. The gallery is started explicitly below instead.
        bnView.selectedItemId = R.id.navigation_home
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        bnView.setOnNavigationItemSelectedListener(this)

        currentFragment =  GalleryFragment()
        startFragment(currentFragment)
        setupRequestConsentForm()
        startService(Intent(this, NotificationsIntentService::class.java))

    }

    fun setupRequestConsentForm() {
        val consentInformation = ConsentInformation.getInstance(this)
        val publisherIds = arrayOf("pub-0000000000000000")
        consentInformation.requestConsentInfoUpdate(publisherIds, object: ConsentInfoUpdateListener{
            // Any known status is stored and a visible gallery is refreshed. An UNKNOWN status
            // leads to the custom consent form instead.
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus?) {
                // user's consent status successfully updated
                if(consentStatus != ConsentStatus.UNKNOWN) {
                    consentInformation.consentStatus = consentStatus
                    (currentFragment as? GalleryFragment)?.refresh()
                }
                else {
                    showConsentForm()
                }
            }

            // On failure nothing else happens, so the consent status stays as the library last
            // stored it.
            override fun onFailedToUpdateConsentInfo(errorDescription: String?) {
                // user's consent status failed to update
                mLog("Failed to update $errorDescription")
            }

        })

    }

    fun showConsentForm() {

        val consentInformation = ConsentInformation.getInstance(this)

        val admobConsentForm = AdmobConsentForm(this)
        admobConsentForm.show { userResponseStatus ->
            when(userResponseStatus){
                // Agreeing maps to personalised ads and disagreeing to non-personalised ads. The
                // gallery, when it is the current tab, is refreshed after either answer.
                AdmobConsentForm.UserResponseStatus.AGREE -> consentInformation.consentStatus = ConsentStatus.PERSONALIZED
                AdmobConsentForm.UserResponseStatus.DESAGREE -> consentInformation.consentStatus = ConsentStatus.NON_PERSONALIZED
            }
            (currentFragment as? GalleryFragment)?.refresh()
        }
    }

    /**
     * Each tap, including a reselection of the current tab, creates a fresh fragment instance.
     * Returning true keeps the tapped item shown as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.navigation_home -> {
                selected_fragment = SELECTED_FRAGMENT.GALLERY
                currentFragment = GalleryFragment()
                startFragment(currentFragment)
            }
            R.id.navigation_recent -> {
                selected_fragment = SELECTED_FRAGMENT.RECENT
                currentFragment  = MoreAppFragment()
                startFragment(currentFragment)
            }
            R.id.navigation_favorites -> {
                selected_fragment = SELECTED_FRAGMENT.FAVORITE
                currentFragment = FavoritesFragment()
                startFragment(currentFragment)
            }
        }
        return true
    }

    /**
     * commit() is asynchronous, so the new fragment is attached after this method returns, not
     * during it.
     */
    fun startFragment(fragment: Fragment, tag: String = "") {
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragments_container, fragment, tag)
                .commit()
    }

    /**
     * With no network, the method shows a retry dialog and returns without trying to download. The
     * callback runs only after a successful download, and only after the cache file has been
     * written. Its argument is the file's text.
     */
    fun loadFirebaseConfigFile( callback: (String)->Unit ) {
        // check for internet access
        if(!isNetworkConnected()){
            // no internet access
            val message = getString(R.string.no_internet_access_title)
            showRetryMessage(message, callback)
            return
        }

        try {
            val storageReference = FirebaseStorage.getInstance().reference.child(getString(R.string.data_file_name))

            // Long.MAX_VALUE places no practical cap on the size of the file read into memory.
            storageReference.getBytes(Long.MAX_VALUE)
                    .addOnCompleteListener {  }.addOnSuccessListener {
                        // The bytes are decoded with the platform default charset. The cache write
                        // and the callback run on a background thread, so the callback must not
                        // touch views directly.
                        doAsync {
                            val string = String(it)
                            writeDataToCache(string)
                            callback(string)
                        }
                    }.addOnFailureListener {
                        // if loading fails then try the direct download link
                        String.format(FIRE_BASE_BASE_LINK, getString(R.string.data_file_name)).httpGet()
                                .responseString {_, _, result ->
                                    when(result){
                                        is Result.Success -> {
                                            val string = result.get()
                                            writeDataToCache(string)
                                            callback(string)
                                        }
                                        is Result.Failure -> {
                                        }
                                    }
                                }
                    }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    fun showRetryMessage(message: String, okBtnCallback: (String) -> Unit) {
        alert(message, getString(R.string.alert_title)){
            positiveButton(R.string.try_again){
                // Retrying passes the same callback on, so repeated retries keep the original
                // completion action.
                loadFirebaseConfigFile(okBtnCallback)
            }
            // Cancel leaves the cache untouched; the app keeps using the data it already has.
            negativeButton(R.string.cancel_btn){

            }
        }.show()
    }

    fun writeDataToCache(data: String) {
        try {
            // Builds the same path that readDataFromCache reads, and replaces any earlier file
            // completely.
            val file = File(cacheDir.absolutePath + getString(R.string.data_file_name))
            OutputStreamWriter(file.outputStream()).use {
                writer ->
                writer.write(data)
            }

        }catch (e: Exception){
            // A failed write is only printed, so an older cache file, if any, stays in place for
            // the next sync.
            e.printStackTrace()
        }
    }
}
