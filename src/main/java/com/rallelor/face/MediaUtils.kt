/*
 * Shared media helpers: the download folder, the options menu for a tapped URL, Firebase analytics
 * logging, audio focus, and starting a download of the activity's current URL. Several helpers
 * need the host to be a TabbedActivity and cast to it.
 */
package com.rallelor.face

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import androidx.core.app.ShareCompat
import androidx.fragment.app.FragmentActivity
import com.rallelor.face.utils.MediaUrlUtils
import com.rallelor.face.fragments.VideoOptionsSheet
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File

fun getStorageDir(context: Context): File? {

    // Above Android 9 (API 28), files go to a miniface folder in the app's external cache. On 9
    // and below, they go to a miniface folder under the public DCIM directory.
    return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
        File(context.externalCacheDir, "miniface")
    else
        File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM), "miniface")

}


fun showMediaMenu(
    activity: FragmentActivity?,
    url: String,
    onOptionHandled: (() -> Unit)?,
    onVideoShown: (() -> Unit)?
) {
    activity?.let {
        val h = it as TabbedActivity
        if (MediaUrlUtils.isVideo(url)) {
            onVideoShown?.invoke()
            val sheet = VideoOptionsSheet()
            sheet.dismissCallback = {
                when (it) {
                    1 -> {
                        h.loadUrl(url)
                    }
                    2 -> {
                        VideoFullScreen.start(h, url)
                    }
                    3 -> h.showDownload()
                    4 -> {
                        ShareCompat.IntentBuilder.from(h).setType("text/plain").setChooserTitle("Share Video").setText(url)
                            .startChooser()
                    }
                }
                onOptionHandled?.invoke()
            }
            sheet.show(h.supportFragmentManager, "slsl")
        } else
            MediaPagerFragment().show(h.supportFragmentManager, "fo")
    }
}

fun logEvent(context: Context?, key: String, bundle: Bundle) {
    // A null context logs nothing.
    context?.let {
        FirebaseAnalytics.getInstance(context).logEvent(key, bundle)
    }
}

fun Context.logClick(funName: String) {
    val params = Bundle()
    params.putString("loc", funName)
    // Clicks are logged under the event key tiklama, with the caller's name as loc.
    logEvent(this, "tiklama", params)
}

/**
 * Requests lasting focus on the music stream; the listener ignores later changes.
 */
fun Context.requestAudioFocus() {
    (getSystemService(Context.AUDIO_SERVICE) as AudioManager).requestAudioFocus(AudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
}

/**
 * Does nothing unless this context is a TabbedActivity.
 */
fun Context.showDownload() {
    if (this is TabbedActivity) {
        requestDownload(currentUrl)
    }
}
