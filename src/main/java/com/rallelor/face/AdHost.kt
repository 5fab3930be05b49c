/*
 * Declares the state the activity keeps for pages, downloads, video and the ad banner, whose life
 * cycle is split into loadAds and destroyAds. AdHostDefaults holds no state: each helper takes the
 * host and either forwards to MainHostDefaults with it or calls back into one of the host's own
 * methods.
 */
package com.rallelor.face

import android.app.Activity
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageButton
import com.google.android.gms.ads.AdView
import com.greenlabs.miniface.R
import com.rallelor.face.k.AdsDelegate
import com.rallelor.face.k.MainHost.MainHostDefaults
import com.rallelor.face.k.MainHost.MainPagerAdapter
import com.rallelor.face.view.VVideo
import com.rallelor.face.viewmodel.AdStatus

/**
 * The activity's state and the ad banner's life cycle, over AdsDelegate, so that the activity is
 * the delegate that gives every web page its chrome client.
 */
interface AdHost : AdsDelegate {
    /**
     * URL waiting on the storage permission; requestDownload sets it before the grant arrives.
     */
    var pendingUrl: String?
    var inPictureInPicture: Boolean
    var mCustomView: View?
    var currentUrl: String
    var searchText: String?
    var adView: AdView?
    var playerHolder: AdStatus?
    var menuButton: AppCompatImageButton?
    var tabAdapter: MainPagerAdapter?

    fun destroyAds()

    fun loadAds()

    object AdHostDefaults {
        fun updateNightMode(host: AdHost) = MainHostDefaults.updateNightMode(host)

        fun clearCache(host: AdHost) = MainHostDefaults.clearCache(host)

        fun selectTab(host: AdHost, view: View?) = MainHostDefaults.selectTab(host, view)

        fun requestDownload(host: AdHost, url: String) = MainHostDefaults.requestDownload(host, url)

        fun logDownload(host: AdHost, url: String) = MainHostDefaults.logDownload(host, url)

        fun highlightTab(host: AdHost, i: Int) = MainHostDefaults.highlightTab(host, i)

        fun initActivity(host: AdHost) = MainHostDefaults.initActivity(host)

        // This and configureWebView call back into the host itself rather than going through
        // MainHostDefaults.
        fun setViewPagerEnabled(host: AdHost, enabled: Boolean?) = host.setViewPagerEnabled(enabled)

        fun configureWebView(host: AdHost, webView: WebView) = host.configureWebView(webView)

        /** Closes the floating video. */
        fun stopPlayback(host: AdHost) {
            (host as? Activity)?.findViewById<VVideo>(R.id.pipVideo)?.close()
        }

        fun destroyAds(host: AdHost) = host.destroyAds()
    }
}
