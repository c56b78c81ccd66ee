// Stand-in for the pinchtozoom library, which no registry serves: a touch handler that scales the
// touched ImageView's image matrix with a pinch and moves it with a drag.
package com.bogdwellers.pinchtozoom

import android.content.Context
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.ImageView

open class ImageMatrixTouchHandler(context: Context) : View.OnTouchListener {
    private var imageView: ImageView? = null
    private val matrix = Matrix()
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scale and translation are never bounded here, unlike the library's handler, whose
            // matrix corrector keeps the image within scale and position limits.
            matrix.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
            imageView?.imageMatrix = matrix
            return true
        }
    })

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        val image = view as? ImageView ?: return false
        event ?: return false
        if (imageView !== image) {
            imageView = image
            matrix.set(image.imageMatrix)
            image.scaleType = ImageView.ScaleType.MATRIX
        }
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> if (event.pointerCount == 1 && !scaleDetector.isInProgress) {
                matrix.postTranslate(event.x - lastX, event.y - lastY)
                image.imageMatrix = matrix
                lastX = event.x
                lastY = event.y
            }
        }
        return true
    }
}
