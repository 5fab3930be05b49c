/*
 * Adds picture-in-picture handling on top of the web host. enterPip puts the activity into a
 * floating window shaped to the video's aspect ratio. setPipLayout switches the pipVideo view
 * between filling the area with the pager hidden and a centered box over the visible pager. Every
 * other function forwards unchanged to WebHost.WebHostDefaults, so a PipHost activity can reach
 * all its screen helpers through this one object.
 */
package com.rallelor.face.k

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Rational
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.rallelor.face.view.CustomViewPager
import com.rallelor.face.view.VVideo
import com.greenlabs.miniface.R.id as ViewIds

interface PipHost : WebHost {
    object PipHostDefaults {
        fun updateNightMode(host: PipHost) {
            WebHost.WebHostDefaults.updateNightMode(host)
        }

        fun enterPip(host: PipHost) {
            if (host is AppCompatActivity) {
                // Only applies on Oreo and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // PiP is entered only while pipVideo is visible. The same view is read as a
                    // FrameLayout here and as a VVideo for its w and h.
                    if (host.findViewById<FrameLayout>(ViewIds.pipVideo).visibility == View.VISIBLE) {
                        try {
                            // With w=1920 and h=1080 the ratio is 16:9. The platform throws for
                            // ratios beyond about 2.39:1 or 1:2.39, and a zero h gives no finite
                            // ratio. Both failures land in the empty catch, leaving the activity
                            // as it is.
                            val pipBuilder = PictureInPictureParams.Builder()
                                .setAspectRatio(
                                    Rational(
                                        host.findViewById<VVideo>(ViewIds.pipVideo).w,
                                        host.findViewById<VVideo>(ViewIds.pipVideo).h
                                    )
                                )
                                .build()

                            host.enterPictureInPictureMode(pipBuilder)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }

        fun clearCache(host: PipHost) {
            WebHost.WebHostDefaults.clearCache(host)
        }

        fun selectTab(host: PipHost, view: View?) {
            WebHost.WebHostDefaults.selectTab(host, view)
        }

        fun requestDownload(host: PipHost, ss: String) {
            WebHost.WebHostDefaults.requestDownload(host, ss)
        }

        fun logDownload(host: PipHost, ss: String) {
            WebHost.WebHostDefaults.logDownload(host, ss)
        }

        fun highlightTab(host: PipHost, i: Int) {
            WebHost.WebHostDefaults.highlightTab(host, i)
        }

        fun setPipLayout(host: PipHost, bl: Boolean) {
            if (host is Activity) {
                // true gives the video the whole area: the pager is hidden, and the video is moved
                // to the origin and stretched to 100% of its constraints.
                if (bl) {
                    host.findViewById<CustomViewPager>(ViewIds.container).visibility = View.GONE
                    // params is the view's own LayoutParams object. Assigning it back and calling
                    // requestLayout makes the new percentages take effect.
                    val params = host.findViewById<FrameLayout>(ViewIds.pipVideo).layoutParams as ConstraintLayout.LayoutParams
                    host.findViewById<VVideo>(ViewIds.pipVideo).y = 0f
                    host.findViewById<VVideo>(ViewIds.pipVideo).x = 0f

                    // Percent sizes only apply where the layout sizes the view with percent-based
                    // match constraints.
                    params.matchConstraintPercentWidth = 1f
                    params.matchConstraintPercentHeight = 1f
                    params.horizontalBias = 0.5f
                    params.verticalBias = 0.5f

                    host.findViewById<VVideo>(ViewIds.pipVideo).layoutParams = params
                    host.findViewById<VVideo>(ViewIds.pipVideo).requestLayout()
                } else {
                    // false returns to a centered box at 90% width and 50% height, makes the
                    // background transparent, and shows the pager again after the layout request.
                    val params = host.findViewById<FrameLayout>(ViewIds.pipVideo).layoutParams as ConstraintLayout.LayoutParams

                    params.matchConstraintPercentWidth = 0.9f
                    params.matchConstraintPercentHeight = 0.5f

                    params.horizontalBias = 0.5f
                    params.verticalBias = 0.5f

                    host.findViewById<VVideo>(ViewIds.pipVideo).setBackgroundColor(Color.TRANSPARENT)
                    host.findViewById<VVideo>(ViewIds.pipVideo).layoutParams = params

                    host.findViewById<VVideo>(ViewIds.pipVideo).requestLayout()

                    host.findViewById<CustomViewPager>(ViewIds.container).visibility = View.VISIBLE
                }
            }
        }

        fun handleFileChooserResult(host: PipHost, i1: Int, i2: Int, intent: Intent?) {
            WebHost.WebHostDefaults.handleFileChooserResult(host, i1, i2, intent)
        }

        fun initActivity(host: PipHost) {
            WebHost.WebHostDefaults.initActivity(host)
        }

        fun stopPlayback(host: PipHost) {
            WebHost.WebHostDefaults.stopPlayback(host)
        }

        fun setupMainScreen(host: PipHost) {
            WebHost.WebHostDefaults.setupMainScreen(host)
        }

        fun setViewPagerEnabled(host: PipHost, enabled: Boolean?) {
            WebHost.WebHostDefaults.setViewPagerEnabled(host, enabled)
        }

        fun playVideo(host: PipHost, url: String) {
            WebHost.WebHostDefaults.playVideo(host, url)
        }

        fun attachWebView(host: PipHost, webView: WebView) {
            WebHost.WebHostDefaults.attachWebView(host, webView)
        }

        fun destroyAds(host: PipHost) {
            WebHost.WebHostDefaults.destroyAds(host)
        }
    }
}
