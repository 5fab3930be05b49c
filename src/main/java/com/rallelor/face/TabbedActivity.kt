/*
 * Hosts a four-page pager (photos 0, home 1, watch 2, messages 3) with a sliding footer, a
 * floating button, a picture-in-picture video view and a web view. It implements PipHost mostly by
 * forwarding each call to PipHost.PipHostDefaults with itself as the argument. Those helpers share
 * state through the overridden properties: the pending download URL, the current URL, the ad view,
 * the view model, the selected menu button and the pager adapter. Rotating to landscape outside
 * picture-in-picture while an http URL is current opens a full-screen player and pauses the web
 * view. Back presses close the floating video first, then defer to the current page.
 */
package com.rallelor.face

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.ValueCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import com.rallelor.face.viewmodel.AdStatus
import com.rallelor.face.fragments.MenuFragment
import com.rallelor.face.fragments.WebFragment
import com.rallelor.face.k.PipHost
import com.rallelor.face.k.MainHost.MainPagerAdapter
import com.rallelor.face.view.CustomViewPager
import com.rallelor.face.view.VVideo
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.greenlabs.miniface.R
import android.webkit.WebView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class TabbedActivity : AppCompatActivity(), PipHost {
    /**
     * These overridden properties are the PipHost state that the delegated helpers read and write
     * through this activity.
     */
    override var filePathCallback: ValueCallback<Array<Uri>>? = null
    override var pendingUrl: String? = null
    override var inPictureInPicture: Boolean = false
    override var mCustomView: View? = null
    override var currentUrl: String = ""
    override var searchText: String? = ""
    override var adView: AdView? = null
    override var playerHolder: AdStatus? = null
    override var lastUrl: String? = ""
    override var uploadMessage: ValueCallback<Uri?>? = null
    override var photoPath: String? = null
    /**
     * Footer slide duration in milliseconds, used by both slideUp and slideDown.
     */
    private val animationDuration = 400L
    override var menuButton: AppCompatImageButton? = null
    override var tabAdapter: MainPagerAdapter? = null
    /**
     * Backing flag for isBusy and setLoading.
     */
    private var loading = false
    /**
     * Each access looks the view up again with findViewById, so these getters are usable only
     * after setContentView in onCreate.
     */
    private val container get() = findViewById<CustomViewPager>(R.id.container)
    private val foot get() = findViewById<View>(R.id.foot)
    private val fab get() = findViewById<FloatingActionButton>(R.id.fab)
    private val pip_video get() = findViewById<VVideo>(R.id.pipVideo)
    private val webv get() = findViewById<WebView>(R.id.webv)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initSettings runs before the layout is set, and initViews runs only after it has been
        // inflated.
        initSettings()
        setContentView(R.layout.activity_tabbed)
        initViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_tabbed, menu)
        return true
    }

    /**
     * Smooth-scrolls to page 2 and logs the click; the unused View parameter gives it a
     * click-handler signature, like home, message and photos.
     */
    fun watch(view: View) {
        container.setCurrentItem(2, true)
        logClick("watch")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        handleActivityResult(requestCode, resultCode, intent)
    }

    override fun onResume() {
        super.onResume()

        if (playerHolder != null) {
            // The view model is bound later through bindViewModel, so it may still be null when
            // the activity resumes.
            playerHolder?.checkAds()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // The settings item is consumed with no action, and every other item falls through to
            // the default handling.
            R.id.action_settings -> return true
        }

        return super.onOptionsItemSelected(item)
    }


    fun showFoot() {
        slideUp(foot)
    }


    fun home(view: View) {
        container.setCurrentItem(1, true)
        logClick("home")

    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration?) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        onPipChanged(isInPictureInPictureMode)
    }

    fun message(view: View) {
        container.setCurrentItem(3, true)
        logClick("messages")
    }

    fun photos(view: View) {
        container.setCurrentItem(0, true)
        logClick("photos")
    }

    fun hideFab() {
        fab.hide()
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
        pip_video.close()
    }

    private fun slideDown(child: View) {

        // Clears the shared CustomViewPager flag before animating, so the flag reads false while
        // the footer is still moving.
        CustomViewPager.footVisible = false
        child.clearAnimation()
        // Translating by the view's own height moves it fully below its laid-out position.
        child.animate().translationY(child.height.toFloat()).duration = animationDuration

    }


    override fun onConfigurationChanged(newConfig: Configuration) {

        super.onConfigurationChanged(newConfig)
        // isInPictureInPictureMode exists only from API 24, so older devices are always treated as
        // outside picture-in-picture.
        val outsidePip = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) !isInPictureInPictureMode else true

        if (outsidePip) {
            if (currentUrl.startsWith("http")) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    playInFullScreen(currentUrl)
                }
            }
        }

    }


    private fun playInFullScreen(url: String) {
        VideoFullScreen.start(this@TabbedActivity, url)
        // The web view is paused and stopped after the full-screen screen is launched.
        webv.onPause()
        webv.stopLoading()

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // An empty result array, as when the prompt is dismissed, returns early, which also keeps
        // grantResults[0] in range.
        if (grantResults.size == 0)
            return

        // 995 is the request code for the download permission; pendingUrl still holds the URL
        // that was pending when the prompt was shown.
        if (requestCode == 995 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Any exception from downloadFile is printed and swallowed, so a failed download does
            // not crash the permission callback.
            try {
                pendingUrl?.let { downloadFile(it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    fun slideUp(child: View) {

        CustomViewPager.footVisible = true
        child.clearAnimation()
        // Translation 0 returns the footer to its laid-out position, reversing slideDown.
        child.animate().translationY(0f).duration = animationDuration

    }

    fun hideFoot() {
        slideDown(foot)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        onUserLeave()
    }

    /**
     * Each tap shows a new MenuFragment under the tag "s".
     */
    fun onMenuButton(view: View) = MenuFragment().show(supportFragmentManager, "s")

    override fun onBackPressed() {
        // A visible floating video takes the back press; nothing else happens until it is gone.
        if (pip_video.visibility != View.GONE) {
            pip_video.close()
        } else {
            searchText = ""
            // If the adapter or the current fragment is null, the press is silently ignored.
            tabAdapter?.let {
                val fragment = it.getFragment(container.currentItem)
                fragment?.let {
                    if (fragment is WebFragment) {
                        // The web page decides first, and the activity's default back handling
                        // runs only when handleBack returns true.
                        val ok = fragment.handleBack()
                        if (ok)
                            super.onBackPressed()
                    } else {
                        // Non-web pages return to the home page without smooth scrolling instead
                        // of leaving the activity.
                        container.setCurrentItem(1)
                    }

                }
            }

        }
    }

    /**
     * The private wrappers below each forward to one PipHost.PipHostDefaults helper, passing this
     * activity as the host.
     */
    private fun initSettings() = PipHost.PipHostDefaults.initActivity(this)
    private fun initViews() = PipHost.PipHostDefaults.setupMainScreen(this)
    private fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) =
        PipHost.PipHostDefaults.handleFileChooserResult(this, requestCode, resultCode, intent)
    private fun onPipChanged(inPip: Boolean) {
        inPictureInPicture = inPip
        PipHost.PipHostDefaults.setPipLayout(this, inPip)
    }
    private fun releaseResources() {
        PipHost.PipHostDefaults.clearCache(this)
        PipHost.PipHostDefaults.destroyAds(this)
    }
    private fun onUserLeave() = PipHost.PipHostDefaults.enterPip(this)
    fun showTab(i: Int) = PipHost.PipHostDefaults.highlightTab(this, i)
    fun requestDownload(url: String) = PipHost.PipHostDefaults.requestDownload(this, url)
    fun attachWebView(webView: WebView) = PipHost.PipHostDefaults.attachWebView(this, webView)
    fun setPagingEnabled(enabled: Boolean) = PipHost.PipHostDefaults.setViewPagerEnabled(this, enabled)

    /**
     * downloadFile is also what the permission result calls once the storage request is granted.
     */
    override fun downloadFile(downloadUrl: String) = PipHost.PipHostDefaults.logDownload(this, downloadUrl)
    override fun loadUrl(searchString: String) = PipHost.PipHostDefaults.playVideo(this, searchString)
    override fun refreshUi() = PipHost.PipHostDefaults.updateNightMode(this)
    override fun colorAction(button: View?) = PipHost.PipHostDefaults.selectTab(this, button)
    override fun getViewModel() = playerHolder
    override fun bindViewModel(vm: AdStatus) { playerHolder = vm }
    override fun getSelectedButton() = menuButton
    override fun setSelectedButton(button: AppCompatImageButton) { menuButton = button }
    override fun getPagerAdapter() = tabAdapter
    override fun setPagerAdapter(adapter: MainPagerAdapter) { tabAdapter = adapter }
    /**
     * isBusy and setLoading read and write the same private flag, so the helpers see each other's
     * loading state.
     */
    override fun isBusy() = loading
    override fun setLoading(loading: Boolean) { this.loading = loading }
    override fun setPendingDownload(url: String?) { pendingUrl = url }
    /**
     * This does nothing until loadAds has stored an ad view.
     */
    override fun destroyAds() { adView?.destroy() }
    override fun loadAds() {
        // The ad view is looked up again and a fresh request is sent on every call, so repeated
        // calls reload the ad.
        adView = findViewById(R.id.adView)
        adView?.visibility = View.VISIBLE
        adView?.loadAd(AdRequest.Builder().build())
    }
}
