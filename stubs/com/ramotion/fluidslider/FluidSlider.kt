// Stand-in for Ramotion FluidSlider: the real library is not served by any registry reachable here.
// A plain horizontal slider: a track and a round thumb showing the percentage.
package com.ramotion.fluidslider

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Draws a flat track with a round thumb that shows the position rounded to a whole percent, unlike
 * Ramotion's FluidSlider, which draws an animated fluid bubble. Only endTrackingListener is
 * offered; it fires on both ACTION_UP and ACTION_CANCEL.
 */
class FluidSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    /** 0..1 */
    var position: Float = 0.5f
        set(value) {
            val v = if (value.isNaN()) 0f else value.coerceIn(0f, 1f)
            if (v != field) { field = v; invalidate() }
        }

    var endTrackingListener: (() -> Unit)? = null

    private val dp = resources.displayMetrics.density
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xCF, 0xD8, 0xDC) }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x19, 0x76, 0xD2) }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER; textSize = 13 * dp }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(
        resolveSize((200 * dp).toInt() + paddingLeft + paddingRight, widthMeasureSpec),
        resolveSize((56 * dp).toInt() + paddingTop + paddingBottom, heightMeasureSpec),
    )

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        val r = minOf(h / 2, w / 2, 22 * dp).coerceAtLeast(0f)
        val cy = paddingTop + h / 2
        val half = maxOf(2 * dp, r / 5)
        val cx = paddingLeft + r + position * (w - 2 * r).coerceAtLeast(0f)
        canvas.drawRoundRect(paddingLeft.toFloat(), cy - half, width - paddingRight.toFloat(), cy + half, half, half, track)
        canvas.drawRoundRect(paddingLeft.toFloat(), cy - half, cx, cy + half, half, half, fill)
        canvas.drawCircle(cx, cy, r, fill)
        canvas.drawText(Math.round(position * 100).toString(), cx, cy - (text.descent() + text.ascent()) / 2, text)
    }

    private fun track(x: Float) {
        val w = (width - paddingLeft - paddingRight).toFloat()
        position = if (w <= 0f) 0f else (x - paddingLeft) / w
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                track(event.x)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                if (event.actionMasked == MotionEvent.ACTION_UP) { track(event.x); performClick() }
                endTrackingListener?.invoke()
            }
        }
        return true
    }
}
