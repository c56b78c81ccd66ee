/*
 * Tests ImageSliderActivity and the screens it leads to: loading, fullscreen toggling and pinch
 * zoom, favourites, the slideshow, download, share, set-as-wallpaper through uCrop, and the
 * spacing of interstitials. openSlider taps a gallery row, takes the intent that tap started and
 * builds the slider from it, by default waiting until a bitmap shows. touch builds raw
 * MotionEvents so gestures reach the image view as they would from a screen. Some tests serve
 * images from a LocalServer to control whether loads succeed.
 */
package com.kk.footballwalls

import android.Manifest
import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.github.clans.fab.FloatingActionButton
import com.kk.footballwalls.activities.EditImageResultActivity
import com.kk.footballwalls.activities.ImageSliderActivity
import com.kk.footballwalls.activities.MainActivity
import com.kk.footballwalls.adapters.GalleryAdapter
import com.kk.footballwalls.data.APP_ID
import com.kk.footballwalls.data.FAVORITE_PREFS_NAME
import com.kk.footballwalls.data.PERMISSIONS_REQUEST_WRITE_EXTERNAL
import com.kk.footballwalls.data.imageToFav
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class SliderTest : AppTestBase() {

    /**
     * The row at position must already be laid out, or the !! fails; with waitForImage false the
     * slider is returned before any load finishes, for the failure test.
     */
    private fun openSlider(main: MainActivity, position: Int, waitForImage: Boolean = true): ImageSliderActivity {
        main.gallery.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.gallery_image).performClick()
        val slider = Robolectric.buildActivity(ImageSliderActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        if (waitForImage) waitFor("image shown") { slider.getCurrentVisibleImage().drawable is BitmapDrawable }
        return slider
    }

    private fun ImageSliderActivity.click(id: Int) = findViewById<FloatingActionButton>(id).performClick()

    /**
     * The current item's page, which holds its progress bar and retry button.
     */
    private fun ImageSliderActivity.page() = getCurrentVisibleImage().parent as View

    private fun View.touch(action: Int, vararg points: Pair<Float, Float>) {
        // Pointer ids follow the order of the points, so the first pair is pointer 0.
        val ids = points.indices.map { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = points.map { MotionEvent.PointerCoords().apply { x = it.first; y = it.second; pressure = 1f; size = 1f } }
        // One event carries every point, with downTime 0, the current uptime as its time, no meta
        // state and a precision of 1.
        dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, points.size, ids.toTypedArray(),
                coords.toTypedArray(), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
    }

    @Test
    fun sliderShowsTheTappedImageInHdTogglesFullScreenAndClosesOnUp() {
        // Six paths, small s0 to s2 and HD h0 to h2, all answer with the bytes of the same trophy
        // asset.
        val server = LocalServer((0 until 3).flatMap { listOf("/s$it.png", "/h$it.png") }
                .associateWith { app.assets.open("walls/trophy.png").readBytes() })
        server.use {
            cacheFile().writeText(catalogue((0 until 3).map {
                com.kk.footballwalls.data.Image("${server.url}/s$it.png", "Wallpaper $it", "${server.url}/h$it.png")
            }))
            val main = startApp().get()
            val slider = openSlider(main, 1)
            val image = main.data.images[1]
            assertEquals(image, ImageSliderActivity.images[slider.findViewById<android.support.v4.view.ViewPager>(R.id.image_slider).currentItem])
            // The HD address was requested; the recorded path is compared after the server base is
            // removed.
            assertTrue(server.requests.contains(image.url_hd.removePrefix(server.url)))
            // The progress bar is hidden once the image shows.
            assertEquals(View.GONE, slider.page().findViewById<View>(R.id.slider_item_progress_bar).visibility)

            val container = slider.findViewById<View>(R.id.image_slider_container)
            val view = slider.getCurrentVisibleImage()
            // A tap that drifts 10 px turns fullscreen on, and a second, still tap turns it off.
            view.touch(MotionEvent.ACTION_DOWN, 100f to 100f)
            view.touch(MotionEvent.ACTION_UP, 110f to 100f)
            assertTrue(container.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
            view.touch(MotionEvent.ACTION_DOWN, 100f to 100f)
            view.touch(MotionEvent.ACTION_UP, 100f to 100f)
            assertEquals(0, container.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)

            // The matrix's MSCALE_X entry measures the zoom.
            val scale = { FloatArray(9).also { view.imageMatrix.getValues(it) }[Matrix.MSCALE_X] }
            val before = scale()
            view.touch(MotionEvent.ACTION_DOWN, 300f to 300f)
            // A second finger goes down: the pointer index 1 is shifted into the action's index
            // bits.
            view.touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300f to 300f, 600f to 300f)
            view.touch(MotionEvent.ACTION_MOVE, 200f to 300f, 600f to 300f)
            // The fingers spread from 300 px apart to 800 px apart.
            view.touch(MotionEvent.ACTION_MOVE, 0f to 300f, 800f to 300f)
            view.touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0f to 300f, 800f to 300f)
            view.touch(MotionEvent.ACTION_UP, 0f to 300f)
            // More than 1.5 times the zoom, and the pinch did not count as a tap, so fullscreen
            // stays off.
            assertTrue(scale() > before * 1.5f)
            assertEquals(0, container.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)

            // Home, the up button, finishes the slider.
            shadowOf(slider).clickMenuItem(android.R.id.home)
            assertTrue(slider.isFinishing)
        }
    }

    @Test
    fun aFailedLoadShowsTheRetryButtonAndShareAlertsThatItCannot() {
        // An empty map means every request gets a 404.
        val server = LocalServer(emptyMap())
        server.use {
            // Both the small and HD URLs point at the server.
            cacheFile().writeText(catalogue(images(2, "${server.url}/")))
            val slider = openSlider(startApp().get(), 0, waitForImage = false)
            waitFor("retry offered") { slider.page().findViewById<Button>(R.id.try_agin_btn).visibility == View.VISIBLE }
            assertEquals(View.GONE, slider.page().findViewById<View>(R.id.slider_item_progress_bar).visibility)

            // With no image loaded, share shows an alert instead of starting an activity.
            slider.click(R.id.action_share)
            assertEquals(app.getString(R.string.share_failed), shadowOf(latestDialog()).message)
            assertTrue(latestDialog()!!.isShowing)
        }
    }

    @Test
    fun favouriteButtonTogglesTheImageInTheStoredSet() {
        val slider = openSlider(startApp().get(), 2)
        // The slider's image at position 2 of its list.
        val image = ImageSliderActivity.images[2]
        val prefs = app.getSharedPreferences(APP_ID, 0)

        slider.click(R.id.action_set_favorite)
        assertEquals(app.getString(R.string.fave_added_succes), ShadowToast.getTextOfLatestToast())
        // The favourite is stored as its imageToFav string in the set under FAVORITE_PREFS_NAME; a
        // second click removes it and leaves an empty set, not null.
        assertEquals(setOf(image.imageToFav()), prefs.getStringSet(FAVORITE_PREFS_NAME, null))

        slider.click(R.id.action_set_favorite)
        assertEquals(app.getString(R.string.fav_removed_succes), ShadowToast.getTextOfLatestToast())
        assertEquals(emptySet<String>(), prefs.getStringSet(FAVORITE_PREFS_NAME, null))
    }

    @Test
    fun favouritesTabListsTheStoredImagesSearchesThemAtOnceAndAlertsWhenThereAreNone() {
        val main = startApp().get()
        main.selectTab(R.id.navigation_favorites)
        // With no favourites stored, the tab shows an alert.
        assertEquals(app.getString(R.string.no_favorite_found), shadowOf(latestDialog()).message)

        main.selectTab(R.id.navigation_home)
        val slider = openSlider(main, 1)
        slider.click(R.id.action_set_favorite)
        // The slider is finished, and selecting the favourites tab reads the stored set again.
        slider.finish()
        main.selectTab(R.id.navigation_favorites)
        assertEquals(listOf(ImageSliderActivity.images[1]), (main.gallery.adapter as GalleryAdapter).data)

        val search = main.searchView
        search.setQuery("no such team", false)
        // Favourites filter at once, unlike the gallery's delayed search, and ignore case as well.
        assertEquals(0, main.gallery.adapter!!.itemCount)
        assertEquals("No Item found !", ShadowToast.getTextOfLatestToast())
        search.setQuery(ImageSliderActivity.images[1].description.uppercase(), false)
        assertEquals(1, main.gallery.adapter!!.itemCount)
    }

    @Test
    fun slideshowAdvancesEveryThreeSecondsAndPausesAtTheLastPage() {
        // Opening at 3 in the bundled six leaves two advances before the last index, 5.
        val slider = openSlider(startApp().get(), 3)
        val pager = slider.findViewById<android.support.v4.view.ViewPager>(R.id.image_slider)
        slider.click(R.id.action_play_slider)
        assertTrue(slider.sliderPlaying)
        // The first advance comes within 1.5 s of play.
        waitFor("first advance", 1500) { pager.currentItem == 4 }
        val advanced = System.nanoTime()
        waitFor("second advance", 5000) { pager.currentItem == 5 }
        // The next takes over 2.5 s, and reaching the last page stops the slideshow.
        assertTrue(System.nanoTime() - advanced > 2_500_000_000)
        assertFalse(slider.sliderPlaying)
    }

    @Test
    fun downloadAsksForStorageThenSavesAJpegOrSaysItCannot() {
        val slider = openSlider(startApp().get(), 0)
        slider.click(R.id.action_download)
        val request = shadowOf(slider).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())

        // The permission result is fed in directly, as the system would deliver it, first as a
        // denial.
        slider.onRequestPermissionsResult(PERMISSIONS_REQUEST_WRITE_EXTERNAL, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.enable_to_save_image), ShadowToast.getTextOfLatestToast())

        // The grant is recorded before the granted result arrives, so a check made while saving
        // sees it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        slider.onRequestPermissionsResult(PERMISSIONS_REQUEST_WRITE_EXTERNAL, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Exactly one file sits in the APP_ID folder on external storage.
        val saved = File(Environment.getExternalStorageDirectory(), APP_ID).listFiles()!!.single()
        assertTrue(saved.name.endsWith(".jpg"))
        // The first two bytes are JPEG's start-of-image marker.
        assertEquals(listOf(0xFF, 0xD8), saved.readBytes().take(2).map { it.toInt() and 0xFF })
    }

    @Test
    fun shareSendsTheCurrentImageThroughAChooser() {
        val slider = openSlider(startApp().get(), 0)
        slider.click(R.id.action_share)
        val chooser = shadowOf(slider).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", send.type)
        // The stream URI names a file on disk that has content.
        assertTrue(File(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!).length() > 0)
    }

    @Test
    fun setAsWallpaperCropsTheImageThenSetsTheCropAsWallpaper() {
        val slider = openSlider(startApp().get(), 0)
        slider.click(R.id.action_set_as_wallpaper)
        // The crop was started for a result under UCrop.REQUEST_CROP.
        val crop = shadowOf(slider).nextStartedActivityForResult
        assertEquals(UCropActivity::class.java.name, crop.intent.component!!.className)
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode)

        // uCrop runs for real on the intent the slider built.
        val ucrop = Robolectric.buildActivity(UCropActivity::class.java, crop.intent).setup().get()
        val cropItem = ucrop.findViewById<android.support.v7.widget.Toolbar>(com.yalantis.ucrop.R.id.toolbar).menu.findItem(com.yalantis.ucrop.R.id.menu_crop)
        // The crop menu item becomes visible once the image is in the frame.
        waitFor("image in the crop frame") { cropItem.isVisible }
        shadowOf(ucrop).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop)
        waitFor("cropped") { ucrop.isFinishing }
        val output = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        assertTrue(File(output.path!!).length() > 0)
        // uCrop's result is handed back to the slider as the system would.
        shadowOf(slider).receiveResult(crop.intent, shadowOf(ucrop).resultCode, shadowOf(ucrop).resultIntent)

        val next = shadowOf(slider).nextStartedActivity
        // The slider passes the cropped file's URI on to EditImageResultActivity.
        assertEquals(output, next.data)
        val result = Robolectric.buildActivity(EditImageResultActivity::class.java, next).setup().get()
        waitFor("wallpaper set") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.set_wallpapers_success_msg) }
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM))
        assertTrue(result.findViewById<ImageView>(R.id.result).drawable is BitmapDrawable)

        // Each tap on the result toggles fullscreen.
        result.findViewById<ImageView>(R.id.result).performClick()
        assertTrue(result.isFullScreen)
        result.findViewById<ImageView>(R.id.result).performClick()
        assertFalse(result.isFullScreen)
    }

    @Test
    fun interstitialsKeepTheirGapFromTheLastOneShown() {
        val main = startApp().get()
        val gallery = main.gallery.adapter as GalleryAdapter
        // Before any interstitial, ads are allowed.
        assertTrue(gallery.canShowAds())
        val slider = openSlider(main, 0)
        // Opening the slider showed one, so the gallery and the slider both refuse another.
        assertFalse(gallery.canShowAds())
        assertFalse(slider.canShowAds())

        // After showInterstitial(500) and 600 ms more, ads are allowed again, and the favourite
        // click below makes them refused once more.
        slider.showInterstitial(500)
        idle(600)
        assertTrue(slider.canShowAds())
        slider.click(R.id.action_set_favorite)
        assertFalse(slider.canShowAds())
    }
}
