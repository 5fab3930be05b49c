/*
 * Robolectric tests of what TabbedActivity does on start and through its footer, back handling and
 * menu sheet, driven by values in the default MMKV instance. start seeds the run count and
 * dark-mode flag, resets night mode and records each controller so the After hook can tear it
 * down. Checks cover night mode, the seven-page pager and its offscreen limit, button
 * highlighting, back navigation, text zoom from the slider, and menu links resolved through intent
 * filters on the shadow package manager.
 */
package com.rallelor.face

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.greenlabs.miniface.R
import com.rallelor.face.fragments.DiskFragment
import com.rallelor.face.fragments.MenuFragment
import com.rallelor.face.fragments.PhotoFragment
import com.rallelor.face.fragments.WebFragment
import com.rallelor.face.k.MainHost
import com.rallelor.face.viewmodel.AdStatus
import com.ramotion.fluidslider.FluidSlider
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTabsMenuTest {
    /**
     * A getter, so each use asks MMKV for the default instance afresh.
     */
    private val kv get() = MMKV.defaultMMKV()
    private val started = mutableListOf<ActivityController<TabbedActivity>>()

    // Destroyed so that no stale AppCompat delegate is recreated by the next test's night mode.
    @After
    fun close() = started.forEach { it.pause().stop().destroy() }
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    /**
     * Unlike the other test classes, this waits out the full five seconds and asserts once at the
     * end.
     */
    private fun waitFor(c: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!c() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        assertTrue(c())
    }

    // MMKV is not initialised here: MyApp must have done it for the current application.
    private fun start(run: Int, dark: Boolean = false): ActivityController<TabbedActivity> {
        kv.encode("runCount", run)
        kv.encode("isDarkModeEnabled", dark)
        // Resetting the process-wide default night mode keeps one test's dark setting from leaking
        // into the next.
        AppCompatDelegate.setDefaultNightMode(MODE_NIGHT_NO)
        return Robolectric.buildActivity(TabbedActivity::class.java).setup().also { idle(); started += it }
    }

    private fun TabbedActivity.pager() = findViewById<ViewPager>(R.id.container)
    private fun TabbedActivity.web(i: Int) = tabAdapter!!.getFragment(i)!!.requireView().findViewById<WebView>(R.id.web)
    /**
     * Each click is followed by a second of main-looper time before anything is checked.
     */
    private fun TabbedActivity.click(id: Int) { findViewById<View>(id).performClick(); idle(1000) }
    private fun TabbedActivity.menu(): View {
        click(R.id.menuButton)
        return (supportFragmentManager.findFragmentByTag("s") as MenuFragment).requireView()
    }
    /**
     * The filter a tinted footer icon is expected to carry: the given color in SRC_ATOP mode.
     */
    private fun filter(id: Int) = PorterDuffColorFilter(RuntimeEnvironment.getApplication().getColor(id), PorterDuff.Mode.SRC_ATOP)

    @Test
    fun startAppliesStoredStateAndBuildsPager() {
        assertTrue(RuntimeEnvironment.getApplication() is MyApp)
        // Run count 5 with dark mode stored: night mode applies, the run count is raised, and the
        // pager has 7 pages, starts on page 1 and keeps an offscreen limit of 2.
        val c = start(5, dark = true)
        val a = c.get()
        assertEquals(MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(UI_MODE_NIGHT_YES, a.resources.configuration.uiMode and UI_MODE_NIGHT_MASK)
        waitFor { kv.decodeInt("runCount") > 5 }
        assertSame(ViewModelProvider(a)[AdStatus::class.java], a.playerHolder)
        val p = a.pager()
        assertEquals(7, a.tabAdapter!!.count)
        assertEquals(1, p.currentItem)
        assertEquals(2, p.offscreenPageLimit)
        assertEquals(R.id.homeButton, a.menuButton!!.id)
        assertTrue(a.tabAdapter!!.getFragment(0) is PhotoFragment)
        // Pages 1 to 6 are web pages on the site path named by MainHost.MainTabs.pageNames, and
        // each shares the activity's AdStatus.
        for (i in 1..6) {
            p.currentItem = i; idle()
            assertEquals("https://m.facebook.com/" + MainHost.MainTabs.pageNames[i], a.web(i).url)
            assertSame(a.playerHolder, (a.tabAdapter!!.getFragment(i) as WebFragment).viewModel)
        }
    }

    @Test
    fun fewRunsKeepDefaultOffscreenLimit() {
        // With no previous runs, the offscreen limit stays at 1 and night mode stays off.
        val a = start(0).get()
        assertEquals(MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals(1, a.pager().offscreenPageLimit)
        waitFor { kv.decodeInt("runCount") == 1 }
    }

    @Test
    fun tabBarShowsPagesAndHighlightsButton() {
        val a = start(5).get()
        var prev = a.findViewById<ImageView>(R.id.homeButton)
        // Each button moves the pager to its page and becomes menuButton, taking the highlight
        // color while the previous one reverts to the base color.
        for ((id, page) in listOf(R.id.photoButton to 0, R.id.watchButton to 2, R.id.messagesButton to 3, R.id.homeButton to 1)) {
            a.click(id)
            assertEquals(page, a.pager().currentItem)
            assertEquals(id, a.menuButton!!.id)
            assertEquals(filter(R.color.btn_beyaz), a.findViewById<ImageView>(id).colorFilter)
            assertEquals(filter(R.color.fb_clor), prev.colorFilter)
            prev = a.findViewById(id)
        }
        a.menu()
    }

    @Test
    fun backClosesVideoThenFollowsPage() {
        val a = start(5).get()
        val web = a.web(1)
        val home = "https://m.facebook.com/home.php"
        val pip = a.findViewById<View>(R.id.pipVideo)
        // Back first closes a visible floating video without touching the page; next it returns a
        // non-home page to home.php, then uses the WebView history, and on the photo tab it
        // returns to tab 1.
        pip.visibility = View.VISIBLE
        web.loadUrl("https://m.facebook.com/x")
        a.onBackPressed()
        assertEquals(View.GONE, pip.visibility)
        assertEquals("https://m.facebook.com/x", web.url)
        a.onBackPressed()
        assertEquals(home, web.url)
        shadowOf(web).setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(a.isFinishing)
        a.click(R.id.photoButton)
        a.onBackPressed(); idle(1000)
        assertEquals(1, a.pager().currentItem)
        assertFalse(a.isFinishing)
        // From the watch tab, with no history to go back to, back finishes the activity.
        a.click(R.id.watchButton)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun textSizeRoundTrip() {
        // A stored 40 gives text zoom 80 and slider position 0.4; position 0.75 stores 75 and
        // gives zoom 150, so here zoom is twice the stored value.
        kv.encode("textSizeKey", 40)
        val a = start(5).get()
        val zooms = { (1..3).map { a.web(it).settings.textZoom } }
        assertEquals(listOf(80, 80, 80), zooms())
        val s = a.menu().findViewById<FluidSlider>(R.id.slider)
        assertEquals(0.4f, s.position, 1e-4f)
        s.position = 0.75f
        // The end-tracking callback is invoked directly, standing for the user releasing the
        // slider.
        s.endTrackingListener!!()
        waitFor { kv.decodeInt("textSizeKey") == 75 && zooms() == listOf(150, 150, 150) }
    }

    @Test
    fun menuNightModeLinksAndDownloads() {
        val c = start(5)
        val a = c.get()
        val app = RuntimeEnvironment.getApplication()
        // With checkActivities on, a started intent must resolve; until a mailto SENDTO handler
        // exists, feedback starts nothing.
        shadowOf(app).checkActivities(true)
        val pm = shadowOf(app.packageManager)
        val cn = ComponentName("b", "b.B")
        pm.addActivityIfNotPresent(cn)
        fun handle(action: String, scheme: String) = pm.addIntentFilterForActivity(cn,
            IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
        handle(Intent.ACTION_VIEW, "https")
        val m = a.menu()
        fun open(id: Int): String? { m.findViewById<View>(id).performClick(); return shadowOf(a).nextStartedActivity?.dataString }
        assertEquals("https://play.google.com/store/apps/details?id=" + a.packageName, open(R.id.rateButton))
        handle(Intent.ACTION_VIEW, "market")
        assertEquals("market://details?id=com.example.topdownload", open(R.id.otherAppButton))
        assertNull(open(R.id.feedbackButton))
        handle(Intent.ACTION_SENDTO, "mailto")
        assertEquals("mailto:feedback@mail.example", open(R.id.feedbackButton))
        m.findViewById<View>(R.id.diskButton).performClick(); idle()
        assertTrue(a.supportFragmentManager.fragments.any { it is DiskFragment })

        val sw = m.findViewById<SwitchCompat>(R.id.night_mode)
        assertFalse(sw.isChecked)
        // A down event is dispatched before the switch is checked; the stored dark flag then turns
        // on, and the activity is recreated as a new instance in night mode.
        sw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        sw.isChecked = true
        waitFor { kv.decodeBool("isDarkModeEnabled") }
        idle(500); idle(500)
        val b = c.get()
        assertNotSame(a, b)
        assertEquals(UI_MODE_NIGHT_YES, b.resources.configuration.uiMode and UI_MODE_NIGHT_MASK)
        assertTrue(b.menu().findViewById<SwitchCompat>(R.id.night_mode).isChecked)
    }
}
