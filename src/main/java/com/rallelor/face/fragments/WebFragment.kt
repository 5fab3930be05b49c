package com.rallelor.face.fragments

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.rallelor.face.TabbedActivity
import com.rallelor.face.VideoFullScreen
import com.rallelor.face.logEvent
import com.rallelor.face.showMediaMenu
import com.rallelor.face.view.CustomWebView
import com.rallelor.face.view.VVideo
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.greenlabs.miniface.R

class WebFragment:BaseFragment() {

    /**
     * Set when a link goes to an external app; onResume then goes back one page and clears it, but
     * it stays set while the WebView has no history.
     */
    private var pendingBack = false
    private val baseUrl = "facebook.com/"
    private var homeUrl = ""
    override val layoutResId: Int
        get() = R.layout.fragment_tab

    /**
     * Takes what a scanImages script returns. It arrives JSON-quoted, so the quotes are stripped
     * and the text is split on the "?a??" marker placed before each entry. Thumbnail sizes and
     * "static" links are skipped, and the empty first piece is then dropped by openLink.
     */
    private val linkCallback = ValueCallback<String?> { s ->
        s?.replace("\"","")?.split("?a??")?.forEach {
            if (!it.contains("/p160x160/") && !it.contains("/p80x80/") && !it.contains("240x240/") && !it.contains("static")) it.openLink()
        }
    }

    /**
     * The last .mp4 URL handled in onLoadResource, used to skip the same URL loaded again in a
     * row.
     */
    private var currentUrl = ""
    private val dependency get() = tabbedActivity
    // URL endings for which page scanning is skipped
    private val skipExtensions = arrayListOf("om/", "ges", "com", "php")

