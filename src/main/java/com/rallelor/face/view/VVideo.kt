/*
 * A floating video player: this FrameLayout stacks a VideoView, a close button, a download button
 * and a loading spinner, and rewrites its own ConstraintLayout percent size, so it must sit inside
 * a ConstraintLayout or the casts throw. setVideoURI shows the view and spinner and starts
 * loading, and the prepared listener hides the spinner. Touches on the video drag it in corner
 * mode and stamp lastClickTime, which handleTap polls before calling performClick and showing the
 * controls. Two clicks under 700 ms apart toggle full screen and the corner. close runs from the
 * button, from playback completion or from dragging upward, and hides the view, resets it to the
 * corner and stops playback.
 */
package com.rallelor.face.view

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import com.rallelor.face.requestAudioFocus
import com.rallelor.face.showDownload
import com.greenlabs.miniface.R
import java.util.Calendar

class VVideo(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val mediaController: MediaController = MediaController(context)
    private val videoView: VideoView
    /**
     * Set on every drag move and on a touch-up that had no drag; handleTap measures its delay from
     * this stamp.
     */
    var lastClickTime: Long = 0
    var w: Int = 0
    var h: Int = 0

    private val progressBar: ProgressBar = ProgressBar(context)

    private val closeButton: ImageButton
    private val downloadButton: ImageButton

    init {
        videoView = VideoView(context)
        videoView.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                // If the view was hidden before preparation finished, the media is prepared but
                // not started.
                if (visibility == VISIBLE)
                    mp.start()
                w = videoView.width
                h = videoView.height
                progressBar.visibility = GONE
                context.requestAudioFocus()
                Handler().postDelayed({ context.requestAudioFocus() }, 1000)
            }
        })
        // Double tap toggles between full screen and the small corner view
        videoView.setOnClickListener(object : View.OnClickListener {
            var lastTap: Long = 0
            override fun onClick(v: View) {
                val cl: Long = Calendar.getInstance().timeInMillis
                // lastTap lives in the listener, so each click is compared with the one before it:
                // clicks at 1000 and 1500 ms differ by 500, under 700, and toggle the mode.
                if (cl - lastTap < 700) {
                    // p belongs to the video inside this frame, and p2 to this view inside its
                    // ConstraintLayout parent.
                    val p = videoView.layoutParams as LayoutParams
                    val p2 = layoutParams as ConstraintLayout.LayoutParams
                    // The percent width equal to 1 marks the full-screen state; any other
                    // value is treated as the corner state.
                    if (p2.matchConstraintPercentWidth != 1f) {
                        p2.matchConstraintPercentWidth = 1f
                        p2.matchConstraintPercentHeight = 1f
                        p2.verticalBias = 0f
                        p2.horizontalBias = 0f
                        this@VVideo.x = 0f
                        this@VVideo.y = 0f
                        p.gravity = Gravity.CENTER
                        this@VVideo.setBackgroundColor(Color.BLACK)
                        // While full screen the frame takes touches on the black area;
                        // shrinkToCorner turns this off again.
                        this@VVideo.isClickable = true
                    } else {
                        this@VVideo.shrinkToCorner(p2, p)
                    }
                    // Both views changed layout params, so both must be laid out again.
                    this@VVideo.requestLayout()
                    videoView.requestLayout()
                }
                lastTap = cl
            }
        })
        videoView.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer?) {
                this@VVideo.close()
            }
        })
        closeButton = ImageButton(context)
        closeButton.setImageResource(R.drawable.ic_close)
        closeButton.visibility = GONE
        closeButton.setOnClickListener { close() }

        downloadButton = ImageButton(context)
        downloadButton.setImageResource(R.drawable.ic_outline_cloud_download_24)
        downloadButton.visibility = GONE
        downloadButton.setOnClickListener { context.showDownload() }
        this.setBackgroundColor(Color.TRANSPARENT)
        // Index 0 puts the video beneath the buttons and spinner, which are added later and draw
        // on top.
        addView(videoView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.START))
        addView(closeButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(downloadButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END))
        addView(progressBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        mediaController.setMediaPlayer(videoView)
        mediaController.show(5000)
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(this.mediaController)
        videoView.setOnTouchListener(object : View.OnTouchListener {
            var x = 0f
            var y = 0f
            // tck is 0 after a press, 2 once the finger moves and 1 after a release with no move,
            // so only an undragged release stamps lastClickTime.
            var tck = 0
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        handleTap(v, event)
                        // Keeps the offset between the view's origin and the finger, so the view
                        // follows the finger without jumping to it.
                        x = this@VVideo.x - event.rawX
                        y = this@VVideo.y - event.rawY
                        tck = 0
                    }
                    MotionEvent.ACTION_MOVE -> {
                        lastClickTime = Calendar.getInstance().timeInMillis
                        // Dragging applies only in corner mode; full screen stays pinned at 0,0.
                        if ((this@VVideo.layoutParams as ConstraintLayout.LayoutParams).matchConstraintPercentWidth != 1f) {
                            this@VVideo.y = event.rawY + y
                            this@VVideo.x = event.rawX + x
                        }
                        tck = 2
                        // Dragged more than half its height above the top: close
                        if (this@VVideo.y < -(this@VVideo.height / 2)) {
                            this@VVideo.close()
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        if (tck == 0) {
                            lastClickTime = Calendar.getInstance().timeInMillis
                            tck = 1
                        }
                    }
                }
                return true
            }
        })
        // Setting a listener also marks the frame clickable, until shrinkToCorner clears it.
        setOnClickListener { }
    }

    var videoUrl: String = ""
    private fun handleTap(v: View?, event: MotionEvent?) {
        if (v != null && event != null) {
            val cl = Calendar.getInstance().timeInMillis
            val sd = cl - lastClickTime
            // Clicks only when the last stamp is 100 to 500 ms old, else it retries every 100 ms:
            // press at 0, release at 80, then 0 - 80 fails, 100 - 80 = 20 fails, and 200 - 80 =
            // 120 clicks.
            if (100 <= sd && 500 >= sd) {
                v.performClick()
                showControls()
            } else {
                Handler().postDelayed({ handleTap(v, event) }, 100)
            }
        }
    }

    /**
     * Makes repeat taps inside the two-second window do nothing, so hide timers don't stack.
     */
    private var controlsShown = false

    private fun shrinkToCorner(p2: ConstraintLayout.LayoutParams, p: LayoutParams) {
        // 0.9 by 0.3 of the parent; since the width is not 1, the double-tap check reads this as
        // corner mode.
        p2.matchConstraintPercentWidth = 0.9f
        p2.matchConstraintPercentHeight = 0.3f
        p.gravity = Gravity.START
        setBackgroundColor(Color.TRANSPARENT)
        // Clears any translation left over from dragging.
        x = 0f
        y = 0f
        isClickable = false
    }

    private fun showControls() {
        if (controlsShown) return
        controlsShown = true
        if (closeButton.visibility == GONE) closeButton.visibility = VISIBLE
        if (downloadButton.visibility == GONE) downloadButton.visibility = VISIBLE
        mediaController.show()
        closeButton.postDelayed({
            controlsShown = false
            closeButton.visibility = GONE
            downloadButton.visibility = GONE
        }, 2000)
    }

    fun setVideoURI(uri: Uri?) {
        if (visibility == GONE) visibility = VISIBLE
        videoView.setVideoURI(uri)
        progressBar.visibility = VISIBLE
        // A null uri is stored as an empty string.
        videoUrl = uri?.toString() ?: ""
    }

    fun close() {
        visibility = GONE
        shrinkToCorner(layoutParams as ConstraintLayout.LayoutParams, videoView.layoutParams as LayoutParams)
        // shrinkToCorner zeroed y, so the next time this view is shown it starts 20 pixels down,
        // with the spinner already visible for the next load.
        y = 20f
        progressBar.visibility = VISIBLE
        videoView.stopPlayback()
    }
}
