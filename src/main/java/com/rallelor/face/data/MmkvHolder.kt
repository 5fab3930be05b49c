/*
 * Fetches the default MMKV instance on the first call, caches it, and returns that cached instance
 * on later calls.
 */
package com.rallelor.face.data

import com.tencent.mmkv.MMKV

object MmkvHolder {
    private var instance: MMKV? = null

    fun getMmkv(): MMKV {
        return instance ?: MMKV.defaultMMKV().also { instance = it }
    }
}
