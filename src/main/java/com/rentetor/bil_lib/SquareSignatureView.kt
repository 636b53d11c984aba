package com.rentetor.bil_lib

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * The pad the cardholder signs on with a finger. A stroke that leaves the pad, when drawing outside is not
 * allowed, makes the signature invalid; so does one too small (isValidSize). Its listeners hear each stroke and
 * each invalid signature.
 */
class SquareSignatureView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface OnSignatureEventListener {
        fun onDrawingSignature()
        fun showSignatureError()
        fun notifySignatureReset(didReset: Boolean)
    }

    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 6f
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val listeners = mutableListOf<OnSignatureEventListener>()
    private var drawOutside = true
    private var invalidSignature = false

    /** The signature on white, or null when nothing is drawn or the pad has no size yet. */
    val bitmap: Bitmap?
        get() {
            if (!hasDrawn() || width == 0 || height == 0) return null
            val image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(image)
            canvas.drawColor(Color.WHITE)
            canvas.drawPath(path, paint)
            return image
        }

    fun addOnSignatureEventListener(listener: OnSignatureEventListener) {
        listeners.add(listener)
    }

    fun setDrawOutside(drawOutside: Boolean) {
        this.drawOutside = drawOutside
    }

    fun setIsInvalidSignature(invalid: Boolean) {
        invalidSignature = invalid
    }

    fun hasDrawn(): Boolean = !path.isEmpty

    /** Whether the signature covers at least a fifth of the pad's width; one that does not is reported. */
    fun isValidSize(): Boolean {
        val bounds = RectF()
        path.computeBounds(bounds, true)
        val valid = hasDrawn() && bounds.width() >= width / 5f
        if (hasDrawn() && !valid) listeners.forEach { it.showSignatureError() }
        return valid
    }

    fun clear() {
        path.reset()
        invalidSignature = false
        invalidate()
        listeners.forEach { it.notifySignatureReset(true) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (invalidSignature) return false
        if (!drawOutside && (event.x < 0 || event.y < 0 || event.x > width || event.y > height)) {
            invalidSignature = true
            listeners.forEach { it.showSignatureError() }
            return false
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> path.moveTo(event.x, event.y)
            MotionEvent.ACTION_MOVE -> path.lineTo(event.x, event.y)
            MotionEvent.ACTION_UP -> {
                path.lineTo(event.x, event.y)
                listeners.forEach { it.onDrawingSignature() }
            }
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path, paint)
    }
}
