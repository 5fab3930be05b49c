/*
 * Defines what a host activity must provide for the tabbed main screen, the list of page names and
 * the pager adapter behind the tabs, and static helpers that take the host as a parameter. Most
 * helpers check whether the host is also a Context or Activity and do nothing when it is not.
 * Downloads work in two steps. requestDownload stores the string with setPendingDownload before it
 * asks for storage permission, so the string is still at hand when the grant arrives. Below API 23
 * it calls downloadFile at once. logDownload records the event and hands the work to the bound
 * view model.
 */
package com.rallelor.face.k

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.rallelor.face.AppUsage
import com.rallelor.face.data.MiniData
import com.rallelor.face.fragments.PhotoFragment
import com.rallelor.face.fragments.WebFragment
import com.rallelor.face.viewmodel.AdStatus
import com.rallelor.face.logEvent
import com.greenlabs.miniface.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.greenlabs.miniface.R.id as ViewIds
import java.io.File

interface MainHost {
    fun getViewModel(): AdStatus?

    fun bindViewModel(vm: AdStatus)

    fun getSelectedButton(): AppCompatImageButton?

    fun setSelectedButton(button: AppCompatImageButton)

    fun setPendingDownload(url: String?)

    fun downloadFile(downloadUrl: String)

    fun refreshUi()

    fun colorAction(button: View?)

    fun loadUrl(searchString: String)

    object MainTabs {
        // Index 0 belongs to PhotoFragment in getItem, so its empty name is never passed to
        // WebFragment. Index 1 is the first page shown, because setupMainScreen scrolls the pager
        // to item 1.
        val pageNames: List<String> = listOf("", "home.php", "watch", "messages", "profile", "notifications", "marketplace", "bookmarks")
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches RESUMED; pages
     * kept alive off screen stay at STARTED.
     */
    class MainPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private var currentFragment: Fragment? = null
        private val fragments = mutableMapOf<Int, Fragment>()

        /** The fragment the pager holds at position i, or null before the pager created it. */
        fun getFragment(i: Int): Fragment? = fragments[i]

        /**
         * Recording here rather than in getItem also catches fragments the FragmentManager already
         * holds, for example after the activity is recreated, when the base class reuses them
         * without calling getItem.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            super.instantiateItem(container, position).also { fragments[position] = it as Fragment }

        /**
         * With eight names, lastIndex is 7, so the pager has positions 0 to 6.
         */
        override fun getCount(): Int {
            // The last page name is not counted as a page
            return MainTabs.pageNames.lastIndex
        }

        /**
         * The pager calls this only when it needs a new fragment; position 2, for example, builds
         * a WebFragment for pageNames[2], "watch".
         */
        override fun getItem(position: Int): Fragment {
            val f = if (position == 0) {
                PhotoFragment().also { it.position = position }
            } else {
                WebFragment.newInstance(MainTabs.pageNames[position]).also { it.position = position }
            }
            currentFragment = f
            return f
        }
    }

    object MainHostDefaults {
        fun updateNightMode(host: MainHost) {
            if (host !is Context) return
            if (MiniData.isDarkModeEnabled) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }

        fun clearCache(host: MainHost) {
            val activity = (host as? Context) ?: return
            // Deletion runs on the IO dispatcher in a scope not tied to the activity, so this
            // returns at once and the cache directory and its contents are removed later.
            CoroutineScope(Dispatchers.IO).launch {
                File(activity.cacheDir.toString()).deleteRecursively()
            }
        }

        fun selectTab(host: MainHost, view: View?) {
            if (view == null) return
            // Nothing changes when the tapped button is already selected. Otherwise the old button
            // gets the fb_clor tint back and the new one gets btn_beyaz. The view must be an
            // AppCompatImageButton, or the cast throws.
            if (host.getSelectedButton()?.id != view.id) {
                if (host is Activity) {
                    host.getSelectedButton()?.setColorFilter(
                        ContextCompat.getColor(host, R.color.fb_clor)
                    )
                    host.setSelectedButton(view as AppCompatImageButton)
                    host.getSelectedButton()?.setColorFilter(
                        ResourcesCompat.getColor(host.resources, R.color.btn_beyaz, null)
                    )
                }
            }
        }

        fun requestDownload(host: MainHost, ss: String) {
            // Stored before anything else, so the string survives until the permission result
            // comes back.
            host.setPendingDownload(ss)
            // From API 23 this only starts the permission request with code 995, and the result
            // arrives through the activity's permission callback. A host that is not an
            // AppCompatActivity requests nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                (host as? AppCompatActivity)?.requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    995
                )
            } else {
                // Below API 23 the permission is granted at install, so the download starts here;
                // any exception is printed and dropped.
                try {
                    host.downloadFile(ss)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        fun logDownload(host: MainHost, ss: String) {
            val act = (host as? Context) ?: return
            val b = Bundle().apply {
                // Only the first 15 characters are logged: a 40-character string is cut to 15, and
                // a shorter one is sent whole.
                putString("ss", ss.take(15))
            }
            logEvent(act, "download", b)
            // Without a bound view model, the event is still logged but no download starts.
            host.getViewModel()?.downloadFile(ss, act)
        }

        fun highlightTab(host: MainHost, i: Int) {
            if (host is Activity) {
                // Indices 0 to 3 map to the four tab buttons; any other index, such as 4, passes
                // null to colorAction.
                host.colorAction(
                    when (i) {
                        0 -> host.findViewById<AppCompatImageButton>(ViewIds.photoButton)
                        1 -> host.findViewById<AppCompatImageButton>(ViewIds.homeButton)
                        2 -> host.findViewById<AppCompatImageButton>(ViewIds.watchButton)
                        3 -> host.findViewById<AppCompatImageButton>(ViewIds.messagesButton)
                        else -> null
                    }
                )
            }
        }

        fun initActivity(host: MainHost) {
            val act = (host as? AppCompatActivity) ?: return
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
            // On IO, in this order: load usage data, increase the run count, clear Glide's disk
            // cache (which must not run on the main thread), then log the new count.
            CoroutineScope(Dispatchers.IO).launch {
                AppUsage.load(act)
                AppUsage.increaseRunCount()
                Glide.get(act.applicationContext).clearDiskCache()
                val b = Bundle().apply { putLong("runCount", AppUsage.getRunCount()) }
                logEvent(act, "runCount", b)
            }
            // Runs immediately on the calling thread, without waiting for the background work
            // above.
            host.refreshUi()
        }
    }
}
