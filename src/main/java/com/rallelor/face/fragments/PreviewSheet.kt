/*
 * Shows a bottom sheet whose whole content is a CustomWebView built in code, and loads into it
 * each URL that the urlEvent of an AdStatus model emits. Android's fragment order drives it:
 * onCreate sets mModel, onCreateView builds and stores webView, and onViewCreated starts
 * observing.
 */
package com.rallelor.face.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import com.rallelor.face.utils.MediaUrlUtils
import com.rallelor.face.viewmodel.AdStatus
import com.rallelor.face.view.CustomWebView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PreviewSheet:BottomSheetDialogFragment() {
    var webView: CustomWebView? = null
    /**
     * Set in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var mModel:AdStatus

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer stops when the sheet's view is destroyed, and webView is null-checked
        // because only onCreateView sets it.
        mModel.urlEvent.observe(viewLifecycleOwner){
            webView?.loadUrl(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mModel = MediaUrlUtils.getViewModel(this, AdStatus::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // No layout is inflated: this WebView is the entire sheet, with JavaScript on and overview
        // mode with a wide viewport so pages are scaled to fit.
        val view = CustomWebView(context)
        with(view.settings){
            javaScriptEnabled =true
            allowContentAccess = true
            userAgentString = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0"
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        view.webChromeClient = WebChromeClient()
        // A plain WebViewClient makes followed links load inside this WebView rather than in
        // another app.
        view.webViewClient = WebViewClient()
        webView = view
        return view
    }
}
