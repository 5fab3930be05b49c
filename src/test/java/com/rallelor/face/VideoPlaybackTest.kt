/*
 * Robolectric tests of video playback around TabbedActivity: the options sheet opened by the fab
 * or showMediaMenu, the draggable floating player pipVideo, landscape and picture-in-picture
 * handling, the VideoFullScreen activity and sharing a stored file. Each test builds the activity
 * with ctl, which sets currentUrl to CUR, so downloads started from the sheet or the player are
 * checked by assertDownload against CUR rather than the played URL U. Preparation is faked through
 * prepare, which registers media info for U with ShadowMediaPlayer and then calls the VideoView's
 * prepared listener by hand, the point at which playback, audio focus and hiding the loading view
 * are checked.
 */
package com.rallelor.face

import android.Manifest
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import org.robolectric.RuntimeEnvironment
import com.greenlabs.miniface.R
import com.rallelor.face.fragments.VideoOptionsSheet
import com.rallelor.face.view.VVideo
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource.toDataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoPlaybackTest {
    val U = "https://v.test/a.mp4"
    val CUR = "https://v.test/cur.mp4"
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun ctl() = Robolectric.buildActivity(TabbedActivity::class.java).setup().also { idle(); it.get().currentUrl = CUR }
    fun TabbedActivity.vv() = findViewById<VVideo>(R.id.pipVideo)
    /**
     * Child 0 of the floating player is its VideoView; below, child 1 hides the player, child 2
     * starts a download and child 3 is shown only until playback is prepared.
     */
    fun VVideo.inner() = getChildAt(0) as VideoView
    /**
     * Reads the width and height percentages from the ConstraintLayout params, the values the size
     * changes below set.
     */
    fun VVideo.pct() = (layoutParams as ConstraintLayout.LayoutParams).run { listOf(matchConstraintPercentWidth, matchConstraintPercentHeight) }
    fun prepare(v: VideoView) = MediaPlayer().also {
        // ShadowMediaPlayer needs media info registered for a data source before setDataSource and
        // prepare accept it.
        ShadowMediaPlayer.addMediaInfo(toDataSource(U), ShadowMediaPlayer.MediaInfo())
        it.setDataSource(U)
        it.prepare()
        // Calls the listener the player view registered, so the view's own on-prepared handling
        // runs.
        shadowOf(v).onPreparedListener.onPrepared(it)
    }
    fun touch(v: View, act: Int, x: Float, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, x, y, 0))
    fun assertDownload(a: TabbedActivity) {
        shadowOf(a).lastRequestedPermission.run {
            // Downloads ask for write storage with request code 995.
            assertEquals(995, requestCode)
            assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestedPermissions)
        }
        assertEquals(CUR, a.pendingUrl)
    }
    fun assertFullScreen(i: Intent) {
        assertEquals(VideoFullScreen::class.java.name, i.component!!.className)
        assertEquals(U, i.getStringExtra("url"))
    }

    /**
     * Opens the sheet for U, then presses the view id or, when id is null, cancels the dialog;
     * n[0] and n[1] count calls of the two callbacks.
     */
    fun menu(a: TabbedActivity, id: Int?, n: IntArray): VideoOptionsSheet {
        showMediaMenu(a, U, { n[0]++ }, { n[1]++ })
        idle()
        val s = a.supportFragmentManager.findFragmentByTag("slsl") as VideoOptionsSheet
        if (id == null) s.dialog!!.cancel() else s.requireView().findViewById<View>(id).performClick()
        idle()
        return s
    }

    @Test
    fun optionsSheet() {
        val a = ctl().get()
        val page = a.tabAdapter!!.getFragment(1)!!.requireView()
        a.playerHolder!!.imageList.value = mutableListOf(U)
        idle()
        page.findViewById<View>(R.id.fab).performClick()
        idle()
        // Opening the sheet from the fab pauses the page's WebView.
        assertTrue(shadowOf(page.findViewById<WebView>(R.id.web)).wasOnPauseCalled())
        (a.supportFragmentManager.findFragmentByTag("slsl") as VideoOptionsSheet)
            .requireView().findViewById<View>(R.id.pip_layout).performClick()
        idle()
        assertEquals(View.VISIBLE, a.vv().visibility)
        assertEquals(U, shadowOf(a.vv().inner()).videoURIString)
        val n = IntArray(2)
        // Full screen is option 2 and starts VideoFullScreen for U.
        assertEquals(2, menu(a, R.id.full_sc_layout, n).selectedOption)
        assertFullScreen(shadowOf(a).nextStartedActivity)
        menu(a, R.id.download_video, n)
        assertDownload(a)
        menu(a, R.id.share_layout, n)
        shadowOf(a).nextStartedActivity.run {
            assertEquals(Intent.ACTION_CHOOSER, action)
            assertEquals(U, getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        }
        // Three menus raised each counter to 3: both callbacks run once per menu, whatever option
        // is picked.
        assertArrayEquals(intArrayOf(3, 3), n)
    }

    @Test
    fun sheetDismissedWithoutChoice() {
        val a = ctl().get()
        val n = IntArray(2)
        // Cancelling leaves selectedOption at 0, still runs both callbacks once, removes the sheet
        // and starts nothing.
        assertEquals(0, menu(a, null, n).selectedOption)
        assertArrayEquals(intArrayOf(1, 1), n)
        assertNull(a.supportFragmentManager.findFragmentByTag("slsl"))
        assertNull(shadowOf(a).nextStartedActivity)
        assertNull(shadowOf(a).lastRequestedPermission)
        assertEquals(View.GONE, a.vv().visibility)
    }

    @Test
    fun floatingVideo() {
        val a = ctl().get()
        val v = a.vv()
        val iv = v.inner()
        v.setVideoURI(Uri.parse(U))
        idle()
        assertEquals(View.VISIBLE, v.visibility)
        assertEquals(View.VISIBLE, v.getChildAt(3).visibility)
        assertEquals(U, shadowOf(iv).videoURIString)
        val am = shadowOf(a.getSystemService(AudioManager::class.java))
        // Audio focus is requested only once the player is prepared, with AudioFocusListener as
        // listener.
        assertNull(am.lastAudioFocusRequest)
        assertTrue(prepare(iv).isPlaying)
        assertEquals(View.GONE, v.getChildAt(3).visibility)
        assertSame(AudioFocusListener, am.lastAudioFocusRequest.listener)

        iv.performClick(); iv.performClick()
        // Two quick clicks end at full width and height; after 750 ms another quick pair ends at
        // 90% by 30%.
        assertEquals(listOf(1f, 1f), v.pct())
        Thread.sleep(750)
        iv.performClick(); iv.performClick()
        assertEquals(listOf(.9f, .3f), v.pct())

        val x0 = v.x; val y0 = v.y
        // The player moves by the finger's travel: down at (100,100) and move to (130,90) shift it
        // 30 right and 10 up.
        touch(iv, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(iv, MotionEvent.ACTION_MOVE, 130f, 90f)
        assertEquals(x0 + 30, v.x, .01f)
        assertEquals(y0 - 10, v.y, .01f)
        assertEquals(View.VISIBLE, v.visibility)

        v.getChildAt(2).performClick()
        assertDownload(a)
        v.getChildAt(1).performClick()
        assertEquals(View.GONE, v.visibility)
    }

    @Test
    fun floatingVideoRules() {
        val a = ctl().get()
        val v = a.vv()
        val iv = v.inner()
        v.setVideoURI(Uri.parse(U))
        idle()
        iv.performClick(); Thread.sleep(750); iv.performClick()
        assertEquals(listOf(.9f, .3f), v.pct())
        // h is half the player's height, so v.y + h is its vertical centre.
        val h = v.height / 2
        assertTrue(h > 0)
        val y0 = v.y
        touch(iv, MotionEvent.ACTION_DOWN, 0f, 0f)
        // Moving by 1 - h - y0 puts the top at 1 - h and the centre at 1, which stays; moving by
        // -1 - h - y0 puts the centre at -1, which hides the player, and a later prepare does not
        // start playback.
        touch(iv, MotionEvent.ACTION_MOVE, 0f, 1f - h - y0)
        assertEquals(View.VISIBLE, v.visibility)
        touch(iv, MotionEvent.ACTION_MOVE, 0f, -1f - h - y0)
        assertEquals(View.GONE, v.visibility)
        assertFalse(prepare(iv).isPlaying)
    }

    @Test
    fun pictureInPicture() {
        val c = ctl()
        val a = c.get()
        a.currentUrl = U
        val land = Configuration(a.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        // Landscape with a current video opens VideoFullScreen for it and pauses the webv WebView.
        a.onConfigurationChanged(land)
        assertFullScreen(shadowOf(a).nextStartedActivity)
        assertTrue(shadowOf(a.findViewById<WebView>(R.id.webv)).wasOnPauseCalled())

        val v = a.vv()
        a.loadUrl(U)
        idle()
        prepare(v.inner())
        // Leaving while a video is prepared enters picture-in-picture, with w and h copied from
        // the inner VideoView's size.
        c.userLeaving()
        assertTrue(a.isInPictureInPictureMode)
        assertTrue(v.w > 0 && v.h > 0)
        assertEquals(listOf(v.inner().width, v.inner().height), listOf(v.w, v.h))
        val pager = a.findViewById<View>(R.id.container)
        // In picture-in-picture the player fills the window and the pager is hidden; leaving it
        // restores the pager and sets 90% by 50%.
        a.onPictureInPictureModeChanged(true, land)
        assertEquals(listOf(1f, 1f), v.pct())
        assertEquals(View.GONE, pager.visibility)
        a.onPictureInPictureModeChanged(false, land)
        assertEquals(listOf(.9f, .5f), v.pct())
        assertEquals(View.VISIBLE, pager.visibility)
    }

    @Test
    fun fullScreenAndShareFile() {
        val ctx = RuntimeEnvironment.getApplication()
        val fs = Robolectric.buildActivity(VideoFullScreen::class.java,
            Intent(ctx, VideoFullScreen::class.java).putExtra("url", U)).setup().get()
        val vv = fs.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as VideoView
        assertEquals(U, shadowOf(vv).videoURIString)
        assertTrue(prepare(vv).isPlaying)
        // The full-screen window carries FLAG_FULLSCREEN.
        assertNotEquals(0, fs.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)

        val a = ctl().get()
        // A file in the storage dir is shared through the app's content provider under its
        // downloads path, as video/mp4 with a read grant.
        val f = File(getStorageDir(a)!!.apply { mkdirs() }, "s.mp4").apply { writeText("x") }
        val m = MediaPagerFragment.newInstance(f.path)
        m.show(a.supportFragmentManager, "m")
        idle()
        m.requireView().findViewById<View>(R.id.share).performClick()
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("video/mp4", send.type)
        assertEquals(Uri.parse("content://com.greenlabs.miniface.provider/downloads/s.mp4"),
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertNotEquals(0, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
