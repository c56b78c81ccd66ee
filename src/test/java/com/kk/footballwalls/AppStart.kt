package com.kk.footballwalls

import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.app.AppCompatActivity
import com.kk.footballwalls.activities.MainActivity
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

/**
 * The app's start (README: mvn -B test -Dtest=AppStart). Robolectric is the app's host, and this
 * does the host's part as Android would: it opens the launcher activity that the manifest names,
 * lets it hand over, starts the activity it asked for with that very intent, lets the gallery
 * fill, then saves a PNG of the window to target/ and prints what is on screen.
 */
class AppStart : AppTestBase() {

    @Test
    fun start() {
        val (splash, next) = startSplash()
        @Suppress("UNCHECKED_CAST")
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<MainActivity>, next).setup().get()
        waitFor("gallery filled") { main.gallery.childCount > 0 && main.gallery.getChildAt(0).width > 0 }
        idle(1500)

        val window = main.window.decorView
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screen))
        val png = File("target/app-start.png")
        png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${splash.javaClass.simpleName} -> ${main.javaClass.simpleName} " +
                "\"${(main as AppCompatActivity).supportActionBar?.title}\": gallery of ${main.gallery.adapter?.itemCount} " +
                "wallpapers, ${main.gallery.childCount} on screen; consent form open: " +
                "${latestDialog()?.takeIf { it.isShowing }?.findViewById<android.view.View>(R.id.dpc_agree_btn) != null}; " +
                "catalogue downloaded to the cache: ${cacheFile().isFile}; " +
                "screen saved to ${png.absolutePath}")
    }
}
