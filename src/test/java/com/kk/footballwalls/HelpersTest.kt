/*
 * Checks the helpers in the data package directly, without activities: centre cropping to screen
 * size, the favourite string encoding and its inverse, and parsing of bad catalogue text.
 */
package com.kk.footballwalls

import android.graphics.Bitmap
import com.kk.footballwalls.data.Image
import com.kk.footballwalls.data.cropBitmapFromCenterAndScreenSize
import com.kk.footballwalls.data.favToImage
import com.kk.footballwalls.data.imageToFav
import com.kk.footballwalls.data.parseJsonData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HelpersTest : AppTestBase() {

    @Test
    fun aBitmapCroppedFromItsCentreHasTheScreensSize() {
        val screen = app.resources.displayMetrics
        // A square 100x100 source must come out at the screen's size whatever the screen's shape.
        val cropped = cropBitmapFromCenterAndScreenSize(app, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
        assertEquals(screen.widthPixels to screen.heightPixels, cropped.width to cropped.height)
    }

    @Test
    fun aFavouriteReadsBackAsTheImageItWasStoredFrom() {
        val image = Image("https://x.test/a.png", "Derby day", "https://x.test/a_hd.png")
        // The encoding joins url, HD url and description with ";#" in that order, and favToImage
        // must turn it back into an equal Image.
        assertEquals("https://x.test/a.png;#https://x.test/a_hd.png;#Derby day", image.imageToFav())
        assertEquals(image, favToImage(image.imageToFav()))
    }

    @Test
    fun catalogueTextThatDoesNotParseGivesNull() {
        assertNull("{ images: [".parseJsonData())
    }
}
