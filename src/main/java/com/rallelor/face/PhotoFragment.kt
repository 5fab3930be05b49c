package com.rallelor.face

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import app.core.base.ui.BaseDialogFragment
import com.greenlabs.miniface.R

/**
 * A simple [Fragment] subclass.
 * Use the [PhotoFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PhotoFragment : BaseDialogFragment() {

    override val layoutId: Int = R.layout.photo

    /**
     * Pause and resume are forwarded to the WebView, and the ?. calls skip this when there is no
     * view.
     */
    override fun onPause() {
        super.onPause()
        view?.findViewById<WebView>(R.id.web)?.onPause()
    }

    override fun onResume() {
        super.onResume()
        view?.findViewById<WebView>(R.id.web)?.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments nothing is loaded, and the WebView keeps its default settings.
        if (arguments != null) {
            val photoUrl = arguments?.getString(ARG_URL)
            val webView = requireView().findViewById<WebView>(R.id.web)
            // Pinch zoom works without on-screen controls, and overview mode with a wide viewport
            // fits the page to the screen width.
            webView.settings.builtInZoomControls = true
            webView.settings.displayZoomControls = false
            webView.settings.javaScriptEnabled = true
            webView.settings.allowFileAccess = true
            webView.settings.loadWithOverviewMode = true
            webView.settings.useWideViewPort = true
            webView.webChromeClient = WebChromeClient()
            webView.webViewClient = WebViewClient()
            photoUrl?.let {
                if (photoUrl.contains("file://")) {
                    // The url is placed inside an HTML attribute, so it is escaped first
                    val finalHtml =
                        "<html><head><style>div img {\n" +
                                "    position:absolute;\n" +
                                "    top:0;\n" +
                                "    left:0;\n" +
                                "    right:0;\n" +
                                "    bottom:0;\n" +
                                "    margin:auto;\n" +
                                "}</style></head><body style=\"background-color:black;\"><div> <img src=\"${TextUtils.htmlEncode(it)}\"> </div> </body></html>"

                    // Auto margins on all four sides of the absolutely positioned image centre it
                    // on the page.
                    webView.loadDataWithBaseURL("", finalHtml, "text/html", "utf-8", "");
                } else {
                    webView.loadUrl(photoUrl)
                }
            }

        }


    }

    companion object {

        private const val ARG_URL = "key_url"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment PhotoFragment.
         */
        fun newInstance(url: String): PhotoFragment {
            // The URL is kept in the arguments bundle under key_url, so onViewCreated can read it
            // back, also after the fragment is recreated.
            val bundle = Bundle()
            bundle.putString(ARG_URL, url)
            val fragment = PhotoFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
