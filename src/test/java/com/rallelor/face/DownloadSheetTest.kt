/*
 * Robolectric tests of downloading media into the app's storage directory and of the screens that
 * list and show it. They run against a local HTTP server that returns a fixed body, or a 404 for
 * paths ending in gone.jpg. Each test starts the server and a resumed TabbedActivity, then drains
 * the main looper and polls until files or view-model values settle.
 */
package com.rallelor.face

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.akexorcist.roundcornerprogressbar.TextRoundCornerProgressBar
import com.greenlabs.miniface.R
import com.rallelor.face.fragments.DiskFragment
import com.sun.net.httpserver.HttpServer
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
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class DownloadSheetTest {
    /**
     * Port 0 lets the system choose a free loopback port, which url() reads back from srv.address.
     */
    private val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val hits = AtomicInteger()
    /**
     * Each index is cut to a byte, so the body repeats a 256-byte pattern; done() compares saved
     * files with it.
     */
    private val body = ByteArray(5000) { it.toByte() }
    private lateinit var a: TabbedActivity
    private val dir get() = getStorageDir(a)!!
    private val fm get() = a.supportFragmentManager

    private fun start() {
        srv.createContext("/") { e ->
            hits.incrementAndGet()
            if (e.requestURI.path.endsWith("gone.jpg")) { e.sendResponseHeaders(404, -1); e.close(); return@createContext }
            e.sendResponseHeaders(200, body.size.toLong()); e.responseBody.use { it.write(body) }
        }
        srv.start()
        a = Robolectric.buildActivity(TabbedActivity::class.java).setup().get()
        idle()
    }

    @After fun stop() = srv.stop(0)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Polls for up to five seconds, draining the main looper between checks so results posted from
     * other threads get delivered; the assert fails the test on timeout.
     */
    private fun until(c: () -> Boolean) {
        val t = System.currentTimeMillis() + 5000
        while (!c()) { assertTrue(System.currentTimeMillis() < t); idle(); Thread.sleep(20) }
    }
    /**
     * The nanoTime prefix makes each URL unique, so no earlier download is reused by accident; p
     * carries the extension that sets the file's kind.
     */
    private fun url(p: String) = "http://127.0.0.1:${srv.address.port}/${System.nanoTime()}$p"
    private fun files() = dir.list()?.sorted() ?: listOf()
    /**
     * True when exactly n files exist and each holds the whole body, so a file still being written
     * does not count.
     */
    private fun done(n: Int) = files().size == n && files().all { File(dir, it).readBytes().contentEquals(body) }
    private fun sheets() = fm.fragments.count { it is DiskFragment }

    @Test fun downloadAfterPermission() {
        start()
        val u = url(".mp4")
        a.requestDownload(u)
        assertEquals(u, a.pendingUrl)
        val r = shadowOf(a).lastRequestedPermission
        assertEquals(995, r.requestCode)
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), r.requestedPermissions)
        // Empty grant results, as from a cancelled request, must start nothing: no request reaches
        // the server and progress stays null.
        a.onRequestPermissionsResult(995, r.requestedPermissions, IntArray(0))
        Thread.sleep(300); idle()
        assertEquals(0, hits.get())
        assertNull(a.playerHolder!!.progress.value)
        a.onRequestPermissionsResult(995, r.requestedPermissions, intArrayOf(0))
        until { done(1) && a.playerHolder!!.progress.value == 100f }
        assertEquals(File(a.externalCacheDir, "miniface"), dir)
        assertTrue(files()[0].matches(Regex("\\d+__video\\.mp4")))
        val bar = a.findViewById<TextRoundCornerProgressBar>(R.id.progressBar)
        assertEquals("100", bar.progressText)
        assertEquals(0, sheets())
        // The sheet tagged dsd appears only after a delay past full progress, by which time the
        // bar is hidden.
        idle(600)
        assertNotNull(fm.findFragmentByTag("dsd"))
        assertEquals(GONE, bar.visibility)
        // a failed download keeps no file and resets the progress
        a.downloadFile(url("gone.jpg"))
        until { a.playerHolder!!.progress.value == 0f }
        assertEquals(1, files().size)
    }

    @Test fun namingByKindAndCacheHit() {
        start()
        val png = url(".png")
        listOf(".mp4", png, ".jpg", ".jpeg", ".txt").forEach { a.downloadFile(if (it[0] == '.') url(it) else it) }
        until { done(5) }
        // Photos and videos get a numeric prefix before __photo or __video, while the .txt link is
        // saved as notFound.txt.
        val kinds = "\\d+__video\\.mp4 \\d+__photo\\.png \\d+__photo\\.jpg \\d+__photo\\.jpeg notFound\\.txt".split(" ")
        assertTrue(kinds.all { k -> files().count { it.matches(Regex(k)) } == 1 })
        assertEquals(5, hits.get())
        // Fetching the same png again adds a sixth full file while hits stays at 5, so those bytes
        // come from a cache.
        Thread.sleep(5); a.downloadFile(png)
        until { done(6) }
        assertEquals(5, hits.get())
    }

    @Test fun progressBarThresholds() {
        start()
        val p = a.playerHolder!!.progress
        val bar = a.findViewById<TextRoundCornerProgressBar>(R.id.progressBar)
        // 0.5 keeps the bar hidden, while 20 shows it with the value as text.
        p.value = 0.5f; idle()
        assertEquals(GONE, bar.visibility)
        p.value = 20f; idle()
        assertEquals(VISIBLE, bar.visibility)
        assertEquals("20", bar.progressText)
        // 89 never opens the sheet; 90 opens it after exactly 600 ms, since 599 ms gives none and
        // one more gives one, and it hides the bar.
        p.value = 89f; idle(700)
        assertEquals(0, sheets())
        p.value = 90f; idle(599)
        assertEquals(0, sheets())
        idle(1)
        assertEquals(1, sheets())
        assertEquals(GONE, bar.visibility)
        p.value = 95f; idle(700)
        assertEquals(1, sheets())
        // Holding at 95 opens no second sheet, but dropping below and crossing again does.
        p.value = 1f; p.value = 95f; idle(700)
        assertEquals(2, sheets())
    }

    @Test fun downloadsSheet() {
        MMKV.initialize(RuntimeEnvironment.getApplication())
        MMKV.defaultMMKV().encode("flow", 1)
        start()
        dir.mkdirs()
        // The files are written out of order; the sheet lists them by name, descending.
        listOf("1__photo.png", "3__photo.jpg", "2__video.mp4").forEach { File(dir, it).writeText("x") }
        val d = DiskFragment()
        d.show(fm, "dsd"); idle()
        val v = d.requireView()
        val rv = v.findViewById<RecyclerView>(R.id.liblist)
        until { rv.adapter!!.itemCount == 3 && rv.childCount == 3 }
        until { MMKV.defaultMMKV().decodeInt("flow") == 2 }
        assertEquals(2, (rv.layoutManager as GridLayoutManager).spanCount)
        val names = listOf("3__photo.jpg", "2__video.mp4", "1__photo.png")
        assertEquals(names, a.playerHolder!!.diskItems.value!!.map { File(it.path).name })
        fun item(i: Int) = rv.findViewHolderForAdapterPosition(i)!!.itemView
        fun box(i: Int) = item(i).findViewById<CheckBox>(R.id.radio)
        assertEquals(listOf(INVISIBLE, VISIBLE, INVISIBLE), (0..2).map { item(it).findViewById<View>(R.id.play_icon2).visibility })
        item(1).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(VideoFullScreen::class.java.name, i.component!!.className)
        assertEquals(File(dir, names[1]).path, i.getStringExtra(VideoFullScreen.EXTRA_URL))
        item(0).performClick(); idle()
        val m = d.childFragmentManager.findFragmentByTag("fo") as MediaPagerFragment
        assertEquals("file://" + File(dir, names[0]).path, m.requireArguments().getString("link"))
        m.dismiss(); idle()
        val title = v.findViewById<TextView>(R.id.title)
        val cancel = v.findViewById<View>(R.id.icon_cancel)
        // A long click starts selection: the row is checked, every box and the cancel icon appear,
        // and the title counts the selected files.
        item(2).performLongClick(); idle()
        assertEquals("Delete 1 files?", title.text.toString())
        assertTrue(box(2).isChecked && box(0).visibility == VISIBLE && cancel.visibility == VISIBLE)
        cancel.performClick()
        until { title.text.toString() == "Downloads" && box(0).visibility == GONE }
        assertEquals(INVISIBLE, cancel.visibility)
        val del = v.findViewById<View>(R.id.delete_animation)
        // Outside selection the delete icon selects row 0; pressed again, it asks for confirmation
        // with the same count.
        del.performClick(); idle()
        assertTrue(box(0).isChecked && !box(2).isChecked)
        del.performClick(); idle()
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Delete 1 files?", dlg.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        // Confirming deletes the checked 3__photo.jpg from disk and from the list, and the title
        // returns to Downloads.
        dlg.getButton(BUTTON_POSITIVE).performClick()
        until { rv.adapter!!.itemCount == 2 && title.text.toString() == "Downloads" }
        assertEquals(names.drop(1).sorted(), files())
    }

    @Test fun imagePager() {
        start()
        val f = File(dir.apply { mkdirs() }, "1__photo.png").apply { writeText("x") }
        fun open(l: String) = MediaPagerFragment.newInstance(l).also { it.show(fm, "fo"); idle() }
        fun web(m: MediaPagerFragment) = m.childFragmentManager.fragments.single().requireView().findViewById<WebView>(R.id.web)
        fun vis(m: MediaPagerFragment, id: Int) = m.requireView().findViewById<View>(id).visibility
        var m = open(f.path)
        assertEquals(listOf(VISIBLE, GONE), listOf(vis(m, R.id.share), vis(m, R.id.down)))
        val data = shadowOf(web(m)).lastLoadDataWithBaseURL.data
        assertTrue(data.contains("background-color:black") && data.contains("file://" + f.path))
        m.dismiss(); idle()
        val j = listOf(url("a.jpg"), url("b.jpg"))
        m = open(j[0])
        assertEquals(j[0], shadowOf(web(m)).lastLoadedUrl)
        assertEquals(GONE, vis(m, R.id.share))
        m.dismiss(); idle()
        // Of a duplicate, a video and two images, the pager keeps two pages: duplicates and .mp4
        // entries are left out.
        a.playerHolder!!.imageList.value = mutableListOf(j[0], j[0], url("v.mp4"), j[1])
        showMediaMenu(a, j[0], null, null); idle()
        m = fm.findFragmentByTag("fo") as MediaPagerFragment
        val pg = m.requireView().findViewById<ViewPager>(R.id.pager)
        assertEquals(2, pg.adapter!!.count)
        assertEquals(listOf(GONE, VISIBLE), listOf(vis(m, R.id.share), vis(m, R.id.down)))
        pg.currentItem = 1; idle()
        // Download on page 1 goes through the same permission request, leaving j[1] pending.
        m.requireView().findViewById<View>(R.id.down).performClick()
        assertEquals(j[1], a.pendingUrl)
        assertEquals(995, shadowOf(a).lastRequestedPermission.requestCode)
        val fab = a.findViewById<View>(R.id.fab)
        fab.visibility = VISIBLE; idle()
        m.requireView().findViewById<View>(R.id.backButton).performClick(); idle(1000)
        assertNull(fm.findFragmentByTag("fo"))
        assertNotEquals(VISIBLE, fab.visibility)
    }
}
