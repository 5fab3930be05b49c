/*
 * Shows a bottom-sheet menu of four video actions and reports the chosen one to the caller when
 * the sheet closes. Each row's click stores a code in selectedOption, dismisses the sheet and logs
 * the row's id name through logClick. onDismiss then passes the stored code to dismissCallback, so
 * the caller sets the callback before the sheet is dismissed.
 */
package com.rallelor.face.fragments

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.rallelor.face.logClick
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.greenlabs.miniface.R

class VideoOptionsSheet:BottomSheetDialogFragment() {

    /**
     * 0 when no row was tapped; otherwise 1 for pip_layout, 2 for full_sc_layout, 3 for
     * download_video and 4 for share_layout.
     */
    var selectedOption = 0
    var dismissCallback:((Int)->Unit)? = null

    private fun openTarget(target:String){
        activity?.logClick(target)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_video_dialog,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LinearLayout>(R.id.pip_layout).setOnClickListener {
            // The code is stored before dismiss() so it is already in place when onDismiss runs.
            selectedOption = 1
            dismiss()
            openTarget("pip_layout")
        }
        requireView().findViewById<LinearLayout>(R.id.full_sc_layout).setOnClickListener {
            selectedOption = 2
            dismiss()
            openTarget("full_sc_layout")
        }
        requireView().findViewById<LinearLayout>(R.id.download_video).setOnClickListener {
            selectedOption = 3
            dismiss()
            openTarget("download_video")
        }
        requireView().findViewById<LinearLayout>(R.id.share_layout).setOnClickListener {
            selectedOption = 4
            dismiss()
            openTarget("share_layout")
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (view?.parent as View?)?.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, including a swipe or a tap outside, and then passes 0 if no row
        // was chosen.
        dismissCallback?.invoke(selectedOption)
    }
}
