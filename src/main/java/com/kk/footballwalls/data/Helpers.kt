/*
 * Top-level helpers for a wallpaper app, mostly working on the bitmap inside an ImageView's
 * BitmapDrawable: they set it as wallpaper, rotate it, crop it to the screen, or write it as JPEG
 * to share or save. Saving checks the storage permission first and, if it is missing, only asks
 * for it. Favorites are packed into and out of one delimited string, and a JSON catalog is parsed
 * into ImageDB with Gson. Each extension function just calls the top-level function of the same
 * name, and the only shared state is the constants at the end.
 */
package com.kk.footballwalls.data

import android.Manifest
import android.app.Activity
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.DisplayMetrics
import android.util.Log
import android.widget.ImageView
import android.widget.Toast

import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.gson.Gson
import com.kk.footballwalls.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.jetbrains.anko.alert
import org.jetbrains.anko.windowManager

/**
 * Sets a packaged drawable resource as wallpaper and reports success or failure only with a toast;
 * no error reaches the caller.
 */
fun setWallpaper(context: Context, resId: Int) {
    val wallpaperManager = WallpaperManager.getInstance(context.applicationContext)
    try {
        wallpaperManager.setResource(resId)
        Toast.makeText(context, "Image set as wallpaper successfully !", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Enable to set wallpaper !", Toast.LENGTH_SHORT).show()
    }
}

/**
 * True only when the stored consent status is NON_PERSONALIZED; personalized or unknown consent
 * gives false.
 */
fun nonPersonalizedAdsOnly(c: Context): Boolean {
    val consentInformation = ConsentInformation.getInstance(c)
    return consentInformation?.consentStatus == ConsentStatus.NON_PERSONALIZED;
}

fun setImageViewAsWallpaper(context: Context, image_view: ImageView): Boolean {
    try {
        val screenSize = getDisplayMetrics(context)
        // A drawable that is not a BitmapDrawable throws here, which the catch turns into false.
        val bitmap = (image_view.drawable as BitmapDrawable).bitmap
        mLog("Orignal size (" + bitmap.width + "x" + bitmap.height + " )")

        // resize bitmap for current screen
        val bitmapResized = Bitmap.createScaledBitmap(bitmap, screenSize.widthPixels, screenSize.heightPixels, true)
        mLog("New  size (" + bitmapResized.width + "x" + bitmapResized.height + " )")
        WallpaperManager.getInstance(context).setBitmap(bitmapResized)

        return true
    } catch (e: Exception) {
        e.printStackTrace()
        return false
    }

}

@Throws(IOException::class)
fun getImageUri(context: Context, imageView: ImageView): Uri {
    val bitmap = (imageView.drawable as BitmapDrawable).bitmap
    // The same name is used on every call, so each call overwrites the previous temporary image in
    // the internal cache.
    val imagePath = File(context.cacheDir, "tmp-" + APP_ID + ".jpeg")
    FileOutputStream(imagePath).use { outputStream ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        outputStream.flush()
    }
    // set the read permission
    imagePath.setReadable(true, false)
    return Uri.fromFile(imagePath)
}

fun rotateImage(image_view: ImageView, rotation: Float) {
    val matrix = Matrix()
    val imgDrawable = image_view.drawable
    // For 90 or 270 degrees the output swaps dimensions, so a 1080x1920 bitmap becomes 1920x1080;
    // it replaces the view's image, so repeated calls add up.
    matrix.postRotate(rotation)
    val bitmap = (imgDrawable as BitmapDrawable).bitmap
    val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

    image_view.setImageBitmap(rotatedBitmap)
}

fun getDisplayMetrics(context: Context): DisplayMetrics {
    val metrics = DisplayMetrics()
    context.windowManager.defaultDisplay.getMetrics(metrics);
    return metrics
}

/**
 * Scales the bitmap so it covers the screen while keeping its ratio, then cuts a screen-sized
 * piece from the middle.
 */
fun cropBitmapFromCenterAndScreenSize(context: Context, bitmap: Bitmap): Bitmap {
    //Get height and width of image
    val width = bitmap.width
    val height = bitmap.height

    // This value will help us to crop from center
    val bitmapRatio: Float
    val screenHeight: Float
    val screenWidth: Float
    val bitmapNewWidth: Int
    val bitmapNewHeight: Int
    val resizedBitmap: Bitmap
    val bitmapGapX: Int
    val bitmapGapY: Int
    val croppedBitmap: Bitmap

    // get screen height and width
    val metrics = DisplayMetrics()
    context.windowManager.defaultDisplay.getMetrics(metrics)

    screenHeight = metrics.heightPixels.toFloat()
    screenWidth = metrics.widthPixels.toFloat()

    mLog("Screen width : $screenWidth")
    mLog("Screen heigth : $screenHeight")

    // bitmap ratio
    bitmapRatio = width.toFloat() / height
    val screenRatio = screenWidth / screenHeight
    mLog("bitmap_ratio $bitmapRatio")
    mLog("screen_ratio $screenRatio")

    // resize the bitmap
    if (screenRatio > bitmapRatio) {
        bitmapNewWidth = screenWidth.toInt()
        bitmapNewHeight = (bitmapNewWidth / bitmapRatio).toInt()
    } else {
        bitmapNewHeight = screenHeight.toInt()
        bitmapNewWidth = (bitmapNewHeight * bitmapRatio).toInt()
    }

    // resize
    resizedBitmap = Bitmap.createScaledBitmap(bitmap, bitmapNewWidth, bitmapNewHeight, true)


    mLog("screenWidth $screenWidth")
    mLog("screenHeight $screenHeight")
    mLog("bitmapNewWidth $bitmapNewWidth")
    mLog("bitmapNewHeight $bitmapNewHeight")

    // get new x and y
    bitmapGapX = ((bitmapNewWidth - screenWidth) / 2.0f).toInt()
    bitmapGapY = ((bitmapNewHeight - screenHeight) / 2.0f).toInt()

    mLog("bitmapGapX $bitmapGapX")
    mLog("bitmapGapY $bitmapGapY")

    // crop from center
    croppedBitmap = Bitmap.createBitmap(resizedBitmap, bitmapGapX, bitmapGapY, screenWidth.toInt(), screenHeight.toInt())

    return croppedBitmap
}

fun shareImage(context: Context, imageView: ImageView): Boolean {
    try {
        val bitmap = getImageViewBitmap(imageView)
        // Writes to the external cache under a fixed name, so a new share overwrites the previous
        // file.
        val imagePath = File(context.externalCacheDir, "tmp-" + APP_ID + ".jpeg")
        FileOutputStream(imagePath).use { outputStream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.flush()
        }
        // set the read permission
        imagePath.setReadable(true, false)

        val newIntent = Intent(Intent.ACTION_SEND)
        // NEW_TASK lets the chooser start from a non-Activity context; true means the chooser was
        // launched, not that anything was shared.
        newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        newIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imagePath))
        newIntent.type = "image/jpeg"
        context.startActivity(Intent.createChooser(newIntent, "Share image via"))
        return true
    } catch (e: Exception) {
        e.printStackTrace()
        return false
    }

}

