/*
 * Plays the URL passed under EXTRA_URL in a full-screen VideoView with a media controller. The
 * companion's start builds that intent, and shareFile sends a local file to other apps through a
 * FileProvider content URI.
 */
package com.rallelor.face

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import androidx.core.content.FileProvider
import com.rallelor.face.utils.MediaUrlUtils
import java.io.File

/**
 * Plays one video URL full screen.
 */
class VideoFullScreen : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoView = VideoView(this)
        setContentView(videoView)
        videoView.setMediaController(MediaController(this).also { it.setAnchorView(videoView) })
        // Playback begins only once the source is prepared, so start never runs on an unloaded
        // video.
        videoView.setOnPreparedListener { it.start() }
        videoView.setVideoURI(Uri.parse(intent.getStringExtra(EXTRA_URL) ?: ""))
    }

    companion object {
        const val EXTRA_URL = "url"

        fun start(context: Context, url: String) {
            val intent = Intent(context, VideoFullScreen::class.java).putExtra(EXTRA_URL, url)
            // Starting from a non-activity context, such as the application, needs a new task.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /** Shares the local file at url (a path or a file:// link) as a content URI. */
        fun shareFile(context: Context, url: String) {
            val file = File(Uri.parse(url).path ?: url)
            val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
            val send = Intent(Intent.ACTION_SEND)
                .setType(if (MediaUrlUtils.isVideo(url)) "video/mp4" else "image/*")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(send, null))
        }
    }
}
