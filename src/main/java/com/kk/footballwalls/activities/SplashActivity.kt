/*
 * Plays a splash animation while the image catalogue loads, then opens MainActivity with it. The
 * catalogue comes from a cached file if that file parses, and otherwise from the bundled asset on
 * a background thread. A two-second background wait followed by joining that thread ensures data
 * is final before it is shuffled and passed on.
 */
package com.kk.footballwalls.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.airbnb.lottie.LottieAnimationView
import com.kk.footballwalls.R
import com.kk.footballwalls.data.ImageDB
import com.kk.footballwalls.data.parseJsonData

import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Collections
import java.util.concurrent.Future

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

class SplashActivity : AppCompatActivity() {
    /**
     * This field is replaced only when a parse returns non-null, and its value when the wait ends
     * is sent under the key "data".
     */
    var data = ImageDB()
    /**
     * Stays null when the cache read succeeds, so onResume skips the join.
     */
    var assetLoad: Future<Unit>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }

    override fun onResume() {
        super.onResume()
        findViewById<LottieAnimationView>(R.id.animation_view).playAnimation()
        val f = File(cacheDir.absolutePath + getString(R.string.data_file_name))
        if(f.isFile) {
            if (!readDataFromCache(f)) {
                readDataFromAsset()
            }
        }else{
            readDataFromAsset()
        }
        doAsync {
            Thread.sleep(2000)
            // The asset is read in the background; its load ends before the shuffle.
            assetLoad?.get()
            uiThread {
                Collections.shuffle(data.images)
                startActivity<MainActivity>("data" to data)
                finish()
            }
        }
    }


    /**
     * Reads the file on the calling thread and returns false when parseJsonData gives null,
     * leaving data unchanged.
     */
    fun readDataFromCache(f : File) : Boolean {
        val res : String = InputStreamReader(FileInputStream(f)).use {
            it.readText()
        }
        var imgDb : ImageDB? = res.parseJsonData()
        if(imgDb != null){
            data = imgDb
            return true
        }
        return false
    }

    fun readDataFromAsset() {

        assetLoad = doAsync() {

            val res : String =
                application.assets.open(getString(R.string.data_file_name)).bufferedReader().use {
                    it.readText()
                }
            var imgDb : ImageDB? = res.parseJsonData()
            if(imgDb != null){
                data = imgDb
            }else{
                // After a failed parse, data keeps its earlier value, yet onResume still moves on
                // to MainActivity once its wait ends.
                uiThread {
                    alert(getString(R.string.enable_to_fetch_server_data)) {
                        positiveButton(android.R.string.ok) {  }
                    }.show()
                }
            }
        }
    }

}
