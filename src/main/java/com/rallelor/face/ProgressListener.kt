package com.rallelor.face

/**
 * Gets the percent done, 0 to 100, on the thread doing the download.
 */
interface ProgressListener {
    /**
     * Can be negative when the content length is unknown.
     */
    fun onProgress(progress: Float)
}