    companion object Factory{
        // The path is kept in the arguments under "param1", which survive recreation of the
        // fragment, and onCreate reads it back into homeUrl.
        fun newInstance(param1: String): WebFragment {
            val fragment = WebFragment()
            val args = Bundle()
            args.putString("param1", param1)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate (savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        // With no arguments, homeUrl stays empty and is not logged.
        arguments?.let {
            homeUrl = baseUrl +it.getString("param1")
            val p1 = Bundle()
            p1.putString("visited", homeUrl)
            logEvent(context, "urlData",p1)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webView = requireView().findViewById<CustomWebView>(R.id.web)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh).setOnRefreshListener {
            // Swipe-to-refresh loads the home page, not the page currently shown.
            requireView().findViewById<CustomWebView>(R.id.web).loadUrl("https://m.$homeUrl")
            // The spinner is cleared after a fixed second, not when the page finishes loading;
            // a view destroyed meanwhile has no spinner left to clear.
            requireView().findViewById<CustomWebView>(R.id.web).postDelayed({
                activity?.runOnUiThread {
                    val layout = view?.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
                    layout?.isRefreshing = false
                }
            }, 1000)

        }

        with(viewModel){
            imageList.observe(viewLifecycleOwner){
                val fab = requireView().findViewById<FloatingActionButton>(R.id.fab)
                // The button is shown only while at least one media link has been collected.
                if (it.size==0) fab.hide() else fab.show()
            }
            textSize.observe(viewLifecycleOwner){
                // The textSize value is doubled into a percent zoom, so 50 gives 100, the normal
                // size.
                requireView().findViewById<CustomWebView>(R.id.web).settings.textZoom = it*2
            }
            // Only the tab at position 1 follows urlEvent, so one shared URL is not loaded in
            // every tab.
            if (position==1){
                urlEvent.observe(viewLifecycleOwner){
                    requireView().findViewById<CustomWebView>(R.id.web).loadUrl(it)
                }
            }
        }

        // Back first walks the WebView's history and consumes the key on release; with no history,
        // or on key down, false lets the key pass on.
        webView.setOnKeyListener { _: View, keyCode: Int, event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                val web = requireView().findViewById<CustomWebView>(R.id.web)
                if (web.canGoBack()) {
                    web.goBack()
                    return@setOnKeyListener true
                }
            }
            false
        }
        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            val links = getLinkList()
            // Only the first collected link is offered, and the two lambdas given to showMediaMenu
            // resume and pause the WebView. With nothing collected, the button hides itself.
            if (links.size > 0) {
                val s = links.first()
                showMediaMenu(activity, s, {
                    getView()?.findViewById<CustomWebView>(R.id.web)?.onResume()
                }, {
                    requireView().findViewById<CustomWebView>(R.id.web).onPause()
                })
            } else it.visibility = View.GONE
        }

        activity?.registerForContextMenu(webView)
        webView.setFragment(this)
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        webView.settings.allowContentAccess = true
        webView.settings.javaScriptEnabled = true
        // mediaPlaybackRequiresUserGesture exists from API 17, and turning it off lets media start
        // without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) webView.settings.mediaPlaybackRequiresUserGesture =
            false
        webView.settings.domStorageEnabled = true
        applyUserAgent()
        // Only night mode turns on force dark; light or undefined modes leave the pages as they
        // are.
        when (context?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)) {
            Configuration.UI_MODE_NIGHT_YES -> {
                enableForceDark(webView)
            }
            Configuration.UI_MODE_NIGHT_NO -> {
                // Night mode is not active, we're using the light theme
            }
        }
        dependency?.attachWebView(webView)
        webView.webViewClient = object : WebViewClient() {
            override fun onLoadResource(view: WebView, url: String) {
                // Static resources go straight to default handling and skip every media check.
                if (url.contains("static")){
                    super.onLoadResource(view,url)
                    return
                }
                try {

                    if (url.contains(".mp4")) {
                        // checkAds runs for each .mp4 request, repeats included, before the repeat
                        // check.
                        viewModel.checkAds()
                        // Compares against the last .mp4 handled here, so the same link loaded
                        // again in a row is handled once.
                        if (url != getCurrentUrl()) {
                            currentUrl = url
                            // The cast expects a TabbedActivity host; if it fails, or anything
                            // else in this block throws, the catch only does default handling.
                            val activity = requireActivity() as TabbedActivity
                            activity.currentUrl = url

                            // While the pipVideo view is visible, the new URL is also loaded into
                            // it directly.
                            if (activity.findViewById<VVideo>(R.id.pipVideo).visibility == View.VISIBLE)
                                activity.loadUrl(url)

                            url.openLink()
                        }
                    } else {
                        super.onLoadResource(view, url)
                    }
                }catch (e:Exception){
                    super.onLoadResource(view,url)
                    return
                }
                if (url.contains("static")||url.contains("80x80")||url.contains(
                        "80x80"
                    )||url.contains("74x74")||url.contains("48x48")||url.contains("111x111")||url.contains("240x240"))super.onLoadResource(view,url)
                else if (url.contains("p")){
                    val s = url.split("/")
                    if (s.size>9&&s[8].contains("p"))super.onLoadResource(view,url)
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                try {
                    // A URL containing xx.fbcdn.net opens VideoFullScreen, and the tab's WebView
                    // is paused and stopped.
                    if (url.contains("xx.fbcdn.net")) {
                        VideoFullScreen.start(requireContext(), url)
                        val webView1 = requireView().findViewById<CustomWebView>(R.id.web)
                        webView1.onPause()
                        webView1.stopLoading()
                    }
                    // Site links are loaded here once and outside links go to an external app, so
                    // true keeps WebView from loading either again.
                    if (url.contains("facebook.com")) view.loadUrl(url) else {
                        // startActivity throws when no app can handle the link; the catch then
                        // returns false and the WebView loads the link itself.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        pendingBack = true
                        requireView().findViewById<CustomWebView>(R.id.web).stopLoading()
                    }
                    return true
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                return false
            }
        }
        webView.loadUrl("https://m.$homeUrl")
    }

    /**
     * Returns to the home page only when the current URL contains login.php; with no view, nothing
     * happens.
     */
    fun reloadIfLoginPage(){
        val webView = view?.findViewById<CustomWebView>(R.id.web)
        if (webView!=null&&webView.url?.contains("login.php") == true){
            webView.loadUrl("https://m.$homeUrl")
        }
    }

    fun getCurrentUrl():String?{
        return currentUrl
    }

    /**
     * Returns true when the caller should handle back: when there is no view, or on the home page
     * with no history. It returns false when back was handled here. On any other page, back jumps
     * straight to home rather than one step back.
     */
    fun handleBack():Boolean{
        val web = view?.findViewById<CustomWebView>(R.id.web)
        if (web!=null){
            // The home page is the one loaded at start, "https://m." + homeUrl.
            if (web.url=="https://m.$homeUrl"){
                return if (web.canGoBack()) {
                    web.goBack()
                    false
                }else true
            }else {
                web.loadUrl("https://m.$homeUrl")
                return false
            }
        }else return true
    }

    fun scanImages(extra: String?) {
        val web = view?.findViewById<CustomWebView>(R.id.web)
        if (web != null && extra != null) {
            val substring = extra.substring(extra.length - 3, extra.length)
            if (skipExtensions.contains(substring)) {
                return
            }
            // On photo pages, links whose href holds ".jpg?" or "view_full_size" are joined, each
            // prefixed with "?a??".
            if (extra.contains("?photo_id") || extra.contains("book.com/photo.php?") || extra.contains(
                    "photos"
                )
            ) {
                web.evaluateJavascript(
                    "(function() {" +
                            "var linkList = document.getElementsByTagName('a');" +
                            "var a=''; for(var i = 0; i< linkList.length; i++)" +
                            "{if(linkList[i].href.includes('.jpg?') || linkList[i].href.includes('view_full_size') )a+='?a??'+linkList[i].href;} " +
                            "return a; " +
                            "})();", linkCallback
                )
            }
            // On photo_id and story-viewer pages, every image src is collected. A photo_id page
            // runs both scripts, and linkCallback handles each result.
            if (extra.contains("?photo_id")||extra.contains(".com/stories/view_tra")) {
                web.evaluateJavascript(
                    "(function() {" +
                            "var links = document.getElementsByTagName('img');" +
                            "var tt=''; for(var i = 0; i< links.length; i++)" +
                            "{tt+='?a??'+links[i].src;} " +
                            "return tt; " +
                            "})();", linkCallback
                )
            }
        }
    }

    fun setPagingEnabled(enabled:Boolean){
        dependency?.setPagingEnabled(enabled)
    }

    /**
     * Re-attaches this fragment to the WebView, resumes it and checks ads. After an external link,
     * it goes back one page once there is history to go back to.
     */
    override fun onResume(){
        super.onResume()
        val webView = requireView().findViewById<CustomWebView>(R.id.web)
        webView.setFragment(this)
        webView.onResume()
        viewModel.checkAds()
        if (pendingBack){
            if (webView.canGoBack()){
                webView.goBack()
                pendingBack = false
            }
        }
    }

    override fun onPause(){
        super.onPause()
        // Pausing the WebView with the fragment stops its page activity while the tab is not
        // shown.
        requireView().findViewById<CustomWebView>(R.id.web).onPause()
    }


    /**
     * Gives an empty list while imageList has no value yet.
     */
    private fun getLinkList(): List<String> = viewModel.imageList.value ?: ArrayList()

    /**
     * Picks a fixed user agent string by API level: one above M, one above KITKAT up to M, and one
     * for KITKAT and below. It uses requireView, so the view must already exist.
     */
    private fun applyUserAgent(){
        val sdk = Build.VERSION.SDK_INT
        val web = requireView().findViewById<CustomWebView>(R.id.web)
        if (sdk>Build.VERSION_CODES.M){
            web.settings.userAgentString =
                "Mozilla/5.0 (X11; CrOS armv7l 13310.76.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.108 Safari/537.36"

        }else if (sdk>Build.VERSION_CODES.KITKAT){
            web.settings.userAgentString = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/44.0.2403.157 Safari/537.36"
        }else{
            web.settings.userAgentString = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/14.0.253.0 Safari/532.5"
        }
    }

    private fun enableForceDark(view:WebView){
        // Force dark is used only where the WebView supports FORCE_DARK; otherwise pages keep
        // their own colors.
        if(WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(view.settings, WebSettingsCompat.FORCE_DARK_ON);
        }
    }

    /**
     * Drops null or empty strings, anything containing "null" and anything containing "gif?c";
     * every other URL goes to collectImageUrls.
     */
    private fun String?.openLink(){
        if (this==null||this.isEmpty()) return
        if (this.contains("null")) return
        if (this.contains("gif?c")) return
        return viewModel.collectImageUrls(this,requireActivity())
    }
}