private fun getImageViewBitmap(imageview: ImageView): Bitmap {
    return (imageview.drawable as BitmapDrawable).bitmap
}

fun isNetworkConnected(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkInfo = connectivityManager.activeNetworkInfo
    // True only when the active network is connected.
    return networkInfo?.isConnected == true
}

/**
 * The JvmName is required because this extension compiles to the same JVM signature as
 * isNetworkConnected(Context) above; the other renamed extensions below exist for the same reason.
 */
@JvmName("isContextNetworkConnected")
fun Context.isNetworkConnected() = isNetworkConnected(this)

/**
 * Ends the process at once, without activity lifecycle callbacks.
 */
fun exit() {
    android.os.Process.killProcess(android.os.Process.myPid())
    System.exit(1)
}

fun saveImageToGallery(activity: Activity, image: ImageView) {
    // Without the permission this only asks for it and returns; nothing is saved, so the user must
    // trigger the save again after granting, with the result going to the activity under
    // PERMISSIONS_REQUEST_WRITE_EXTERNAL.
    if (!isPermissionGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_WRITE_EXTERNAL, activity.resources.getString(R.string.request_write_external_explanation))
        return;
    }

    try {
        val bitmap = (image.drawable as BitmapDrawable).getBitmap()
        val extr = Environment.getExternalStorageDirectory()
        val myDir = File(extr.absolutePath + "/" + APP_ID)
        myDir.mkdirs()
        // The millisecond timestamp gives each save its own file name, so saves do not overwrite
        // each other.
        val fname = "football_wallpaper_" + System.currentTimeMillis() + ".jpg"
        val file = File(myDir, fname)

        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
        }
        // Make it appear in Gallery
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = Uri.fromFile(file)
        activity.sendBroadcast(intent)
        Toast.makeText(activity, "Image saved successfully", Toast.LENGTH_SHORT).show()

    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(activity, "Enable to save file ", Toast.LENGTH_SHORT).show()
    }

}

fun isPermissionGranted(activity: Activity, permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Does nothing if the permission is already held; when the system advises a rationale, the request
 * waits until the user presses OK on the alert showing the explanation.
 */
fun requestPermission(activity: Activity, permission: String, idRequest: Int, explanation: String = "") {
    if (!isPermissionGranted(activity, permission)) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            activity.alert(explanation)
            {
                positiveButton(android.R.string.ok) {
                    ActivityCompat.requestPermissions(activity, arrayOf<String>(permission), idRequest)
                }
            }.show()
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf<String>(permission), idRequest)
        }

    }
}

/**
 * The field order is url, url_hd, description, joined by ";#", so favToImage must read them back
 * in that order.
 */
fun imageToFav(image: Image): String {
    return image.url + ";#" + image.url_hd + ";#" + image.description
}

@JvmName("imageToFavOf")
fun Image.imageToFav() = imageToFav(this)

fun favToImage(s: String): Image {
    val items = s.split(";#")
    // Indices are reordered to match the constructor (url, description, url_hd): "a;#b;#c" becomes
    // url a, url_hd b, description c; input with fewer than three parts throws.
    return Image(items[0], items[2], items[1])
}

fun mLog(m: String) {
    Log.d("MLOG", m)
}

@JvmName("mLogOf")
fun String.mLog() = mLog(this)

/**
 * Any Gson failure, such as malformed JSON, is logged and turned into null, so callers must handle
 * a null result.
 */
fun parseJsonData(json: String): ImageDB? {
    return try {
        val gson = Gson()
        gson.fromJson(json, ImageDB::class.java)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

}

@JvmName("parseJsonDataOf")
fun String.parseJsonData() = parseJsonData(this)

/**
 * Used in the cache file names and as the folder name for saved images.
 */
val APP_ID = "com.kk.footballwalls"
var FIRE_BASE_BASE_LINK = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT.appspot.com/o/football_wallpapers_v1.data?alt=media&token=YOUR_DOWNLOAD_TOKEN"
var PERMISSIONS_REQUEST_WRITE_EXTERNAL = 1
val FAVORITE_PREFS_NAME = "favorite_wallpapaers"
