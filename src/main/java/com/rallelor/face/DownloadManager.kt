/*
 * Starts a download on a coroutine in the IO dispatcher. It creates the storage directory if
 * needed, picks a file name with a timestamp based on the URL's media type, and hands the file to
 * a new CacheFileDownloader, which reports progress or failure to the given listener.
 */
package com.rallelor.face

import android.content.Context
import com.rallelor.face.utils.MediaUrlUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

fun startDownload(fileUrl: String, context: Context, listener: ProgressListener) {

    CoroutineScope(Dispatchers.IO).launch {
        getStorageDir(context)?.mkdirs()

        getStorageDir(context)?.let { str ->
            val fileName = when {
                // The checks run in order, so a video URL wins over the image extensions. A URL
                // matching none of them is written to notFound.txt.
                MediaUrlUtils.isVideo(fileUrl) -> "${System.currentTimeMillis()}__video.mp4"
                fileUrl.contains(".png") -> "${System.currentTimeMillis()}__photo.png"
                fileUrl.contains(".jpg") -> "${System.currentTimeMillis()}__photo.jpg"
                fileUrl.contains(".jpeg") -> "${System.currentTimeMillis()}__photo.jpeg"
                else -> "notFound.txt"
            }

            val tempFile = File(str, fileName)
            val fileDownloader = CacheFileDownloader()
            fileDownloader.download(tempFile, context, fileUrl, listener)
        }
    }

}
