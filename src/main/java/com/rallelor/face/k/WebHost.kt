/*
 * Extends the ad host with a busy flag, a loading setter and access to the main pager adapter, and
 * builds the main screen. setupMainScreen first binds an activity-scoped AdStatus model. It then
 * observes the model's ad, progress and file-URL streams to drive ad loading, the progress bar,
 * the DiskFragment dialog and page loads, and finally builds the pager on position 1 with the home
 * button selected. handleFileChooserResult answers whichever WebView upload callback the host
 * holds, and playVideo feeds a URL to the pipVideo view. All other functions forward to
 * AdHost.AdHostDefaults.
 */
package com.rallelor.face.k

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager.widget.ViewPager
import com.akexorcist.roundcornerprogressbar.TextRoundCornerProgressBar
import com.rallelor.face.AdHost
import com.rallelor.face.AppUsage
import com.rallelor.face.data.MiniData
import com.rallelor.face.fragments.DiskFragment
import com.rallelor.face.fragments.WebFragment
import com.rallelor.face.k.MainHost.MainPagerAdapter
import com.rallelor.face.viewmodel.AdStatus
import com.rallelor.face.requestAudioFocus
import com.rallelor.face.view.CustomViewPager
import com.rallelor.face.view.VVideo
import com.greenlabs.miniface.R.id as ViewIds
import androidx.lifecycle.ViewModelProvider

interface WebHost : AdHost {
    /**
     * isBusy gates the disk dialog in setupMainScreen. setLoading gets false when the progress bar
     * reappears, and true when a URL is loaded or progress reaches 90.
     */
    fun isBusy(): Boolean

    fun setLoading(loading: Boolean)

    fun getPagerAdapter(): MainPagerAdapter?

    fun setPagerAdapter(adapter: MainPagerAdapter)

    object WebHostDefaults {
        fun updateNightMode(host: WebHost) {
            AdHost.AdHostDefaults.updateNightMode(host)
        }

        fun clearCache(host: WebHost) {
            AdHost.AdHostDefaults.clearCache(host)
        }

        fun selectTab(host: WebHost, view: View?) {
            AdHost.AdHostDefaults.selectTab(host, view)
        }

        fun requestDownload(host: WebHost, ss: String) {
            AdHost.AdHostDefaults.requestDownload(host, ss)
        }

        fun logDownload(host: WebHost, ss: String) {
            AdHost.AdHostDefaults.logDownload(host, ss)
        }

        fun highlightTab(host: WebHost, i: Int) {
            AdHost.AdHostDefaults.highlightTab(host, i)
        }

        fun handleFileChooserResult(host: WebHost, i1: Int, i2: Int, intent: Intent?) {
            // From API 21 the chooser result goes to filePathCallback as a URI array. Older
            // versions use uploadMessage with a single URI and request code 101.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                var results: Array<Uri>? = null
                // Only RESULT_OK for request code 1 yields URIs. A cancel, or RESULT_OK with
                // another code such as 2, leaves results null, and the callback then receives
                // null.
                if (i2 == Activity.RESULT_OK && i1 == 1) {
                    if (host.filePathCallback == null) {
                        return
                    }
                    if (intent == null) {
                        // With no returned intent, the URI is built from the stored photoPath
                        // instead.
                        if (host.photoPath != null) {
                            results = arrayOf(Uri.parse(host.photoPath))
                        }
                    } else if (intent.dataString != null) {
                        results = arrayOf(Uri.parse(intent.dataString))
                    }
                }
                // The callback is answered and then cleared, so each chooser request gets exactly
                // one answer and the next one starts with an empty slot.
                host.filePathCallback?.onReceiveValue(results)
                host.filePathCallback = null
            } else if (i1 == 101) {
                if (host.uploadMessage == null) {
                    return
                }
                // A cancel or a missing intent sends null.
                val result = if (intent == null || i2 != Activity.RESULT_OK) null else intent.data
                host.uploadMessage?.onReceiveValue(result)
                host.uploadMessage = null
            }
        }

