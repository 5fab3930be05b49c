package com.rallelor.face

import androidx.fragment.app.Fragment
import app.core.base.ui.MediaUrlUtils

/**
 * Videos open full screen; anything else opens in the image pager as a child dialog.
 */
fun Fragment.handleMediaClick(url: String) {
    if (MediaUrlUtils.isVideoUrl(url)) {
        VideoFullScreen.start2(requireActivity(), url)
    } else {
        MediaPagerFragment.newInstance(url).show(childFragmentManager, "fo")
    }
}
