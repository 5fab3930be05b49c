/*
 * Robolectric tests that start TabbedActivity and check its web tabs by calling the WebView
 * clients that Robolectric's shadows record, then reading loaded URLs, started intents, dialogs
 * and the player holder's media list. Timed behaviour is reached by advancing the main looper with
 * idle, so delays such as the 1000 ms refresh spinner and the 1500 ms media scan are asserted to
 * the millisecond. Settings come from MMKV, and the night mode set through AppCompatDelegate is
 * reset after every test. The chooser tests share the got list, which records each value passed to
 * the chooser callback, and the params object P.
 */
package com.rallelor.face

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.WebChromeClient.FileChooserParams
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.greenlabs.miniface.R
import com.rallelor.face.fragments.VideoOptionsSheet
import com.rallelor.face.fragments.WebFragment
import com.rallelor.face.view.CustomWebView
import com.rallelor.face.view.VVideo
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TabWebPagesTest {
    private val fb = "https://m.facebook.com/"
    private lateinit var a: TabbedActivity
    private val l get() = shadowOf(Looper.getMainLooper())
    /**
     * idleFor moves the main looper's clock by ms and runs whatever work falls due by then.
     */
    private fun idle(ms: Long = 0) = l.idleFor(Duration.ofMillis(ms))
    /**
     * setup creates, starts and resumes the activity; the activity is kept in a and pending work
     * is drained so tab fragments have views before a test reads them.
     */
    private fun start() = Robolectric.buildActivity(TabbedActivity::class.java).setup().also { a = it.get(); idle() }
    /**
     * Index 1 is the tab loading home.php and index 2 the one loading watch, as webPages asserts.
     */
    private fun page(i: Int) = a.tabAdapter!!.getFragment(i) as WebFragment
    private fun web(i: Int = 1) = page(i).requireView().findViewById<CustomWebView>(R.id.web)
    private val list get() = a.playerHolder!!.imageList.value!!

    // drops delegates of earlier tests' activities, which a night-mode change would recreate
    private fun night(m: Int) {
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").also { it.isAccessible = true }
            .get(null) as MutableCollection<*>).clear()
        AppCompatDelegate.setDefaultNightMode(m)
    }

    /**
     * Runs after every test, so the next test starts in day mode with stale delegates cleared
     * again.
     */
    @After fun day() = night(AppCompatDelegate.MODE_NIGHT_NO)

    @Test fun webPages() {
        // MMKV must be initialised before defaultMMKV is used, and these values must be stored
        // before start so the first tabs read them.
        MMKV.initialize(RuntimeEnvironment.getApplication())
        MMKV.defaultMMKV().encode("textSizeKey", 40)
        MMKV.defaultMMKV().encode("isDarkModeEnabled", true)
        night(AppCompatDelegate.MODE_NIGHT_YES)
        val c = start()
        val w = web()
        assertEquals(fb + "home.php", shadowOf(w).lastLoadedUrl)
        assertEquals(fb + "watch", web(2).url)
        // The stored size 40 gives textZoom 80, and setting 30 on the holder gives 60 on the other
        // tab, so zoom is the value doubled and reaches tabs already created.
        assertEquals(80, w.settings.textZoom)
        a.playerHolder!!.textSize.value = 30
        assertEquals(60, web(2).settings.textZoom)
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK))
            assertEquals(WebSettingsCompat.FORCE_DARK_ON, WebSettingsCompat.getForceDark(w.settings))
        w.loadUrl(fb + "x")
        // Refreshing reloads home.php although the view had navigated to x.
        val s = refresh(1)
        assertEquals(fb + "home.php", w.url)
        // The spinner stays on through 999 ms and is cleared at exactly 1000 ms.
        idle(999); assertTrue(s.isRefreshing)
        idle(1); assertFalse(s.isRefreshing)
        val wc = shadowOf(w).webViewClient
        // A link under the same base loads inside the WebView without pausing it.
        wc.shouldOverrideUrlLoading(w, fb + "y")
        assertEquals(fb + "y", w.url)
        assertFalse(shadowOf(w).wasOnPauseCalled())
        val v = "https://video.xx.fbcdn.net/v.mp4"
        wc.shouldOverrideUrlLoading(w, v)
        assertTrue(shadowOf(w).wasOnPauseCalled())
        // Drains started intents until null, so the check holds whatever else was started first.
        assertTrue(generateSequence { shadowOf(a).nextStartedActivity }.any {
            it.component?.className == VideoFullScreen::class.java.name && it.getStringExtra("url") == v })
        // A foreign host is handed to the system as ACTION_VIEW.
        wc.shouldOverrideUrlLoading(w, "https://e.org/")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://e.org/", i.action to i.dataString)
        shadowOf(w).run { pushEntryToHistory(fb + "home.php"); pushEntryToHistory(fb + "y") }
        // With two history entries, pause and resume make the tab go back once, leaving home.php
        // as its original URL.
        c.pause().resume(); idle()
        assertEquals(fb + "home.php" to 1, w.originalUrl to shadowOf(w).goBackInvocations)
        web(2).loadUrl(fb + "login.php?n=1")
        // A login URL in the watch tab is replaced by the watch page 500 ms after its button is
        // pressed.
        a.findViewById<View>(R.id.watchButton).performClick(); idle(500)
        assertEquals(fb + "watch", web(2).url)
        // leaving a refreshing tab destroys its view before the spinner is cleared
        refresh(1); a.findViewById<View>(R.id.messagesButton).performClick(); idle(1000)
        assertNull(page(1).view)
    }

    /**
     * Sets the spinner and fires the private listener by reflection, as a swipe would.
     */
    private fun refresh(i: Int) = page(i).requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh).also {
        it.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").also { f -> f.isAccessible = true }
            .get(it) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test fun mediaDetection() {
        start()
        val w = web(); val wc = shadowOf(w).webViewClient
        val fab = page(1).requireView().findViewById<View>(R.id.fab)
        // The fab stays hidden until media is found.
        assertNotEquals(View.VISIBLE, fab.visibility)
        val m = "https://v.fbcdn.net/"
        wc.onLoadResource(w, m + "1.mp4")
        // An mp4 is recorded as the current URL but not sent to the floating player while it is
        // hidden.
        assertEquals(m + "1.mp4", a.currentUrl)
        val pip = a.findViewById<VVideo>(R.id.pipVideo)
        assertEquals("", pip.videoUrl)
        pip.visibility = View.VISIBLE
        wc.onLoadResource(w, m + "2.mp4")
        assertEquals(m + "2.mp4", pip.videoUrl)
        w.loadUrl(fb + "photos/1")
        // At 90% progress on a photos page the scan script runs after 1500 ms, not 1499.
        shadowOf(w).webChromeClient!!.onProgressChanged(w, 90)
        idle(1499); assertNull(shadowOf(w).lastEvaluatedJavascript)
        idle(1)
        // The reply joins seven entries after the same marker; only 3.mp4 is added, so names with
        // thumbnail sizes, static, null or gif?c are dropped, while 1 and 2 come from the earlier
        // loads.
        shadowOf(w).lastEvaluatedJavascriptCallback.onReceiveValue(listOf("3", "p160x160/", "p80x80/",
            "240x240/", "static", "null", "gif?c").joinToString("", "\"") { "?a??$m$it.mp4" } + "\"")
        assertEquals(listOf(1, 2, 3).map { "$m$it.mp4" }, list)
        idle()
        assertEquals(View.VISIBLE, fab.visibility)
        fab.performClick(); idle()
        // A list of videos opens the sheet tagged slsl, and a list holding an image opens the
        // media pager tagged fo.
        assertTrue(a.supportFragmentManager.findFragmentByTag("slsl") is VideoOptionsSheet)
        a.playerHolder!!.imageList.value = mutableListOf(m + "a.jpg")
        fab.performClick(); idle()
        assertTrue(a.supportFragmentManager.findFragmentByTag("fo") is MediaPagerFragment)
    }

    @Test fun resourceAndScanRules() {
        start()
        val w = web(); val wc = shadowOf(w).webViewClient
        wc.onLoadResource(w, "https://static.x/a.mp4")
        wc.onLoadResource(w, "https://x/a.jpg")
        // An mp4 on a static host and a jpg are both ignored, leaving no current URL and an empty
        // list.
        assertEquals("" to 0, a.currentUrl to list.size)
        val cc = shadowOf(w).webChromeClient!!
        // None of these starts the scan: excluded photo paths, photo.php, a photos page at 85%,
        // and a URL outside the base.
        for (u in listOf("photos/om/", "photos/images", "photos/x.com", "photo.php?f=1&a.php", "photos/1", "ab")) {
            w.loadUrl(if (u == "ab") u else fb + u)
            cc.onProgressChanged(w, if (u == "photos/1") 85 else 99)
            idle(2000)
        }
        assertNull(shadowOf(w).lastEvaluatedJavascript)
        // At 86% the same page is scanned, so progress must exceed 85.
        w.loadUrl(fb + "photos/1"); cc.onProgressChanged(w, 86); idle(1500)
        assertNotNull(shadowOf(w).lastEvaluatedJavascript)
    }

    private val got = mutableListOf<List<Uri>?>()
    private fun choose(): Intent {
        // The chooser must return true and start one activity for result with request code 1; its
        // intent is returned so results can be fed back.
        assertTrue(shadowOf(web()).webChromeClient!!.onShowFileChooser(web(), { got += it?.toList() }, P))
        return shadowOf(a).nextStartedActivityForResult.also { assertEquals(1, it.requestCode) }.intent
    }

    @Test fun chooserAndLocation() {
        start()
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "c"; name = "C" } })
        val r = choose()
        assertEquals(Intent.ACTION_CHOOSER, r.action)
        assertEquals(Intent.ACTION_GET_CONTENT, r.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val cam = r.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        // The camera's EXTRA_OUTPUT path equals photoPath without the file: scheme.
        assertEquals(a.photoPath, "file:" + cam.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path)
        val u = Uri.parse("content://x/1")
        shadowOf(a).receiveResult(r, RESULT_OK, Intent().setData(u))
        // The repeated result is ignored, so the callback receives the picked uri once.
        shadowOf(a).receiveResult(r, RESULT_OK, Intent().setData(u))
        assertEquals(listOf(listOf(u)), got)
        val g = mutableListOf<String>()
        // Rounds 0, 1 and 2 press allow, press deny and cancel; only allow grants, and no round
        // asks to retain.
        for (k in 0..2) {
            shadowOf(web()).webChromeClient!!.onGeolocationPermissionsShowPrompt("o") { o, y, z -> g += "$o$y$z" }
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            if (k < 2) d.getButton(if (k == 0) BUTTON_POSITIVE else BUTTON_NEGATIVE).performClick() else d.cancel()
            idle()
        }
        assertEquals(listOf("otruefalse", "ofalsefalse", "ofalsefalse"), g)
    }

    @Test fun chooserResultBranches() {
        start()
        val r = choose()
        // Without a camera app the capture intent carries no EXTRA_OUTPUT.
        assertFalse((r.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent).hasExtra(MediaStore.EXTRA_OUTPUT))
        a.photoPath = "file:/p.jpg"
        // An OK result with no data falls back to photoPath, giving the first entry; every later
        // value in this test is null.
        shadowOf(a).receiveResult(r, RESULT_OK, null)
        choose(); shadowOf(a).receiveResult(r, RESULT_CANCELED, Intent().setData(Uri.EMPTY))
        choose(); shadowOf(a).callOnActivityResult(2, RESULT_OK, Intent().setData(Uri.EMPTY))
        choose(); shadowOf(a).receiveResult(r, RESULT_OK, Intent())
        choose(); choose()
        assertEquals(listOf(listOf(Uri.parse("file:/p.jpg")), null, null, null, null), got)
    }

    private val P = object : FileChooserParams() {
        override fun getMode() = 0
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }
}
