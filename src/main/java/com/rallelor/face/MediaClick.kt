/*
 * Opens a clicked media URL: videos go to the full-screen player and anything else to the image
 * pager dialog.
 */
package com.rallelor.face

import androidx.fragment.app.Fragment
import com.rallelor.face.utils.MediaUrlUtils

fun Fragment.handleMediaClick(url: String) {
    if (MediaUrlUtils.isVideo(url)) {
        VideoFullScreen.start(requireActivity(), url)
    } else {
        MediaPagerFragment.newInstance(url).show(childFragmentManager, "fo")
    }
}
