package com.rallelor.face

/**
 * Gets the percent done, 0 to 100, on the thread doing the download.
 */
interface ProgressListener {
    /**
     * Not called while the content length is unknown; 100 follows once the stream ends.
     */
    fun onProgress(progress: Float)

    /**
     * Called once when the download fails; its partial file is already deleted.
     */
    fun onFailed()
}