        fun setupMainScreen(host: WebHost) {
            val act = (host as? AppCompatActivity) ?: return
            // Ads are torn down before the model is bound and observers are added.
            host.destroyAds()

            // Scoped to the activity, so a recreated activity after a configuration change gets
            // the same AdStatus back.
            val adVM = ViewModelProvider(act).get(AdStatus::class.java)
            // The cast holds because act is this same host and every AppCompatActivity is a
            // LifecycleOwner; observers are dropped when it is destroyed.
            val owner = host as LifecycleOwner

            adVM.adShown.observe(owner) { status ->
                if (status) {
                    host.loadAds()
                }
            }

            // The observers below reach the model through getViewModel(), so they attach only if
            // the host returns the model bound here.
            host.bindViewModel(adVM)

            // Page progress drives the progress bar and the disk dialog
            host.getViewModel()?.progress?.observe(owner) { progress ->
                val ptBar = act.findViewById<TextRoundCornerProgressBar>(ViewIds.progressBar) ?: return@observe
                // A value from 1 to 30 arriving while the bar is hidden, such as 12, makes the bar
                // visible again and clears the loading flag.
                if (progress >= 1 && progress <= 30) {
                    if (ptBar.visibility == View.GONE) {
                        ptBar.visibility = View.VISIBLE

                        host.setLoading(false)
                    }
                }
                ptBar.setProgressText("" + progress.toInt())
                val currentProgress = progress.toInt()
                ptBar.setProgress(currentProgress.toFloat())

                // From 90 to 101, and only while isBusy() is false, loading is set at once. Then,
                // 600 ms later on the main thread, the DiskFragment dialog opens and the bar is
                // hidden.
                if (progress >= 90 && progress <= 101 && !host.isBusy()) {
                    host.setLoading(true)

                    Handler(Looper.getMainLooper()).postDelayed({
                        val mFragment = DiskFragment()
                        mFragment.show(act.supportFragmentManager, "dsd")

                        // Hide progress bar
                        ptBar.visibility = View.GONE
                    }, 600)
                }
            }

            // Each URL emitted here marks the host as loading and goes to loadUrl.
            host.getViewModel()?.fileEvent?.observe(owner) { url ->
                host.setLoading(true)
                host.loadUrl(url)
            }

            host.getViewModel()?.textSize?.value = MiniData.textSize

            host.setPagerAdapter(MainPagerAdapter(act.supportFragmentManager))

            // From the third run on, two pages on each side stay alive. Earlier runs pass 0, which
            // a plain ViewPager raises to its minimum of 1.
            if (AppUsage.getRunCount() > 2) {
                act.findViewById<CustomViewPager>(ViewIds.container).setOffscreenPageLimit(2)
            } else {
                act.findViewById<CustomViewPager>(ViewIds.container).setOffscreenPageLimit(0)
            }

            act.findViewById<CustomViewPager>(ViewIds.container).setAdapter(host.getPagerAdapter())

            act.findViewById<CustomViewPager>(ViewIds.container).addOnPageChangeListener(object :
                ViewPager.OnPageChangeListener {
                // getFragment returns the fragment the pager holds at i, the one shown there.
                override fun onPageScrolled(i: Int, v: Float, i2: Int) {
                    val fragment = host.getPagerAdapter()?.getFragment(i)
                    if (fragment is WebFragment) {
                        fragment.reloadIfLoginPage()
                    }
                }

                override fun onPageScrollStateChanged(i: Int) {
                }

                override fun onPageSelected(i: Int) {
                    val fragment = host.getPagerAdapter()?.getFragment(i)
                    if (fragment is WebFragment) {
                        fragment.reloadIfLoginPage()
                    }
                }
            })

            // Opens with a smooth scroll on position 1, the first WebFragment page.
            act.findViewById<CustomViewPager>(ViewIds.container).setCurrentItem(1, true)

            // Only the reference is stored, with no tint applied, so a later selectTab with the
            // home button does nothing because the ids match.
            host.setSelectedButton(act.findViewById<AppCompatImageButton>(ViewIds.homeButton))
        }

        fun stopPlayback(host: WebHost) {
            AdHost.AdHostDefaults.stopPlayback(host)
        }

        fun initActivity(host: WebHost) {
            AdHost.AdHostDefaults.initActivity(host)
        }

        fun setViewPagerEnabled(host: WebHost, enabled: Boolean?) {
            AdHost.AdHostDefaults.setViewPagerEnabled(host, enabled)
        }

        fun playVideo(host: WebHost, url: String) {
            if (host is Activity) {
                // The URI is set first; 500 ms later, on the view's UI thread, the host requests
                // audio focus. A host that is not an Activity is ignored.
                host.findViewById<VVideo>(ViewIds.pipVideo).setVideoURI(Uri.parse(url))

                host.findViewById<VVideo>(ViewIds.pipVideo).postDelayed({
                    host.requestAudioFocus()
                }, 500)
            }
        }

        fun attachWebView(host: WebHost, webView: android.webkit.WebView) {
            AdHost.AdHostDefaults.configureWebView(host, webView)
        }

        fun destroyAds(host: WebHost) {
            AdHost.AdHostDefaults.destroyAds(host)
        }
    }
}
