// Stand-in for the RotateLoading widget, which no registry serves: an arc that spins while
// started.
package com.victor.loading.rotate

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class RotateLoading @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Colour and width are fixed and attrs is never read, unlike RotateLoading, which takes both
     * from XML attributes.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFC107")
        style = Paint.Style.STROKE
        strokeWidth = 6 * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
    }
    private val arcBounds = RectF()
    private var angle = 0f
    private var isStart = false

    fun start() {
        isStart = true
        visibility = VISIBLE
        invalidate()
    }

    fun stop() {
        isStart = false
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!isStart) return
        val inset = paint.strokeWidth
        arcBounds.set(inset, inset, width - inset, height - inset)
        canvas.drawArc(arcBounds, angle, 270f, false, paint)
        angle = (angle + 10f) % 360f
        postInvalidateOnAnimation()
    }
}
