/*
 * Click listener that shares its fixed URL through VideoFullScreen.shareFile, using the clicked
 * view's context.
 */
package com.rallelor.face

import android.view.View

class ShareClickListener(private val url: String) :
    View.OnClickListener {

    override fun onClick(v: View) {
        VideoFullScreen.shareFile(v.context, url)
    }
}
