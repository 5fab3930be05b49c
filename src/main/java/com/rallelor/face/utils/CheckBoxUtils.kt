/*
 * Shows a checkbox, or removes it from layout entirely, by a boolean.
 */
package com.rallelor.face.utils

import android.view.View
import android.widget.CheckBox

object CheckBoxUtils {
    fun setVisible(box: CheckBox, visible: Boolean) {
        box.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
