package com.rallelor.face.utils

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.play.core.review.ReviewManagerFactory
import timber.log.Timber

object MediaUrlUtils {
    /**
     * Any URL containing ".mp4" anywhere, including in a query, counts as video; shareFile treats
     * every other URL as an image.
     */
    fun isVideo(url: String): Boolean = url.contains(".mp4")

    /**
     * The activity's view model, so every screen of the activity shares one.
     */
    fun <T : ViewModel> getViewModel(fragment: Fragment, cls: Class<T>): T =
        ViewModelProvider(fragment.requireActivity()).get(cls)

    /**
     * Asks for the Play in-app review flow; without a Play Store the request fails and nothing is
     * shown.
     */
    fun requestReview(activity: Activity?) {
        activity ?: return
        val manager = ReviewManagerFactory.create(activity)
        manager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) manager.launchReviewFlow(activity, task.result)
            else Timber.d("review flow: ${task.exception}")
        }
    }
}
