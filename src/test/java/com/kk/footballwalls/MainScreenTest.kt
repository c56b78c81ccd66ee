/*
 * Drives MainActivity through its network, menu, rating and consent paths. The catalogue source is
 * redirected per test, through a system property that points storage at a temporary directory, by
 * reassigning FIRE_BASE_BASE_LINK to a LocalServer, or with a Fuel interceptor that rewrites
 * request hosts; each redirection is undone in a finally block so later tests see the defaults.
 * Rating tests count resumes on the controller startApp returns, and consent tests start with an
 * UNKNOWN status so the form appears.
 */
package com.kk.footballwalls

import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.google.firebase.storage.FirebaseStorage
import com.kk.footballwalls.activities.MainActivity
import com.kk.footballwalls.data.APP_ID
import com.kk.footballwalls.data.FIRE_BASE_BASE_LINK
import com.kk.footballwalls.fragments.FavoritesFragment
import com.kk.footballwalls.fragments.MoreAppFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.net.URL
import java.nio.file.Files

class MainScreenTest : AppTestBase() {

    /**
     * Presses one of the dialog's buttons and lets 100 ms of posted work run.
     */
    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        idle(100)
    }

    /**
     * Clicks a menu item and returns, consuming it, the intent of the activity it started.
     */
    private fun MainActivity.menu(id: Int): Intent {
        shadowOf(this).clickMenuItem(id)
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun mainScreenDownloadsTheCatalogueFromTheBucketAndSyncRebuildsTheGallery() {
        // The temporary directory holds a catalogue file under the same name the cache uses.
        val bucket = Files.createTempDirectory("bucket").toFile()
        val served = catalogue(images(9))
        File(bucket, app.getString(R.string.data_file_name)).writeText(served)
        // Points storage at the temporary directory for this test only; the property is cleared in
        // finally.
        System.setProperty(FirebaseStorage.BUCKET_PROPERTY, bucket.path)
        try {
            val main = startApp().get()
            // The text must match what was served, so a missing or partly written file does not
            // count.
            waitFor("catalogue cached") { cacheFile().isFile && cacheFile().readText() == served }
            // The download only fills the cache: the gallery keeps the bundled six until sync.
            assertEquals(6, main.gallery.adapter!!.itemCount)
            shadowOf(main).clickMenuItem(R.id.options_sync)
            idle(200)
            // Sync rereads the cache, so the nine served images now show.
            assertEquals(9, main.gallery.adapter!!.itemCount)

            main.selectTab(R.id.navigation_recent)
            shadowOf(main).clickMenuItem(R.id.options_sync)
            idle(200)
            // On the recent tab, sync leaves MoreAppFragment in place instead of bringing back the
            // gallery.
            assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragments_container) is MoreAppFragment)
        } finally {
            System.clearProperty(FirebaseStorage.BUCKET_PROPERTY)
        }
    }

    @Test
    fun syncBeforeAnyDownloadKeepsTheGallery() {
        val main = startApp().get()
        // The cache is deleted after start, so sync finds no file and must leave the six images
        // shown.
        cacheFile().delete()
        shadowOf(main).clickMenuItem(R.id.options_sync)
        idle(200)
        assertEquals(6, main.gallery.adapter!!.itemCount)
    }

    @Test
    fun withNoNetworkARetryDialogThenWithNoBucketTheCatalogueComesOverHttp() {
        val served = catalogue(images(7))
        val server = LocalServer(mapOf("/catalogue" to served.toByteArray()))
        val link = FIRE_BASE_BASE_LINK
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // No active network when the app starts.
        connectivity.setActiveNetworkInfo(null)
        server.use {
            try {
                // The link is a mutable global; its old value, kept in link, is restored in
                // finally.
                FIRE_BASE_BASE_LINK = server.url + "/catalogue"
                startApp()
                val retry = latestDialog()!!
                assertEquals(app.getString(R.string.no_internet_access_title), shadowOf(retry).message)
                // Retrying while still offline must show a new dialog rather than reuse the old
                // one.
                retry.click(AlertDialog.BUTTON_POSITIVE)
                assertTrue(latestDialog() !== retry && latestDialog()!!.isShowing)

                // The network is now reported as connected over wifi, so the next retry downloads.
                connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
                latestDialog()!!.click(AlertDialog.BUTTON_POSITIVE)
                waitFor("catalogue cached") { cacheFile().isFile && cacheFile().readText() == served }
            } finally {
                FIRE_BASE_BASE_LINK = link
            }
        }
    }

    @Test
    fun moreAppsListsTheOtherAppsOnlyWhenThisAppIsActive() {
        // The %s fills the app_active array and decides whether this app counts as active.
        val apps = """{"app_list": [
            {"id": "com.kk.footballwalls", "name": "Football Walls", "logo_url": "", "description": "", "link": "https://x.test/self"},
            {"id": "com.kk.other", "name": "Other app", "logo_url": "file:///android_asset/walls/trophy.png", "description": "", "link": "https://x.test/other"}],
            "app_active": [%s]}"""
        val files = HashMap<String, ByteArray>()
        val server = LocalServer(files)
        // The list's address is fixed in MoreAppFragment: Fuel's requests are sent to this machine.
        val toLocal: ((Request) -> Request) -> ((Request) -> Request) = { next -> { it.url = URL(server.url + it.url.path); next(it) } }
        FuelManager.instance.addRequestInterceptor(toLocal)
        server.use {
            try {
                // This app's id is listed as active.
                files["/v0/b/wallpapers/o/applications_details.json"] = apps.format("\"com.kk.footballwalls\"").toByteArray()
                val main = startApp().get()
                main.selectTab(R.id.navigation_recent)
                val list = main.findViewById<ListView>(R.id.list_app)
                // This app's own entry is left out, so only one row remains.
                waitFor("apps listed") { list.adapter.count == 1 }
                val row = list.adapter.getView(0, null, list)
                assertEquals("Other app", row.findViewById<TextView>(R.id.app_name).text.toString())
                list.performItemClick(row, 0, 0)
                // Tapping a row opens its link.
                assertEquals("https://x.test/other", shadowOf(main).nextStartedActivity.dataString)

                // With app_active empty, the list must come back empty.
                files["/v0/b/wallpapers/o/applications_details.json"] = apps.format("").toByteArray()
                main.selectTab(R.id.navigation_home)
                main.selectTab(R.id.navigation_recent)
                // Leaving the tab and coming back fetches the list again, shown by a second
                // request for the same file.
                waitFor("asked again") { server.requests.count { it.endsWith("applications_details.json") } == 2 }
                // More time after the second request, so the empty answer is applied before the
                // check.
                idle(500)
                assertEquals(0, main.findViewById<ListView>(R.id.list_app).adapter.count)
            } finally {
                // FuelManager.instance is shared by every test, so the interceptor must not
                // outlive this one.
                FuelManager.instance.removeRequestInterceptor(toLocal)
            }
        }
    }

    @Test
    fun menuLinksOpenTheStorePagesAndShareTheApp() {
        val main = startApp().get()
        assertEquals(app.getString(R.string.rate_us_link), main.menu(R.id.options_rate_us).dataString)
        assertEquals(app.getString(R.string.google_play_apps_page), main.menu(R.id.options_apps).dataString)
        // Share goes through a chooser whose EXTRA_INTENT holds the SEND intent.
        val send = main.menu(R.id.options_share).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(app.getString(R.string.share_link), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun ratePromptComesOnTheFourthResumeAndRateNowOpensTheStoreOnce() {
        val controller = startApp()
        // setup gave the first resume and these cycles the second and third, so the next cycle is
        // the fourth resume.
        repeat(2) { controller.pause().resume() }
        val before = ShadowDialog.getShownDialogs().size
        controller.pause().resume()
        val prompt = latestDialog()!!
        // Exactly one new dialog appeared on that resume.
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size)
        assertEquals(app.getString(R.string.rate_us_alert_title), shadowOf(prompt).title)

        prompt.click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.rate_us_link), shadowOf(controller.get()).nextStartedActivity.dataString)
        // Rating now records ALREADY_RATED as "YES" in the APP_ID preferences.
        assertEquals("YES", app.getSharedPreferences(APP_ID, 0).getString("ALREADY_RATED", null))
        // 25 more resumes after rating must bring no new prompt.
        repeat(25) { controller.pause().resume() }
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun laterPutsTheNextRatePrompt19ResumesAway() {
        val controller = startApp()
        // Three cycles after setup's resume reach the fourth resume and its prompt.
        repeat(3) { controller.pause().resume() }
        latestDialog()!!.click(AlertDialog.BUTTON_NEGATIVE)
        val shown = ShadowDialog.getShownDialogs().size
        // 18 resumes after Later show nothing, and the 19th below shows the prompt again.
        repeat(18) { controller.pause().resume() }
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        controller.pause().resume()
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun consentFormAnswersChoosePersonalisedOrNonPersonalisedAds() {
        cacheFile().writeText(catalogue(images(25)))
        // Each Triple holds the button to press, the status it must store and the npa extra the ad
        // requests must carry: "1" for non-personalised, none for personalised.
        for ((answer, status, npa) in listOf(Triple(R.id.dpc_desagree_btn, ConsentStatus.NON_PERSONALIZED, "1"),
                Triple(R.id.dpc_agree_btn, ConsentStatus.PERSONALIZED, null))) {
            // With the status UNKNOWN, the consent form opens on start.
            val main = startApp(ConsentStatus.UNKNOWN).get()
            val gallery = main.gallery.adapter
            latestDialog()!!.findViewById<Button>(answer).performClick()
            idle(200)
            assertEquals(status, ConsentInformation.getInstance(app).consentStatus)
            // Answering replaces the gallery adapter, so the ad rows are built again with the new
            // request.
            assertTrue(main.gallery.adapter !== gallery)

            // 25 images put the ad row at 21.
            main.gallery.scrollToPosition(21)
            idle(200)
            val adRow = main.gallery.findViewHolderForAdapterPosition(21)!!.itemView.findViewById<AdView>(R.id.larg_adView)
            // With no extras bundle the safe calls give null, which is what the personalised case
            // expects.
            assertEquals(npa, adRow.request!!.getNetworkExtrasBundle(AdMobAdapter::class.java)?.getString("npa"))
            main.selectTab(R.id.navigation_favorites)
            // The favourites tab shows the banner, built with the same npa choice.
            val banner = main.findViewById<AdView>(R.id.main_screan_adview)
            assertEquals(AdView.VISIBLE, banner.visibility)
            assertEquals(npa, banner.request!!.getNetworkExtrasBundle(AdMobAdapter::class.java)?.getString("npa"))
        }
    }

    @Test
    fun anotherTabTakenBeforeTheConsentAnswerStaysOnScreen() {
        // Runs once with consent already stored and once with the form still to be answered.
        for (consent in listOf(ConsentStatus.PERSONALIZED, ConsentStatus.UNKNOWN)) {
            ConsentInformation.getInstance(app).consentStatus = consent
            // Built without startApp's idle, so the tab changes before the form is answered.
            val main = Robolectric.buildActivity(MainActivity::class.java, startSplash().second).setup().get()
            main.selectTab(R.id.navigation_favorites)
            idle(400)
            if (consent == ConsentStatus.UNKNOWN) latestDialog()!!.findViewById<Button>(R.id.dpc_agree_btn).performClick()
            idle(200)
            // Answering the form must not bring the gallery back over the tab the user chose.
            assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragments_container) is FavoritesFragment)
        }
    }
}
