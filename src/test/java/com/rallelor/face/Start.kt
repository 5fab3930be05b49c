/*
 * A smoke run rather than a check: it has no assertions, prints what the starting screen shows and
 * fails just when something throws.
 */
package com.rallelor.face

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.greenlabs.miniface.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric, its host here: MyApp is created from the manifest and
 * TabbedActivity is launched to resumed; then the screen is printed and saved as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(TabbedActivity::class.java).setup().get()
        // Drains posted work so the pages and the footer reflect the finished start.
        shadowOf(Looper.getMainLooper()).idle()
        val pager = activity.findViewById<View>(R.id.container) as androidx.viewpager.widget.ViewPager
        val page = activity.tabAdapter?.getFragment(pager.currentItem)
        // The ?. chain prints null when the current tab has no fragment, view or WebView.
        val url = page?.view?.findViewById<WebView>(R.id.web)?.url
        println("App: ${activity.application.javaClass.simpleName} started ${activity.javaClass.simpleName}")
        println("Page: ${pager.currentItem} of ${activity.tabAdapter?.count} (${page?.javaClass?.simpleName}) $url")
        val names = activity.resources
        for (id in listOf(R.id.photoButton, R.id.homeButton, R.id.watchButton, R.id.messagesButton, R.id.menuButton)) {
            // Marks the footer button whose id matches the view stored in menuButton.
            val selected = if (activity.menuButton?.id == id) "  <- selected" else ""
            println("Footer button: ${names.getResourceEntryName(id)}$selected")
        }
        val bar = activity.findViewById<View>(R.id.progressBar)
        println("Progress bar: ${if (bar.visibility == View.VISIBLE) "shown" else "hidden"}")
        val root = activity.window.decorView
        // NATIVE graphics mode makes the draw produce real pixels; the bitmap takes the decor
        // view's laid-out size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative, so the image lands in a target folder under the test's working
        // directory.
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
