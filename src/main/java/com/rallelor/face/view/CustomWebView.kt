package com.rallelor.face.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView
import com.rallelor.face.fragments.WebFragment
import java.util.Calendar

class CustomWebView : WebView {
    var webView: CustomWebView? = null

    /**
     * Only this constructor fills webView; the attribute constructor leaves it null.
     */
    constructor(context: Context?) : super(context!!) {
        webView = this
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {}

    var webViewFragment: WebFragment? = null

    fun setFragment(fragment: WebFragment?) {
        webViewFragment = fragment
    }

    /**
     * Overscrolling lets the pager swipe to the next page; a press turns that off again.
     */
    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        if (webViewFragment != null) {
            webViewFragment?.setPagingEnabled(true)
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
    }

    var startClickTime: Long = 0
    var MAX_CLICK_DURATION: Long = 300

    /**
     * The return value of super is ignored and true is always returned, so this view consumes
     * every touch sequence and keeps receiving its later events.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        super.onTouchEvent(event)
        when (event.action) {
            // A press stops the pager swiping, so the page itself scrolls.
            MotionEvent.ACTION_DOWN -> {
                startClickTime = Calendar.getInstance().timeInMillis
                webViewFragment?.setPagingEnabled(false)
            }
            MotionEvent.ACTION_UP -> {
                // A press shorter than MAX_CLICK_DURATION counts as a click
                val clickDuration: Long = Calendar.getInstance().timeInMillis - startClickTime
                if (clickDuration < MAX_CLICK_DURATION) {
                    super.performClick()
                }
            }
        }
        return true
    }
}
