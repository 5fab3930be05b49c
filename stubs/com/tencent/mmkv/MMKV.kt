// Stand-in for Tencent MMKV: the real library is a native (JNI) store that cannot load on a JVM / under
// Robolectric and is not served by any registry reachable here. Values live in the SharedPreferences file
// "mmkv.default", so they survive a restart.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor() {
    companion object {
        @Volatile private var context: Context? = null
        private val default = MMKV()

        @JvmStatic fun initialize(context: Context): String {
            val app = context.applicationContext ?: context
            this.context = app
            return app.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic fun defaultMMKV(): MMKV = default
    }

    // Resolved on every call from the last initialize() context (tests get a new Application each time).
    private fun prefs(): SharedPreferences = (context ?: error("MMKV.initialize() was not called"))
        .getSharedPreferences("mmkv.default", Context.MODE_PRIVATE)

    /**
     * Always true here, even if the write is lost, unlike MMKV, which reports whether the native
     * write succeeded.
     */
    private inline fun put(block: SharedPreferences.Editor.() -> Unit) = true.also { prefs().edit().apply(block).apply() }

    fun decodeBool(key: String): Boolean = prefs().getBoolean(key, false)
    fun decodeInt(key: String): Int = decodeInt(key, 0)
    fun decodeInt(key: String, defaultValue: Int): Int = prefs().getInt(key, defaultValue)

    fun encode(key: String, value: String?) = put { putString(key, value) }
    fun encode(key: String, value: Int) = put { putInt(key, value) }
    fun encode(key: String, value: Boolean) = put { putBoolean(key, value) }
    fun encode(key: String, value: Float) = put { putFloat(key, value) }
    fun encode(key: String, value: Long) = put { putLong(key, value) }
    fun encode(key: String, value: Double) = put { putLong(key, value.toRawBits()) }
}
