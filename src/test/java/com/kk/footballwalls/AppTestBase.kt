/*
 * Shared groundwork for the app's Robolectric tests, which run the real activities with native
 * graphics. Time moves only through idle, which sleeps in 20 ms steps and runs the main looper for
 * the same span, so that work posted from background threads lands. waitFor polls a condition on
 * top of idle and fails the test with its label on timeout. startSplash resolves the launcher from
 * the manifest and captures the intent it hands over, and startApp builds MainActivity from that
 * same intent. Catalogue data comes from images and catalogue and is written to the path cacheFile
 * gives, while LocalServer answers HTTP requests on a loopback port.
 */
package com.kk.footballwalls

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import com.bumptech.glide.Glide
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.gson.Gson
import com.kk.footballwalls.activities.MainActivity
import com.kk.footballwalls.data.Image
import com.kk.footballwalls.data.ImageDB
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Runs the app under Robolectric as Android would, from its launcher activity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTestBase {
    /**
     * The Robolectric application of the running test; every helper below reads resources,
     * preferences and the cache directory through it.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test so that Glide's process-wide loads and caches from one test do not
     * reach the next.
     */
    @After
    fun releaseGlide() = Glide.tearDown()

    /** Lets real time pass while the main looper runs what background threads post to it. */
    fun idle(millis: Long) {
        // Integer division drops the remainder: idle(50) runs two steps, about 40 ms, and idle(10)
        // runs none.
        for (step in 0 until millis / 20) {
            Thread.sleep(20)
            // The real sleep gives background threads time to post; idleFor then moves the main
            // looper's clock on by 20 ms and runs the tasks that are due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * Checks once before any idling, so a condition that already holds costs nothing; otherwise it
     * polls until the condition holds or about millis of real time pass.
     */
    fun waitFor(what: String, millis: Long = 5000, done: () -> Boolean) {
        val end = System.nanoTime() + millis * 1_000_000
        var ok = done()
        while (!ok && System.nanoTime() < end) {
            // Each round lets at least 40 ms pass, so the deadline can be overshot by up to one
            // round plus one check.
            idle(40)
            ok = done()
        }
        // On timeout the test fails with what as the message.
        assertTrue(what, ok)
    }

    /**
     * Cycles through six asset names, so index 7 gives golden_ball, described "Wallpaper 7", with
     * its HD URL ending golden_ball_hd.png; base can be a server URL instead of the assets folder.
     */
    fun images(count: Int, base: String = "file:///android_asset/walls/") = (0 until count).map {
        val name = listOf("stadium", "golden_ball", "red_striker", "blue_keeper", "night_pitch", "trophy")[it % 6]
        Image("$base$name.png", "Wallpaper $it", "$base${name}_hd.png")
    }

    /**
     * The Gson text of an ImageDB holding these images, in the form tests write to the cache or
     * serve.
     */
    fun catalogue(images: List<Image>): String = Gson().toJson(ImageDB(images = ArrayList(images)))

    /**
     * Plain concatenation of the cache directory and the data_file_name string with no separator
     * added, so that string decides where the file lands.
     */
    fun cacheFile() = File(app.cacheDir.absolutePath + app.getString(R.string.data_file_name))

    /** The launcher activity from the manifest, and the intent it starts once it hands over. */
    fun startSplash(): Pair<Activity, Intent> {
        // The !! fails the test if the manifest declares no launcher.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        // setup drives the activity through create, start, resume and into view, as a real launch
        // would.
        val splash = Robolectric.buildActivity(launcher, launch).setup().get()
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is kept in next; the splash
        // gets up to 8 s to hand over.
        waitFor("the splash hands over", 8000) { next = shadowOf(splash).nextStartedActivity; next != null }
        return splash to next!!
    }

    /**
     * The consent status is stored before MainActivity exists, PERSONALIZED by default; passing
     * null leaves whatever status is already stored.
     */
    fun startApp(consent: ConsentStatus? = ConsentStatus.PERSONALIZED): ActivityController<MainActivity> {
        if (consent != null) ConsentInformation.getInstance(app).consentStatus = consent
        // MainActivity gets the splash's own intent, along with its data extra, and 600 ms to
        // settle; the controller is returned so tests can pause and resume it.
        val main = Robolectric.buildActivity(MainActivity::class.java, startSplash().second).setup()
        idle(600)
        return main
    }

    /**
     * Looks up by id, so it finds the list on the favourites tab as well as on the home tab.
     */
    val Activity.gallery: RecyclerView get() = findViewById(R.id.gallery_recycler)

    /**
     * The search view is the action view of the toolbar's search item, so the menu must already be
     * inflated.
     */
    val Activity.searchView: SearchView
        get() = findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView

    /**
     * Selects the tab as a tap would, then idles 200 ms so the fragment swap completes before the
     * caller checks anything.
     */
    fun MainActivity.selectTab(id: Int) {
        findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = id
        idle(200)
    }

    /**
     * The most recently created dialog, which may already be dismissed; callers check isShowing
     * where that matters.
     */
    fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    /** A web server on this machine that answers the given paths and records what was asked. */
    class LocalServer(private val files: Map<String, ByteArray>) : AutoCloseable {
        // Paths in arrival order; a copy-on-write list because the server's handler thread appends
        // while the test thread reads.
        val requests = CopyOnWriteArrayList<String>()
        // Port 0 lets the system choose a free port, which url reads back.
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

        init {
            // One root context handles every path: known paths get 200 with their bytes, unknown
            // ones get 404.
            server.createContext("/") { exchange ->
                requests += exchange.requestURI.path
                val body = files[exchange.requestURI.path]
                // A length of -1 tells HttpServer that no body follows, which the 404 case needs.
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            // Serving starts as soon as the object is built, so url is usable at once.
            server.start()
        }

        val url get() = "http://127.0.0.1:${server.address.port}"

        // Stops at once, without waiting for exchanges in progress.
        override fun close() = server.stop(0)
    }
}
