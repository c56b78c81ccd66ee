/*
 * Shows wallpapers in a RecyclerView with ad rectangles mixed into the grid, opens an image slider
 * when a wallpaper is tapped, and may then show an interstitial ad. In init the incoming list is
 * turned into images, the adapter's own list with ad slots, and the slot positions are stored in
 * adsPositions. After that, data is cut down to the real wallpapers only. getItemViewType reads
 * adsPositions to choose between the two layouts, and setUpPosition uses it to map an adapter
 * position back to an index in data. interstitialAdShowTime keeps interstitials at least
 * minTimeToShowNewAds apart.
 */
package com.kk.footballwalls.adapters

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.kk.footballwalls.R
import com.kk.footballwalls.activities.ImageSliderActivity
import com.kk.footballwalls.data.FAVORITE_PREFS_NAME
import com.kk.footballwalls.data.APP_ID
import com.kk.footballwalls.data.Image
import com.kk.footballwalls.data.imageToFav
import com.kk.footballwalls.data.nonPersonalizedAdsOnly
import com.kk.footballwalls.fragments.GalleryFragment

import org.jetbrains.anko.internals.AnkoInternals

class GalleryAdapter(val context: Context, var data: ArrayList<Image>) : RecyclerView.Adapter<GalleryAdapter.ViewHolder>() {

    private val VIEW_TYPE_IMAGE = 1
    private val VIEW_TYPE_ADS = 2
    private lateinit var interstitialAd: InterstitialAd
    /**
     * Minimum gap in milliseconds between interstitials, counted from when the last one was
     * closed.
     */
    private var minTimeToShowNewAds = 30 * 1000
    /**
     * Set one interval back so that canShowAds already allows the first click's interstitial.
     */
    private var interstitialAdShowTime: Long = System.currentTimeMillis() - minTimeToShowNewAds
    /**
     * Adapter positions of the ad slots, in ascending order.
     */
    private val adsPositions = ArrayList<Int>()
    private val adViewsList = ArrayList<View>()
    /**
     * Adapter list: one entry per incoming image, with a placeholder in each ad slot, plus the
     * displaced images at the end.
     */
    private val images = ArrayList<Image>()
    private val prefs = context.getSharedPreferences(APP_ID, Context.MODE_PRIVATE)
    /**
     * Index of the next prebuilt ad layout to hand out; once it passes the list's end, getOrNull
     * returns null.
     */
    private var adIndex = 0

    init {
        setUpAdsPositions()
        adViewsList.add(createAdViewLayout())
        adViewsList.add(createAdViewLayout())
        loadAds()
        // From here on, data holds images without the placeholders, so it is shorter than images
        // by one per ad slot.
        data = setUpData() as ArrayList<Image>
    }


    // Puts an ad slot after every NUMBER_OF_ITEM_BEFORE_ADS images; each image displaced by a slot is appended at the end.
    private fun setUpAdsPositions() {
        // i counts images since the last slot. With NUMBER_OF_ITEM_BEFORE_ADS = 3 and ten images
        // d0..d9, slots fall at 3 and 7, and images becomes d0 d1 d2 ad d4 d5 d6 ad d8 d9 d3 d7
        // (12 entries).
        var i = 0
        data.indices.forEach {
            if (i == GalleryFragment.NUMBER_OF_ITEM_BEFORE_ADS) {
                i = 0
                adsPositions.add(it)
                // Its empty url makes setUpData drop it.
                images.add(Image("", "", ""))
            } else {
                i++
                images.add(data[it])
            }
        }
        adsPositions.forEach {
            images.add(data[it])
        }
    }

