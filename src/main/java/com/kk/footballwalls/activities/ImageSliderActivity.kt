/*
 * Shows the shared image list as a swipeable full-screen pager, opened at the position passed in
 * the intent extras, with a floating action menu to download, run a slideshow, crop and set as
 * wallpaper, toggle a favorite, or share the visible page. Most menu actions, the home button and
 * every activity result first try an interstitial ad, which is shown only once it has loaded and
 * enough time has passed since the last ad closed. Favorites are kept as a string set in
 * SharedPreferences, and the favorite button's icon is re-synced whenever a page is selected. The
 * slideshow runs on a java.util.Timer whose ticks are posted to the UI thread, and it is paused in
 * onPause.
 */
package com.kk.footballwalls.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast

import com.ToxicBakery.viewpager.transforms.AccordionTransformer
import com.bogdwellers.pinchtozoom.view.ImageViewPager
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.kk.footballwalls.R
import com.kk.footballwalls.adapters.ImageSliderAdapter
import com.kk.footballwalls.data.APP_ID
import com.kk.footballwalls.data.FAVORITE_PREFS_NAME
import com.kk.footballwalls.data.Image
import com.kk.footballwalls.data.PERMISSIONS_REQUEST_WRITE_EXTERNAL
import com.kk.footballwalls.data.getDisplayMetrics
import com.kk.footballwalls.data.imageToFav
import com.kk.footballwalls.data.mLog
import com.kk.footballwalls.data.nonPersonalizedAdsOnly
import com.kk.footballwalls.data.saveImageToGallery
import com.kk.footballwalls.data.shareImage
import com.yalantis.ucrop.UCrop

import java.io.File
import java.io.FileOutputStream
import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko.alert

class ImageSliderActivity : AppCompatActivity() {

    /**
     * Period in milliseconds between automatic page advances once the slideshow has started; the
     * first advance comes after 500 ms.
     */
    val PLAY_DELAY: Long = 3000

    lateinit var displayMetrics: DisplayMetrics

    lateinit var timer: Timer


    /**
     * Flipped only by toggleSystemUI; the direct hideSystemUI calls from onResume and playSlider
     * leave it unchanged.
     */
    var isFullScreen = false
    /**
     * Guards playSlider and pauseSlider; when true, timer holds a live schedule.
     */
    var sliderPlaying = false

    /**
     * Minimum milliseconds since the last ad closed before another may show; a positive argument
     * to showInterstitial replaces it.
     */
    private var minTimeToShowNewAds = 30 * 1000
    private var firstEnterTime = 7 * 1000
    private lateinit var interstitialAd: InterstitialAd
    /**
     * Starts at creation time, so with the 30 s gap no ad appears in the first 30 s; onAdClosed
     * later resets it to the close time.
     */
    private var interstitialAdShowTime = System.currentTimeMillis()

    private lateinit var prefs: SharedPreferences

