package com.rallelor.face

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSink
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Copies one URL into a file through an ExoPlayer cache, counting network and cache bytes
 * separately so progress covers both sources.
 */
class CacheFileDownloader : CacheDataSource.EventListener, TransferListener {

    private fun reportProgress(bytesTransferred: Int, isNetwork: Boolean) {
        // Nothing is reported while the length is unknown (-1) or 0; cacheFile sets it to the bytes
        // read once the stream ends. Example: 512 network plus 512 cached of 2048 gives 50.0.
        if (contentLength <= 0) return
        val completed = 100f * (networkBytes+cachedBytes) / contentLength
        val readableOutput: String = String.format("%.1f", completed)
        progressListener?.onProgress(completed)
        Log.d("TransferListener", "<<<<Bytes transferred: $bytesTransferred isNetwork=$isNetwork $readableOutput% completed")
    }

    private var progressListener: ProgressListener? = null
    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        Log.d("TransferListener", "<<<<Initializing isNetwork=$isNetwork")
    }
    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        Log.d("TransferListener", "<<<<Transfer is starting isNetwork=$isNetwork")
    }
    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        if (isNetwork) networkBytes+=bytesTransferred else cachedBytes+=bytesTransferred
        reportProgress(bytesTransferred, isNetwork)
    }
    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        // Reports again with zero bytes so the listener sees the final total once a transfer ends.
        reportProgress(0, isNetwork)
        Log.d("TransferListener", "<<<<Transfer has ended isNetwork=$isNetwork")
    }
    override fun onCachedBytesRead(cacheSizeBytes: Long, cachedBytesRead: Long) {
        Log.d("onCachedBytesRead", "<<<<Cache read? Yes, (byte read) $cachedBytesRead (cache size) $cacheSizeBytes")
    }
    override fun onCacheIgnored(reason: Int) {
        Log.d("onCacheIgnored", "<<<<Cache ignored. Reason = $reason")
    }

    private var contentLength:Long = 0
    private var cachedBytes:Long = 0
    private var networkBytes:Long = 0

    /**
     * Returns true only when the whole stream reached end of input; any IOException leaves it
     * false and the file may hold a partial copy, which download deletes.
     */
    fun cacheFile(myCache: Cache, url: String, tempfile: File): Boolean {
        var outputStream: FileOutputStream? = null
        val defaultHttpDataSourceFactory = DefaultHttpDataSourceFactory("Denme", null)
        val upstreamDataSource = defaultHttpDataSourceFactory.createDataSource()
        val cacheReadSource = FileDataSource()
        // Cache writes go through a 20480-byte sink buffer; flags 0 means no special cache
        // behaviour, and this object receives the cache events.
        val dataSource = CacheDataSource(myCache, upstreamDataSource, cacheReadSource, CacheDataSink(myCache, 20480), 0, this)
        dataSource.addTransferListener(this)

        // Counters are reset on each call, so one instance should not run two downloads at once.
        contentLength = -1
        cachedBytes =0
        networkBytes = 0

        var completed = false
        try {

            outputStream = FileOutputStream(tempfile)
            val uri = Uri.parse(url)

            contentLength = dataSource.open(DataSpec(uri))
            val buffer = ByteArray(1024)
            var read = 0
            Log.d("getCachedData", "<<<<Starting fetch...")
            // read returns -1 at end of input; only positive counts are written.
            while (read != -1) {
                read = dataSource.read(buffer, 0, buffer.size)
                if (read != -1) {

                    outputStream.write(buffer, 0, read)
                }
            }

            if (contentLength < 0) contentLength = networkBytes + cachedBytes
            completed = true

        } catch (e: IOException) {
            Log.e("getCachedData", "<<<<Download of $url failed", e)
        } finally {
            // Closing the source in finally releases the cache span lock even when reading fails;
            // the file is closed even when that throws.
            try {
                dataSource.close()
            } finally {
                outputStream?.flush()
                outputStream?.close()
            }
        }

        return completed
    }

    @SuppressLint("StaticFieldLeak")
    fun download(name: File, context: Context, url: String, mListener: ProgressListener) {

        progressListener = mListener

        // One SimpleCache per directory is allowed, so it is kept in the companion object and
        // shared by every instance; the lock keeps two downloads from both creating it.
        synchronized(Companion) {
            if (simpleCache == null) {
                val cacheEvictor = NoOpCacheEvictor()
                // NoOpCacheEvictor never removes entries, so the cache directory keeps growing.
                simpleCache = SimpleCache(context.cacheDir, cacheEvictor)
            }
        }

        if (!cacheFile(simpleCache!!, url, name)) {
            name.delete()
            mListener.onFailed()
        }

    }



    companion object {

        private var simpleCache: SimpleCache? = null
    }

}
