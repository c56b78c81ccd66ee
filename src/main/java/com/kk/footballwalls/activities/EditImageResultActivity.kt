/*
 * Shows an edited image received by Uri, sets it as the wallpaper as soon as the screen opens, and
 * offers save and share actions from a floating action menu. Tapping the image switches between
 * immersive full screen and visible system bars, and isFullScreen records which state was applied
 * last.
 */
package com.kk.footballwalls.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.kk.footballwalls.R
import com.kk.footballwalls.data.saveImageToGallery
import com.kk.footballwalls.data.setImageViewAsWallpaper
import com.kk.footballwalls.data.shareImage

import java.util.Timer
import java.util.TimerTask

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class EditImageResultActivity() : AppCompatActivity() {

    companion object {
        /**
         * Stores the Uri as the intent's data rather than as an extra, because that is where setUp
         * reads it.
         */
        fun startWithUri(context: Context, uri: Uri) {
            val intent = Intent(context, EditImageResultActivity::class.java)
            intent.data = uri
            context.startActivity(intent)
        }
    }

    var progressing = false
    /**
     * True after hideSystemUI and false after showSystemUI; toggleSystemUI reads it to choose the
     * opposite state.
     */
    var isFullScreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_image_result)

        // Must run after setContentView, since every step looks up views by id in the inflated
        // layout.
        setUp()

    }

    fun setUp() {

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val uri = intent.data
        val resultView = findViewById<ImageView>(R.id.result)
        // The !! throws if the activity starts without intent data; startWithUri always sets it.
        resultView.setImageURI(uri!!)

        findViewById<ImageView>(R.id.result).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                toggleSystemUI()
            }
        })

        findViewById<FloatingActionMenu>(R.id.result_slider_action_menu).setClosedOnTouchOutside(true)
        findViewById<FloatingActionMenu>(R.id.result_slider_action_menu).open(true)
        // The wallpaper is applied on setup rather than from a button, so each creation of this
        // screen changes the wallpaper.
        setResultAsWallpaper()

        findViewById<FloatingActionButton>(R.id.action_download).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                saveImageToGallery(this@EditImageResultActivity,findViewById(R.id.result))
                findViewById<FloatingActionMenu>(R.id.result_slider_action_menu).close(true)
            }
        })

        findViewById<FloatingActionButton>(R.id.action_share).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<FloatingActionMenu>(R.id.result_slider_action_menu).close(true)
                shareImage(this@EditImageResultActivity, findViewById(R.id.result))

            }
        })

        // This hides the system bars 1500 ms after setup. TimerTask runs on a timer thread, so the
        // view change is posted back to the UI thread; the timer then ends its thread.
        val timer = Timer()
        timer.schedule(object : TimerTask(){
            override fun run() {
                runOnUiThread(object: Runnable{
                    override fun run() = hideSystemUI()
                })
                timer.cancel()
            }
        },1500)
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // Handles the up arrow enabled at the top of setUp by closing the screen; the inner
            // return true leaves the method directly.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun setResultAsWallpaper() {
        // Runs setImageViewAsWallpaper on a background thread, then posts a success or error toast
        // to the UI thread depending on the Boolean it returns.
        doAsync {

            val ret = setImageViewAsWallpaper(this@EditImageResultActivity,findViewById<ImageView>(R.id.result))

            progressing = false

            uiThread {

                if (ret) {
                    val toast =
                            Toast.makeText(this@EditImageResultActivity, R.string.set_wallpapers_success_msg, Toast.LENGTH_SHORT)
                    toast.show()

                } else {
                    val toast = Toast.makeText(this@EditImageResultActivity,R.string.set_wallpapers_error_msg,Toast.LENGTH_SHORT)
                    toast.show()
                }

            }
        }
    }

    /**
     * The first tap after the timer has hidden the bars finds isFullScreen true and brings the
     * bars back.
     */
    fun toggleSystemUI(){
        if (isFullScreen){
            showSystemUI()
        }else{
            hideSystemUI()
        }
    }

    fun hideSystemUI(){
        val container = findViewById<ConstraintLayout>(R.id.editimage_result_container)
        // Both methods use the same three LAYOUT flags, so the content is always laid out as if
        // the bars were absent and does not jump when they show or hide; IMMERSIVE keeps the bars
        // hidden during touches until an edge swipe.
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        container.systemUiVisibility = flags
        isFullScreen = true
    }

    fun showSystemUI(){
        val container = findViewById<ConstraintLayout>(R.id.editimage_result_container)
        // Only the layout flags remain, so the status and navigation bars appear over the content.
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        container.systemUiVisibility = flags
        isFullScreen = false
    }
}
