/*
 * Builds a menu dialog whose controls are all wired in onViewCreated: a slider edits the stored
 * text size, a switch flips the stored dark mode and restarts the activity, and buttons open a
 * store listing, another dialog or an email composer. The slider and switch start from values read
 * from MiniData, while a text size change is written back through the AdStatus view model rather
 * than directly.
 */
package com.rallelor.face.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import com.rallelor.face.data.MiniData
import com.rallelor.face.viewmodel.AdStatus
import com.greenlabs.miniface.R
import com.ramotion.fluidslider.FluidSlider
import app.core.base.ui.BaseDialogFragment
import com.greenlabs.miniface.R.id as ViewIds
import com.rallelor.face.utils.MediaUrlUtils

class MenuFragment : BaseDialogFragment() {

    override val layoutId: Int = R.layout.fragment_menu

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adStatus = MediaUrlUtils.getViewModel(this, AdStatus::class.java)
        val fontSize = MiniData.textSize
        // The stored size is divided by 100 to give the slider position, so a text size of 40 puts
        // the thumb at 0.4.
        view.findViewById<FluidSlider>(ViewIds.slider).position = fontSize.toFloat() / 100
        // The position is read only when tracking ends, so updateTextSize gets the final value
        // once per drag, not each intermediate step.
        view.findViewById<FluidSlider>(ViewIds.slider)
            .endTrackingListener = { adStatus.updateTextSize(view.findViewById<FluidSlider>(ViewIds.slider).position) }

        view.findViewById<Button>(ViewIds.rateButton).setOnClickListener {
            val appPackageName = requireContext().packageName
            // The market scheme needs an installed app that handles it; when none does,
            // startActivity throws ActivityNotFoundException and the catch opens the same listing
            // as a web page.
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$appPackageName")
                    )
                )
            } catch (anfe: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                    )
                )
            }
        }

        view.findViewById<Button>(ViewIds.diskButton).setOnClickListener {
            DiskFragment().show(parentFragmentManager, "s")
        }

        view.findViewById<SwitchCompat>(ViewIds.night_mode).isChecked =
            MiniData.isDarkModeEnabled
        // Only toggle the stored mode when the change comes from a user touch
        var userIsInteracting = false
        view.findViewById<SwitchCompat>(ViewIds.night_mode)
            .setOnTouchListener { _, _ -> userIsInteracting = true; false }
        view.findViewById<SwitchCompat>(ViewIds.night_mode).setOnCheckedChangeListener { compoundButton, _ ->
            if (userIsInteracting) MiniData.toggleDarkMode()
            // The recreate is scheduled 500 ms after every checked change, whether or not the
            // stored mode was toggled.
            compoundButton.postDelayed({ activity?.recreate() }, 500)
        }

        view.findViewById<Button>(ViewIds.otherAppButton).setOnClickListener {
            val packageName = "com.example.topdownload"
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$packageName")
                    )
                )
            } catch (anfe: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
                )
            }
        }

        view.findViewById<Button>(ViewIds.feedbackButton).setOnClickListener {
            val mIntent = Intent(Intent.ACTION_SENDTO)
            mIntent.data = Uri.parse("mailto:feedback@mail.example")
            mIntent.putExtra(Intent.EXTRA_EMAIL, "feedback@mail.example")
            mIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback")
            // resolveActivity returns null when no app handles mailto links, and in that case the
            // tap does nothing.
            if (mIntent.resolveActivity(activity?.packageManager!!) != null) {
                startActivity(mIntent)
            }
        }
    }
}