    inner class ViewHolder(view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {

        /**
         * These stay null for ad holders, because the ad layout has none of these views.
         */
        var image: ImageView? = null
        var description: TextView? = null
        var image_fav: ImageView? = null

        init {
            if (viewType == VIEW_TYPE_IMAGE) {
                image = view.findViewById(R.id.gallery_image)
                description = view.findViewById(R.id.wallpaper_desc)
                image_fav = view.findViewById(R.id.gallery_image_fav)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view: View
        if (viewType == VIEW_TYPE_ADS) {
            // A view belongs to one holder only: the two ad layouts made in init serve the first
            // two ad holders, and each further holder gets a layout of its own.
            view = adViewsList.getOrNull(adIndex++) ?: createAdViewLayout()
        } else {
            view = LayoutInflater.from(parent?.context).inflate(R.layout.gallery_images_item, parent, false)
        }

        return ViewHolder(view, viewType)
    }


    fun createAdView() = AdView(context).apply {
        adSize = AdSize.MEDIUM_RECTANGLE
        adUnitId = context.getString(R.string.gallery_banner_ad_unit_id)
        val scale = context.resources.displayMetrics.density
        // The rectangle's height in dp, converted to pixels: with density 2.0, 250 dp gives 500
        // px.
        val heightPixels = AdSize.MEDIUM_RECTANGLE.getHeight() * scale
        val height = Math.round(heightPixels)
        layoutParams = AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                height
        )

        val adRequestBuilder = AdRequest.Builder()
        if (nonPersonalizedAdsOnly(context)) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        loadAd(adRequestBuilder.build())
    }

    fun createAdViewLayout(): View {
        // The ad request starts as soon as the layout is built, before any holder shows it.
        val layout = LayoutInflater.from(context).inflate(R.layout.gallery_ad_layout, null, false)
        val adView = layout.findViewById<AdView>(R.id.larg_adView)

        val adRequestBuilder = AdRequest.Builder()
        if (nonPersonalizedAdsOnly(context)) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        adView.loadAd(adRequestBuilder.build())
        return layout
    }

    /**
     * Includes the ad slots, so the count is larger than data.size.
     */
    override fun getItemCount() = images.size


    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder ?: return
        // Ad holders need no binding, since their layout already carries its own loaded AdView.
        when (holder.viewType) {
            VIEW_TYPE_IMAGE -> setUpImageView(holder, position)
        }
    }

    fun setUpImageView(holder: ViewHolder, position: Int) {
        val image = images[position]
        holder.description?.text = "Wallpaper "
        if (isFavorite(image)) {
            holder.image_fav?.setImageResource(R.drawable.ic_favorite_on)
        } else {
            holder.image_fav?.setImageResource(R.drawable.ic_favorite_border_white_24dp)
        }
        Glide.with(context).load(image.url)
                .apply(RequestOptions().placeholder(R.drawable.empty_image))
                .into(holder.image ?: throw  NullPointerException())

        // The slider is started first, and an interstitial, if one is shown, appears on top of it.
        holder.image?.setOnClickListener {
            startImageSliderActivity(image, position)
            showInterstitial { }
        }
    }

    fun startImageSliderActivity(image: Image, position: Int) {
        // Hands over the filtered list, so the position passed along must be an index into data
        // rather than into images.
        ImageSliderActivity.images = data
        context.startActivity(AnkoInternals.createIntent(context, ImageSliderActivity::class.java, arrayOf(
                "url" to image.url,
                "position" to setUpPosition(position)
        )))

    }

    fun isFavorite(image: Image) = prefs.getStringSet(FAVORITE_PREFS_NAME, LinkedHashSet<String>()).contains(image.imageToFav())

    /**
     * Subtracts the ad slots that come before the position. From the init example: position 8 has
     * slots 3 and 7 before it and gives 6, which is d8 in data; position 10 gives 8, which is d3.
     */
    fun setUpPosition(position: Int) = position - adsPositions.filter { it < position }.count()
    /**
     * Drops the placeholders and also any image that lacks url or url_hd.
     */
    fun setUpData() = images.filter { it.url.isNotEmpty() && it.url_hd.isNotEmpty() }

    override fun getItemViewType(position: Int): Int {
        // A linear scan of the slot list on every call.
        if (adsPositions.contains(position))
            return VIEW_TYPE_ADS
        return VIEW_TYPE_IMAGE
    }

    private fun showInterstitial(onFinish: () -> Unit) {
        // This replaces the listener set in loadAds, so each close runs the latest onFinish,
        // requests the next ad and restarts the interval.
        interstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                onFinish()
                val adRequestBuilder = AdRequest.Builder()
                if (nonPersonalizedAdsOnly(context)) {
                    val extras = Bundle()
                    extras.putString("npa", "1")
                    adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                }
                interstitialAd.loadAd(adRequestBuilder.build())
                interstitialAdShowTime = System.currentTimeMillis()
            }

            override fun onAdOpened() {

            }
        }
        val showAds = canShowAds()
        // Shows only if an ad has finished loading and the interval has passed; otherwise onFinish
        // runs at once, so the caller's continuation runs in either case.
        if (interstitialAd.isLoaded && showAds) {
            interstitialAd.show()
        } else {
            onFinish()
        }
    }

    fun canShowAds(): Boolean {
        // A strict comparison: after a close at time t, the next interstitial is allowed only
        // after t + 30000.
        return (System.currentTimeMillis() - interstitialAdShowTime) > minTimeToShowNewAds
    }

    /**
     * interstitialAd is lateinit, so this must run before showInterstitial; init makes sure it
     * does.
     */
    fun loadAds() {
        MobileAds.initialize(context, context.getString(R.string.ads_app_id))
        interstitialAd = InterstitialAd(context)
        interstitialAd.adUnitId = context.getString(R.string.interstitial_id)
        val adRequestBuilder = AdRequest.Builder()
        if (nonPersonalizedAdsOnly(context)) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        interstitialAd.loadAd(adRequestBuilder.build())
        // The first listener reloads the ad and records the time on close, until the first
        // showInterstitial call replaces it.
        interstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                val adRequestBuilder = AdRequest.Builder()
                if (nonPersonalizedAdsOnly(context)) {
                    val extras = Bundle()
                    extras.putString("npa", "1")
                    adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                }
                interstitialAd.loadAd(adRequestBuilder.build())
                interstitialAdShowTime = System.currentTimeMillis()
            }

            override fun onAdOpened() {
            }
        }
    }
}
