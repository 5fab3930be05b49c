/*
 * Initializes MMKV at startup and records the application's creation time once. After that, a
 * lifecycle listener reports an event through logEvent each time any activity resumes, pauses or
 * is destroyed. Each event carries the seconds elapsed since that creation time and the activity's
 * simple class name. The duration is measured from when the application started, not from when
 * that particular activity started.
 */
package com.rallelor.face

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.tencent.mmkv.MMKV
import java.util.Calendar

class MyApp : MultiDexApplication() {

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(base)
    }

    override fun onCreate() {
        super.onCreate()
        // This runs before any activity is created, so MMKV is ready before any activity code
        // runs.
        MMKV.initialize(this)
        val c = Calendar.getInstance()

        // Captured once and closed over by every callback below, so all reported durations share
        // this single starting point.
        val startTime = c.timeInMillis
        this.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
                val c = Calendar.getInstance()
                val now = c.timeInMillis
                // Integer division truncates toward zero, so 1999 ms after start reports 1 and 999
                // ms reports 0.
                val dur = ((now - startTime) / 1000)
                val bdl = Bundle()
                bdl.putLong("dur", dur)
                bdl.putString("scname", activity.javaClass.simpleName)
                logEvent(this@MyApp, "onPause", bdl)
            }

            override fun onActivityDestroyed(activity: Activity) {
                val c = Calendar.getInstance()
                val now = c.timeInMillis
                val dur = ((now - startTime) / 1000)
                val bdl = Bundle()
                bdl.putLong("dur", dur)
                bdl.putString("scname", activity.javaClass.simpleName)
                // A destroyed activity is reported under the event name "duration" with the same
                // payload as the pause and resume events.
                logEvent(this@MyApp, "duration", bdl)
            }

            // The remaining lifecycle callbacks are intentionally empty and report nothing.
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

            }

            override fun onActivityStopped(activity: Activity) {

            }

            override fun onActivityStarted(activity: Activity) {

            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

            }

            override fun onActivityResumed(activity: Activity) {
                val c = Calendar.getInstance()
                val now = c.timeInMillis
                val dur = ((now - startTime) / 1000)
                val bdl = Bundle()
                bdl.putLong("dur", dur)
                bdl.putString("scname", activity.javaClass.simpleName)
                logEvent(this@MyApp, "onResume", bdl)
            }
        })
    }


}
