/*
 * Exercises the splash handover and the main gallery through the real activities: each test seeds
 * the cache through cacheFile, starts the app through AppTestBase and inspects the RecyclerView's
 * adapter, layout manager and view holders. Catalogue sizes are chosen around the ad rhythm of one
 * full-width ad row at positions 21, 43, 65 and so on, with the images those rows displace moved
 * to the end. Search is applied after a delay, so the search tests poll with waitFor instead of
 * asserting at once.
 */
package com.kk.footballwalls

import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.kk.footballwalls.activities.ImageSliderActivity
import com.kk.footballwalls.activities.MainActivity
import com.kk.footballwalls.adapters.GalleryAdapter
import com.kk.footballwalls.data.ImageDB
import com.kk.footballwalls.fragments.FavoritesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class GalleryTest : AppTestBase() {

    @Test
    fun splashPlaysThenHandsTheCachedCatalogueToTheMainScreen() {
        cacheFile().writeText(catalogue(images(8)))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val started = System.nanoTime()
        val splash = org.robolectric.Robolectric.buildActivity(
                com.kk.footballwalls.activities.SplashActivity::class.java, launch).setup().get()
        // The Lottie animation has to be running before the handover is checked.
        waitFor("animation plays") { splash.findViewById<LottieAnimationView>(R.id.animation_view).progress > 0f }

        waitFor("main screen opened") { shadowOf(splash).peekNextStartedActivity() != null }
        // At least two seconds of real time passed between building the splash and its handover.
        assertTrue(System.nanoTime() - started >= 2_000_000_000)
        // peekNextStartedActivity left the intent in place; this call takes it.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Compared as sets, so the handover may reorder the images but must keep all eight.
        assertEquals(images(8).toSet(), (next.getSerializableExtra("data") as ImageDB).images.toSet())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun splashFallsBackToTheBundledCatalogueWhenTheCacheDoesNotParse() {
        // Text in the cache that cannot parse.
        cacheFile().writeText("{ not a catalogue")
        val data = startSplash().second.getSerializableExtra("data") as ImageDB
        // These six descriptions come from the catalogue bundled with the app, not from images(),
        // whose descriptions read "Wallpaper n".
        assertEquals(setOf("Stadium under the lights", "Golden ball", "Red striker", "Blue goalkeeper",
                "Pitch at night", "Trophy lift"), data.images.map { it.description }.toSet())
    }

    @Test
    fun galleryIsAThreeColumnGridWithAFullWidthAdRowAfterEvery21Images() {
        // 25 images put one ad row at 21, giving 26 adapter items.
        cacheFile().writeText(catalogue(images(25)))
        val main = startApp().get()
        val layout = main.gallery.layoutManager as GridLayoutManager
        assertEquals(3, layout.spanCount)
        assertEquals(26, main.gallery.adapter!!.itemCount)
        // The ad row spans all three columns while the image just before it takes one.
        assertEquals(3, layout.spanSizeLookup.getSpanSize(21))
        assertEquals(1, layout.spanSizeLookup.getSpanSize(20))
        // Ad rows use a view type of their own.
        assertNotEquals(main.gallery.adapter!!.getItemViewType(0), main.gallery.adapter!!.getItemViewType(21))

        val first = main.gallery.findViewHolderForAdapterPosition(0)!!.itemView
        // Thumbnails load asynchronously, so this waits until a BitmapDrawable arrives.
        waitFor("thumbnail loaded") { first.findViewById<ImageView>(R.id.gallery_image).drawable is android.graphics.drawable.BitmapDrawable }
        assertTrue(first.findViewById<ImageView>(R.id.gallery_image_fav).drawable != null)
    }

    @Test
    fun eachAdRowHolderHasAnAdLayoutOfItsOwn() {
        // 70 images place ad rows at 21, 43 and 65.
        cacheFile().writeText(catalogue(images(70)))
        val main = startApp().get()
        val holders = HashSet<RecyclerView.ViewHolder>()
        // Coming back to 21 after scrolling away gives recycling a chance to reuse a holder for
        // it.
        for (position in listOf(21, 43, 65, 21)) {
            main.gallery.scrollToPosition(position)
            idle(100)
            holders += main.gallery.findViewHolderForAdapterPosition(position)!!
        }
        // No two holders may share an item view, however many distinct holders were seen.
        assertEquals(holders.size, holders.map { it.itemView }.toSet().size)
    }

    @Test
    fun tappingAnImageOpensTheSliderAtThatImageSkippingAdSlotsAndMovedImages() {
        cacheFile().writeText(catalogue(images(45)))
        val main = startApp().get()
        // The gallery's catalogue order, which the slider's image list follows.
        val shown = main.data.images
        // Ad slots sit at 21 and 43; the images they displace are shown at the end (45 and 46).
        for ((position, image) in listOf(22 to shown[22], 44 to shown[44], 45 to shown[21], 46 to shown[43])) {
            main.gallery.scrollToPosition(position)
            idle(100)
            // The click goes to the image view inside the row, not to the row itself.
            main.gallery.findViewHolderForAdapterPosition(position)!!.itemView
                    .findViewById<ImageView>(R.id.gallery_image).performClick()
            val intent = shadowOf(main).nextStartedActivity
            // The position extra indexes ImageSliderActivity.images, and must lead back to the
            // image that was tapped.
            assertEquals(image, ImageSliderActivity.images[intent.getIntExtra("position", -1)])
        }
    }

    @Test
    fun searchFiltersTheGalleryByDescriptionAfter300Ms() {
        // No cache is written, so the bundled six-image catalogue is shown.
        val main = startApp().get()
        val search = main.searchView

        search.setQuery("GOLDEN", false)
        // Straight after setQuery nothing is filtered yet, because the filter runs only after the
        // delay.
        assertEquals(6, main.gallery.adapter!!.itemCount)
        waitFor("filtered", 2000) { main.gallery.adapter!!.itemCount == 1 }
        // Matching ignores case: "GOLDEN" finds "Golden ball".
        assertEquals("Golden ball", (main.gallery.adapter as GalleryAdapter).data[0].description)

        search.setQuery("", false)
        waitFor("all restored", 2000) { main.gallery.adapter!!.itemCount == 6 }

        search.setQuery("no such team", false)
        waitFor("nothing matches", 2000) { main.gallery.adapter!!.itemCount == 0 }
        // An empty result also shows this toast.
        assertEquals("No Item found !", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingTheGalleryWithinTheSearchDelayKeepsTheAppRunning() {
        val main = startApp().get()
        // The tab is changed while the delayed filter is still pending.
        main.searchView.setQuery("GOLDEN", false)
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_favorites
        // The real sleep passes the 300 ms delay and idling then runs the filter that was posted;
        // the app must still show favourites rather than crash.
        Thread.sleep(500)
        idle(200)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragments_container) is FavoritesFragment)
    }
}
