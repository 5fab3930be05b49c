package com.rallelor.face.utils

import android.widget.ImageView
import com.bumptech.glide.Glide

object ImageLoader {
    /** Loads a web URL or a local file path into the view. */
    fun load(view: ImageView, path: String) {
        // Glide.with(view) ties the request to the life cycle of the view's fragment or activity.
        Glide.with(view).load(path).into(view)
    }
}
