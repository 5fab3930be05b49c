/*
 * Robolectric tests of the photo tab, link checks, ad timing and the flow counter in MMKV. Each
 * test starts TabbedActivity and drains the main looper, and waitFor polls so that results from
 * other threads can land. Elapsed time for ads is faked by writing AdStatus's private
 * lastCheckTime through reflection rather than waiting real minutes.
 */
package com.rallelor.face

import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.greenlabs.miniface.R
import com.rallelor.face.data.MiniData
import com.rallelor.face.fragments.*
import com.rallelor.face.fragments.PhotoFragment
import com.rallelor.face.view.VVideo
import com.rallelor.face.viewmodel.AdStatus
import com.tencent.mmkv.MMKV
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PhotoAdsTest {
    private fun idle() = shadowOf(getMainLooper()).idle()
    private fun waitFor(c: () -> Boolean): Boolean {
        // Runs at most 250 rounds of 20 ms, about five seconds, and returns false instead of
        // failing, so callers decide whether to assert.
        repeat(250) { idle(); if (c()) return true; Thread.sleep(20) }
        return false
    }
    private fun start() = Robolectric.buildActivity(TabbedActivity::class.java).setup().also { idle(); Thread.sleep(200) }
    private fun photo(a: TabbedActivity): PhotoFragment {
        a.findViewById<View>(R.id.photoButton).performClick(); idle()
        return a.tabAdapter!!.getFragment(0) as PhotoFragment
    }
    private fun paste(f: PhotoFragment, s: String) = with(f.requireView()) {
        findViewById<EditText>(R.id.ed1).setText(s)
        findViewById<View>(R.id.downloadButton).performClick(); idle()
    }
    private fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())
    private fun web(a: TabbedActivity) = a.tabAdapter!!.getFragment(1)!!.requireView().findViewById<WebView>(R.id.web)

    @Config(qualifiers = "h1200dp")
    @Test fun photoPage() {
        val a = start().get(); val f = photo(a); val vm = f.viewModel
        val u = "https://m.facebook.com/v/1"
        // A valid link reaches urlEvent, opens a PreviewSheet tagged dd on it, and loads it in the
        // tab 1 page too.
        paste(f, u)
        assertEquals(u, vm.urlEvent.value)
        val sheet = a.supportFragmentManager.findFragmentByTag("dd") as PreviewSheet
        assertEquals(u, shadowOf(sheet.webView).lastLoadedUrl)
        assertEquals(u, shadowOf(web(a)).lastLoadedUrl)
        sheet.dismiss()
        vm.imageList.value = mutableListOf("http://h/a.mp4", "http://h/b.jpg")
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
        val rv = f.requireView().findViewById<RecyclerView>(R.id.listem)
        assertEquals(2, rv.childCount)
        val (v, i) = rv.getChildAt(0) to rv.getChildAt(1)
        // play_icon and perde show only on the video entry.
        for (id in listOf(R.id.play_icon, R.id.perde)) {
            assertEquals(View.VISIBLE, v.findViewById<View>(id).visibility)
            assertEquals(View.GONE, i.findViewById<View>(id).visibility)
        }
        v.performClick()
        assertEquals(VideoFullScreen::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        i.performClick(); idle()
        assertTrue(f.childFragmentManager.findFragmentByTag("fo") is MediaPagerFragment)
        // The item button on a video sets fileEvent and plays it in the floating pipVideo.
        v.findViewById<View>(R.id.itemButton).performClick(); idle()
        assertEquals("http://h/a.mp4", vm.fileEvent.value)
        val p = a.findViewById<VVideo>(R.id.pipVideo)
        assertEquals(View.VISIBLE, p.visibility); assertEquals("http://h/a.mp4", p.videoUrl)
        f.requireView().findViewById<View>(R.id.diskCard).performClick(); idle()
        assertTrue(a.supportFragmentManager.findFragmentByTag("hh") is DiskFragment)
    }

    @Test fun badLinks() {
        val a = start().get(); val f = photo(a); val msg = a.getString(R.string.not_valid_link)
        // One link lacks a scheme and one has another host; each shows not_valid_link, and five
        // idle seconds clear it before the next.
        for (s in listOf("m.facebook.com/v/1", "https://example.com/v/1")) {
            assertFalse(texts(a.window.decorView).contains(msg))
            paste(f, s)
            assertTrue(s, texts(a.window.decorView).contains(msg))
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5))
        }
        assertNull(f.viewModel.urlEvent.value); assertNull(a.supportFragmentManager.findFragmentByTag("dd"))
    }

    /**
     * Backdates lastCheckTime by min minutes, so the next check sees that much time passed.
     */
    private fun back(vm: AdStatus, min: Double) = AdStatus::class.java.getDeclaredField("lastCheckTime")
        .run { isAccessible = true; setLong(vm, System.currentTimeMillis() - (min * 60_000).toLong()) }

    @Test fun adsOnResume() {
        val c = start(); val a = c.get()
        // reklamCount reads 2 after start, and the banner starts hidden.
        assertEquals(2L, MiniData.instance.reklamCount)
        assertEquals(View.GONE, a.findViewById<View>(R.id.adView).visibility)
        // With 2.1 minutes backdated, a pause and resume brings up the banner, held in the adView
        // field.
        back(a.playerHolder!!, 2.1)
        c.pause().resume()
        assertTrue(waitFor { a.adView?.visibility == View.VISIBLE })
        assertSame(a.findViewById(R.id.adView), a.adView)
    }

    @Test fun adIntervalGrowsAndDisabled() {
        val a = start().get(); val vm = a.playerHolder!!
        val client = shadowOf(web(a)).webViewClient
        // Resets adShown, backdates the check and feeds the web client a .mp4 resource load, then
        // compares adShown and adCount.
        fun video(min: Double, shown: Boolean, count: Int) {
            vm.adShown.value = false; back(vm, min)
            client.onLoadResource(web(a), "http://h/v.mp4")
            if (shown) waitFor { vm.adShown.value == true } else { Thread.sleep(300); idle() }
            assertEquals(shown, vm.adShown.value); assertEquals(count, vm.adCount)
        }
        // The gap grows: 2.1 minutes is enough at first but not the second time, while 4.1 is; a
        // reklamCount of 0 blocks ads even after ten hours.
        video(2.1, true, 2)
        video(2.1, false, 2)
        video(4.1, true, 3)
        MiniData.instance.reklamCount = 0
        // The finally block restores reklamCount, because MiniData.instance outlives this test.
        try { video(600.0, false, 3) } finally { MiniData.instance.reklamCount = 2 }
    }

    @Test fun flowSync() {
        MMKV.initialize(RuntimeEnvironment.getApplication())
        val m = MMKV.defaultMMKV(); MiniData.instance; idle()
        m.encode("flow", 0)
        // Each isFlowSynced call raises flow by one in the background; here it reports true only
        // when it read 1, not 0 or 2.
        for ((n, eq) in listOf(1 to false, 2 to true, 3 to false)) {
            assertEquals(eq, MiniData.isFlowSynced())
            assertTrue(waitFor { m.decodeInt("flow") == n })
        }
    }
}
