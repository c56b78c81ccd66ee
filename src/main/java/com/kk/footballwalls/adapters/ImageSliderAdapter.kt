/*
 * Shows a pager of wallpaper images, one page per entry in the list, each page an inflated layout
 * holding an image, a spinner and a try-again button. The pager calls instantiateItem and
 * destroyItem to build and remove pages. Each page loads through loadImage, which shows the
 * spinner and hides the button; ImageLoaderListener then hides the spinner and shows the button
 * only on failure. Taps on the image toggle system UI, so the context must be an
 * ImageSliderActivity or the casts throw.
 */
package com.kk.footballwalls.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.constraint.ConstraintLayout
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.kk.footballwalls.R
import com.kk.footballwalls.activities.ImageSliderActivity
import com.kk.footballwalls.data.Image
import com.victor.loading.rotate.RotateLoading

import java.util.ArrayList

/**
 * The images list is read on each getCount and instantiateItem call, so the pager's position range
 * is 0 until images.size.
 */
class ImageSliderAdapter(private val context: Context, private val images: ArrayList<Image>) : PagerAdapter() {

    override fun isViewFromObject(view: View, o: Any): Boolean {
        // instantiateItem returns the page view itself as its key, so a plain equality check
        // matches a page to its key.
        return view == o as ConstraintLayout
    }

    override fun getCount(): Int {
        return images.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView: View = layoutInflater.inflate(R.layout.image_slider_item, container, false)


        itemView.tag = position

        val imageView = itemView.findViewById<ImageView>(R.id.slider_item_image)
        val try_agin_btn = itemView.findViewById<Button>(R.id.try_agin_btn)

        // prefer the hd url when there is one
        var url: String = images[position].url
        val url_hd: String? = images[position].url_hd
        // A null or empty url_hd falls back to url, so an entry with url_hd "" loads url.
        if (url_hd != null && url_hd.isNotEmpty()) {
            url = url_hd
        }

        loadImage(url, itemView)

        // set on click interface so we can hide actionbar, navbar and fullscreen
        try_agin_btn.setOnClickListener { loadImage(url, itemView) }
        imageView.setOnClickListener { (context as ImageSliderActivity).toggleSystemUI() }
        // This handler feeds pinch-zoom and also detects short taps, which toggle system UI again
        // on release.
        imageView.setOnTouchListener(ImageZoomTouchHandler(context))

        // The page must be added to the container and returned as its key; destroyItem later
        // removes that same view.
        container.addView(itemView)
        return itemView
    }

    fun loadImage(url: String, container: View) {
        val imageView = container.findViewById<ImageView>(R.id.slider_item_image)
        val loadingView = container.findViewById<RotateLoading>(R.id.slider_item_progress_bar)
        val try_agin_btn = container.findViewById<Button>(R.id.try_agin_btn)
        // start loading animation; ImageLoaderListener hides it when loading ends
        // also recover if try again btn was clicked
        loadingView.start()
        // Hiding the button first means a retry shows only the spinner until the listener reports
        // again.
        try_agin_btn.setVisibility(View.GONE)
        // Each call builds a fresh listener bound to this page, and a load that passes the 15000
        // ms timeout fails into onLoadFailed.
        Glide.with(context).load(url).listener(ImageLoaderListener(container)).apply(RequestOptions().timeout(15000)).into(imageView)
    }


    override fun destroyItem(container: ViewGroup, position: Int, o: Any) {
        container.removeView(o as ConstraintLayout)
    }

    inner class ImageZoomTouchHandler(context: Context) : ImageMatrixTouchHandler(context) {
        private var startX: Float = 0f
        private var startY: Float = 0f
        /**
         * Compared against raw touch coordinates, so it is measured in pixels on each axis
         * separately.
         */
        private val CLICK_ACTION_THRESHOLD = 200

        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            when (event?.getAction()) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.getX()
                    startY = event.getY()
                }

                MotionEvent.ACTION_UP -> {
                    val endX = event.getX()
                    val endY = event.getY()
                    // For example, a press at (100, 100) released at (250, 150) gives differences
                    // of 150 and 50, both within 200, so it counts as a click.
                    if (isAClick(startX, endX, startY, endY)) {
                        (context as ImageSliderActivity).toggleSystemUI()
                    }
                }
            }
            // Every event is still passed to the zoom handler, and its result decides whether the
            // event is consumed.
            return super.onTouch(view, event)
        }


        private fun isAClick(startX: Float, endX: Float, startY: Float, endY: Float): Boolean {
            val differenceX = Math.abs(startX - endX)
            val differenceY = Math.abs(startY - endY)
            // Only a difference above the threshold on either axis rules out a click, so a
            // difference of exactly 200 still counts.
            return !(differenceX > CLICK_ACTION_THRESHOLD || differenceY > CLICK_ACTION_THRESHOLD)
        }

    }

    // this will handle image loading issues
    inner class ImageLoaderListener(val container: View): RequestListener<Drawable> {

        /**
         * These views are looked up once, when the listener is built for a single load.
         */
        var image_view: ImageView = container.findViewById<ImageView>(R.id.slider_item_image)
        var loading_view: RotateLoading = container.findViewById<RotateLoading>(R.id.slider_item_progress_bar)
        var try_agin_btn: Button = container.findViewById<Button>(R.id.try_agin_btn)

        override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean): Boolean {
            loading_view.stop()
            loading_view.visibility = View.GONE

            try_agin_btn.visibility = View.VISIBLE
            // Returning false lets Glide go on with its normal failure handling on the target.
            return false
        }

        override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean): Boolean {
            loading_view.stop()
            loading_view.visibility = View.GONE

            try_agin_btn.visibility = View.GONE
            // Returning false lets Glide put the drawable into the ImageView itself.
            return false
        }

    }
}
