package com.rallelor.face

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val c = Robolectric.buildActivity(TabbedActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        println("ADAPTER " + c.get().tabAdapter?.count + " sel=" + c.get().menuButton?.id)
    }
}
