package com.rallelor.face

import android.content.Context
import com.rallelor.face.data.MmkvHolder
import com.tencent.mmkv.MMKV

/**
 * How many times the app was started, kept in MMKV under "runCount" (the key MiniData reads).
 */
object AppUsage {
    private const val KEY = "runCount"

    fun load(context: Context) {
        MMKV.initialize(context)
    }

    fun increaseRunCount() {
        // decodeInt gives 0 for a missing key, so the first start stores 1.
        MmkvHolder.getMmkv().encode(KEY, getRunCount().toInt() + 1)
    }

    fun getRunCount(): Long = MmkvHolder.getMmkv().decodeInt(KEY).toLong()
}
