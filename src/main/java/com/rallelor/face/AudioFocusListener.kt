/*
 * Audio focus listener used by requestAudioFocus; it ignores every focus change.
 */
package com.rallelor.face

import android.media.AudioManager

object AudioFocusListener : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {

    }
}
