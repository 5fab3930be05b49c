package com.rallelor.face.fragments

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

/**
 * Fades and shrinks pages as they move away from the centre.
 */
class MediaPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        // position is 0 for the centred page and ±1 one page away; 0.5 gives alpha 0.5 and scale
        // 0.925.
        val offset = abs(position).coerceAtMost(1f)
        page.alpha = 1f - offset
        page.scaleX = 1f - offset * 0.15f
        page.scaleY = 1f - offset * 0.15f
    }
}
