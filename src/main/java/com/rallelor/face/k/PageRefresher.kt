/*
 * Runs a deferred image scan for a WebView; any failure, including the cast to CustomWebView, is
 * printed and swallowed.
 */
package com.rallelor.face.k

import android.webkit.WebView
import com.rallelor.face.view.CustomWebView

class PageRefresher(
    private val webView: WebView
) : Runnable {

    override fun run() {
        try {
            (webView as CustomWebView).webViewFragment?.scanImages(webView.url)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