    companion object {
        /**
         * Must be assigned before this activity starts, because setUp reads it at once and a
         * lateinit read throws otherwise; pager positions index straight into it.
         */
        lateinit var images:ArrayList<Image>

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_slider)
        setUp()

    }

    override fun onPause() {
        super.onPause()
        // Stops the timer so pages are not advanced while the activity is in the background.
        pauseSlider()
    }

    /**
     * The menu closes without animation. The system bars are hidden 900 ms later, on the UI
     * thread, since the TimerTask runs elsewhere; the timer then ends its thread.
     */
    override fun onResume() {
        super.onResume()
        findViewById<FloatingActionMenu>(R.id.slider_action_menu).close(false)
        val hideTimer = Timer()
        hideTimer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    hideSystemUI()
                }
                hideTimer.cancel()
            }
        }, 900)
    }

    /**
     * prefs and displayMetrics are set first because setUpFavImage reads prefs and the crop flow
     * reads displayMetrics. The double-bang throws if the intent has no extras, and a missing
     * "position" key gives 0.
     */
    fun setUp() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        displayMetrics = getDisplayMetrics(this)
        prefs = getSharedPreferences(APP_ID, Context.MODE_PRIVATE)


        val itemPosition = intent.extras!!.getInt("position")
        // The page listener is added only after currentItem is set, so the initial page never
        // reaches onPageSelected; its icon is set here instead.
        setUpFavImage(itemPosition)
        findViewById<ImageViewPager>(R.id.image_slider).adapter = ImageSliderAdapter(this, images)
        findViewById<ImageViewPager>(R.id.image_slider).currentItem = itemPosition
        findViewById<ImageViewPager>(R.id.image_slider).addOnPageChangeListener(ViewPagerScrollListener())
        // true draws pages in reverse order, as the transformer expects.
        findViewById<ImageViewPager>(R.id.image_slider).setPageTransformer(true, AccordionTransformer())


        loadAds()
        setUpOptionMenu()

    }


    fun setUpOptionMenu() {
        findViewById<FloatingActionMenu>(R.id.slider_action_menu).setClosedOnTouchOutside(true)
        // Saves the image shown on the current page, not the one at any stored index.
        findViewById<FloatingActionButton>(R.id.action_download).setOnClickListener {
            findViewById<FloatingActionMenu>(R.id.slider_action_menu).close(true)
            showInterstitial()
            saveImageToGallery(this, getCurrentVisibleImage());
        }

        findViewById<FloatingActionButton>(R.id.action_play_slider).setOnClickListener {
            showInterstitial()
            if (sliderPlaying) {
                pauseSlider()
            } else {
                playSlider()
            }
            findViewById<FloatingActionMenu>(R.id.slider_action_menu).close(true)
        }


        findViewById<FloatingActionButton>(R.id.action_set_as_wallpaper).setOnClickListener {
            showInterstitial()
            startCropActivity(getCurrentVisibleImage())
        }
        // Uses the pager index, so images must still match the adapter's list.
        findViewById<FloatingActionButton>(R.id.action_set_favorite).setOnClickListener {
            showInterstitial()
            val position = findViewById<ImageViewPager>(R.id.image_slider).currentItem
            val image = images[position]
            toggleFavorite(image)
        }
        findViewById<FloatingActionButton>(R.id.action_share).setOnClickListener {
            findViewById<FloatingActionMenu>(R.id.slider_action_menu).close(true)
            val imagev = getCurrentVisibleImage()
            // shareImage reports failure by returning false, which opens a one-button alert.
            if (!shareImage(this, imagev)) {
                alert(getString(R.string.share_failed)) {
                    positiveButton(android.R.string.ok) {
                    }
                }.show()
            }
        }


    }


    /**
     * The visible bitmap is first written to the cache to get a source Uri. The cropped output
     * goes to a fixed cache file overwritten each time, is capped at the screen's pixel size, and
     * comes back through onActivityResult with UCrop.REQUEST_CROP.
     */
    fun startCropActivity(source: ImageView) {
        val cropperOptions = buildUCropOption()
        UCrop.of(getImageUri(source), Uri.fromFile(File(cacheDir, "anime_wall-tmp.jpeg")))
                .withOptions(cropperOptions)
                .withMaxResultSize(displayMetrics.widthPixels, displayMetrics.heightPixels)
                .start(this@ImageSliderActivity)
    }

    fun buildUCropOption(): UCrop.Options {
        val options = UCrop.Options()
        // Full JPEG quality, free-form crop box, and a starting aspect ratio taken from the source
        // image.
        options.setCompressionQuality(100)
        options.setFreeStyleCropEnabled(true)
        options.setToolbarTitle(getString(R.string.edit))
        options.setToolbarColor(ContextCompat.getColor(this@ImageSliderActivity, R.color.edir_image_tool_bar));
        options.setStatusBarColor(ContextCompat.getColor(this@ImageSliderActivity, R.color.edir_image_status_bar));
        options.useSourceImageAspectRatio()
        return options
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                showInterstitial()
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Runs before the null check, so an ad may show even when the result carries no data.
        showInterstitial()
        data ?: return
        mLog("Activity Result ")
        // Only a successful crop result moves on to EditImageResultActivity; a UCrop error is
        // logged and everything else is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            var resultUri = UCrop.getOutput(data);
            if (resultUri != null) {
                EditImageResultActivity.startWithUri(this, resultUri);
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            val resultError = UCrop.getError(data);
            resultError?.printStackTrace()
            mLog("Activity result error ${resultError?.message} ")
        }

    }


    /**
     * The cast throws if the view's drawable is not a BitmapDrawable. Every call overwrites the
     * same cache file at JPEG quality 100.
     */
    fun getImageUri(imageView: ImageView): Uri {
        val bitmap = (imageView.drawable as BitmapDrawable).bitmap
        val file = File(cacheDir, "tmp-${APP_ID}.jpeg")
        FileOutputStream(file).use { fos ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
        }
        // false widens read access to every user rather than only the owner, so the cropper can
        // open the file through its file Uri.
        file.setReadable(true, false)
        return Uri.fromFile(file)
    }

    fun toggleSystemUI() {
        if (isFullScreen) {
            showSystemUI()
        } else {
            hideSystemUI()
        }
        // The flag is flipped after the change, so it records the state just applied.
        isFullScreen = !isFullScreen
    }

    /**
     * The IMMERSIVE flag keeps the bars hidden until the user swipes from an edge, and the LAYOUT
     * flags lay content out as if the bars were absent, so the image does not shift when they come
     * back.
     */
    fun hideSystemUI() {
        findViewById<ConstraintLayout>(R.id.image_slider_container)
                .systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE
    }


    /**
     * Clears only the hide flags and keeps the layout flags, so the returning bars overlay the
     * image instead of resizing it.
     */
    fun showSystemUI() {
        findViewById<ConstraintLayout>(R.id.image_slider_container)
                .systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    /**
     * Loads the first ad and sets a listener that, on each close, requests a fresh ad and records
     * the close time. Both requests add the "npa" extra when nonPersonalizedAdsOnly is true.
     */
    fun loadAds() {
        MobileAds.initialize(this, getString(R.string.ads_app_id))
        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = getString(R.string.interstitial_id)
        var adRequest = AdRequest.Builder()
        if (nonPersonalizedAdsOnly(this)) {
            val extra = Bundle()
            extra.putString("npa", "1")
            adRequest = adRequest.addNetworkExtrasBundle(
                    AdMobAdapter::class.java, extra)
        }
        interstitialAd.loadAd(adRequest.build())
        interstitialAd.adListener = object : AdListener() {
            override fun onAdOpened() {
            }

            override fun onAdClosed() {
                var adRequest2 = AdRequest.Builder()
                if (nonPersonalizedAdsOnly(this@ImageSliderActivity)) {
                    val extra = Bundle()
                    extra.putString("npa", "1")

                    adRequest2 = adRequest2.addNetworkExtrasBundle(
                            AdMobAdapter::class.java, extra)

                }
                interstitialAd.loadAd(adRequest2.build())
                interstitialAdShowTime = System.currentTimeMillis()
            }
        }

    }

    /**
     * A positive argument replaces the minimum gap for every later call, not just this one. For
     * example, showInterstitial(60000) means later calls need 60 s to pass since the last close.
     * The default -1 keeps the current gap.
     */
    fun showInterstitial(timeAfterLastShow: Int = -1) {
        if (timeAfterLastShow > 0) {
            minTimeToShowNewAds = timeAfterLastShow
        }

        // If no ad has loaded yet the call does nothing and does not retry later.
        if (interstitialAd.isLoaded && canShowAds()) {
            interstitialAd.show()
        }

    }

    /**
     * Strictly greater than the gap. With a 30000 ms gap and the last close at t=100000, a call at
     * t=125000 gives 25000 and returns false; at t=131000 it gives 31000 and returns true.
     */
    fun canShowAds(): Boolean {
        var time = (System.currentTimeMillis() - interstitialAdShowTime)
        return time > minTimeToShowNewAds
    }


    /**
     * The sliderPlaying guard also ensures the lateinit timer is only touched after playSlider has
     * created it.
     */
    fun pauseSlider() {
        if (sliderPlaying) {
            sliderPlaying = false
            timer.cancel()
            // Restores the play icon that playSlider replaced.
            findViewById<FloatingActionButton>(R.id.action_play_slider).setImageResource(R.drawable.ic_play_slider_24dp)
        }
    }

    /**
     * Hides the bars, shows the pause icon, and schedules page advances on a fresh Timer.
     */
    fun playSlider() {
        if (!sliderPlaying) {
            hideSystemUI()
            findViewById<FloatingActionButton>(R.id.action_play_slider).setImageResource(R.drawable.ic_pause_slider_24dp)
            sliderPlaying = true
            // Runs on the timer's thread and posts each step to the UI thread. It moves one page
            // forward and pauses once the new page is the last index. For example, with 5 images
            // started at 2, it reaches 3 after 500 ms and 4 after another 3 s, and 4 equals size-1
            // so it stops. ViewPager clamps the index, so starting on the last image stops at the
            // first tick.
            var timerTask = object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        findViewById<ImageViewPager>(R.id.image_slider).currentItem = findViewById<ImageViewPager>(R.id.image_slider).currentItem + 1
                        if (findViewById<ImageViewPager>(R.id.image_slider).currentItem == (images.size - 1)) {
                            pauseSlider()
                        }
                    }
                }
            }
            // A new Timer is needed on every play, because pauseSlider cancels the old one and a
            // cancelled java.util.Timer cannot be scheduled again.
            timer = Timer()
            timer.schedule(timerTask, 500, PLAY_DELAY)
        }
    }


    /**
     * Reads the stored set, then adds or removes the image's imageToFav string depending on
     * isFavorite, updates the icon and shows a toast before writing the set back.
     */
    fun toggleFavorite(image: Image) {

        var favorites = prefs.getStringSet(FAVORITE_PREFS_NAME, LinkedHashSet<String>())!!
        var resourceId:Int
        var message:String
         if (isFavorite(image)) {
             favorites.remove(image.imageToFav())
             resourceId = R.drawable.ic_favorite_border_white
             message = getString(R.string.fav_removed_succes);
             Toast.makeText(this,message, Toast.LENGTH_SHORT).show()
        } else {
            favorites.add(image.imageToFav())
             resourceId = R.drawable.ic_favorite_amber_500_24dp
             message = getString(R.string.fave_added_succes);
             Toast.makeText(this,message, Toast.LENGTH_SHORT).show()
        }
        findViewById<FloatingActionButton>(R.id.action_set_favorite).setImageResource(resourceId)
        // clear() wipes every key in the APP_ID preferences file, so after this write only the
        // favorites set remains. commit() writes synchronously.
        prefs.edit().clear().putStringSet(FAVORITE_PREFS_NAME, favorites).commit()
    }


    /**
     * Membership is by the imageToFav string, so two Image objects with equal strings count as the
     * same favorite.
     */
    fun isFavorite(image: Image): Boolean {
        var favorites = prefs.getStringSet(FAVORITE_PREFS_NAME, LinkedHashSet<String>())!!
        return favorites.contains(image.imageToFav())
    }


    fun slideDownAnimation(): Animation? {
        return AnimationUtils.loadAnimation(this@ImageSliderActivity, R.anim.slide_down)
    }

    /**
     * Finds the page whose tag equals the current position as an Int, expects its root to be a
     * ConstraintLayout holding slider_item_image, and throws if that page or view is not found.
     */
    fun getCurrentVisibleImage(): ImageView {
        return (findViewById<ImageViewPager>(R.id.image_slider).findViewWithTag<View>(findViewById<ImageViewPager>(R.id.image_slider).currentItem) as ConstraintLayout).findViewById<View>(R.id.slider_item_image) as ImageView
    }

    fun setUpFavImage(position:Int){
        var image = images[position]
        if (isFavorite(image)) {
            findViewById<FloatingActionButton>(R.id.action_set_favorite).setImageResource(R.drawable.ic_favorite_amber_500_24dp)
        } else {
            findViewById<FloatingActionButton>(R.id.action_set_favorite).setImageResource(R.drawable.ic_favorite_border_white)

        }
    }

    /**
     * Retries the save once write permission is granted. An empty result, such as a cancelled
     * request, shows the toast instead.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImageToGallery(this, getCurrentVisibleImage())
            } else {
                Toast.makeText(this, getString(R.string.enable_to_save_image), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only onPageSelected acts. It fires on swipes and on slideshow advances, keeping the favorite
     * icon in step with the visible page.
     */
    inner  class ViewPagerScrollListener :ViewPager.OnPageChangeListener{
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
           setUpFavImage(position)
        }

    }
}
