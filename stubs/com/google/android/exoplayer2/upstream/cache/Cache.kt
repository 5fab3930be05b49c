// Stand-in for ExoPlayer 2 cache classes (only what CacheFileDownloader uses): not served by any reachable registry.
package com.google.android.exoplayer2.upstream.cache

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.TransferListener
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest

interface Cache {
    fun getCacheSpace(): Long
    fun getCachedFile(key: String): File? // complete entries only
    fun startFile(key: String): File
    fun commitFile(key: String, tempFile: File)
}

class NoOpCacheEvictor

/** One file per key (hex SHA-1 of the key + ".exo") in [cacheDir]; written under a temp name, then renamed. */
class SimpleCache(private val cacheDir: File, private val evictor: NoOpCacheEvictor) : Cache {
    private fun name(key: String) = MessageDigest.getInstance("SHA-1").digest(key.toByteArray())
        .joinToString("") { "%02x".format(it) }

    private fun entry(key: String) = File(cacheDir, name(key) + ".exo")

    override fun getCacheSpace(): Long =
        cacheDir.listFiles { f -> f.isFile && f.name.endsWith(".exo") }?.sumOf { it.length() } ?: 0L

    override fun getCachedFile(key: String): File? = entry(key).takeIf { it.isFile }

    override fun startFile(key: String): File {
        if (!cacheDir.mkdirs() && !cacheDir.isDirectory) throw IOException("Cannot create " + cacheDir)
        return File.createTempFile(name(key) + ".", ".tmp", cacheDir)
    }

    override fun commitFile(key: String, tempFile: File) {
        val target = entry(key)
        if (!tempFile.renameTo(target) && !(target.delete() && tempFile.renameTo(target))) {
            tempFile.delete()
            throw IOException("Cannot commit " + target)
        }
    }
}

/** Writes one entry's bytes to a temporary cache file; only [commit] makes it a complete entry. */
class CacheDataSink(private val cache: Cache, fragmentSize: Long) {
    /**
     * Here fragmentSize only sets the write buffer, clamped to 512 bytes up to 1 MiB; in
     * ExoPlayer's CacheDataSink it is the largest size of each cache file fragment.
     */
    private val bufferSize = fragmentSize.coerceIn(512L, 1L shl 20).toInt()
    private var key = ""
    private var file: File? = null
    private var out: OutputStream? = null

    internal fun open(key: String) {
        abort()
        this.key = key
        file = cache.startFile(key).also { out = it.outputStream().buffered(bufferSize) }
    }

    internal fun write(buffer: ByteArray, offset: Int, length: Int) = out?.write(buffer, offset, length)

    internal fun commit() {
        val f = file ?: return
        try { out?.close(); cache.commitFile(key, f) } finally { out = null; file = null; f.delete() }
    }

    internal fun abort() {
        try { out?.close() } catch (_: IOException) {}
        file?.delete(); out = null; file = null
    }
}

/** Reads a complete cache entry back, or the network while filling the cache (committed on close). */
class CacheDataSource(
    private val cache: Cache,
    private val upstream: DataSource,
    private val cacheReadDataSource: DataSource,
    private val cacheWriteDataSink: CacheDataSink,
    private val flags: Int,
    private val eventListener: EventListener?,
) : DataSource {

    interface EventListener {
        fun onCachedBytesRead(cacheSizeBytes: Long, cachedBytesRead: Long)
        fun onCacheIgnored(reason: Int)
    }

    private var current: DataSource? = null
    private var length = -1L
    private var bytesRead = 0L
    private var ended = false
    private var writing = false

    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
        cacheReadDataSource.addTransferListener(transferListener)
    }

    /**
     * The flags given to the constructor are never read in this stub, unlike ExoPlayer's
     * CacheDataSource, where flags such as FLAG_IGNORE_CACHE_ON_ERROR change how reads and errors
     * are handled.
     */
    override fun open(dataSpec: DataSpec): Long {
        close()
        val key = dataSpec.uri.toString()
        cache.getCachedFile(key)?.let { cached ->
            try {
                length = cacheReadDataSource.open(DataSpec(Uri.fromFile(cached)))
                current = cacheReadDataSource
                return length
            } catch (_: IOException) {} // entry vanished meanwhile: use the network
        }
        length = upstream.open(dataSpec)
        current = upstream
        try { cacheWriteDataSink.open(key); writing = true } catch (e: IOException) { ignoreCache() }
        return length
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val source = current ?: throw IOException("not open")
        if (length == 0) return 0
        val n = source.read(buffer, offset, length)
        if (n == -1) { ended = true; return -1 }
        bytesRead += n
        if (writing) try { cacheWriteDataSink.write(buffer, offset, n) } catch (e: IOException) { ignoreCache() }
        return n
    }

    override fun close() {
        val source = current
        try { source?.close() } finally {
            if (source === cacheReadDataSource) {
                eventListener?.onCachedBytesRead(cache.getCacheSpace(), bytesRead)
            } else if (writing) {
                if (ended && (length == -1L || bytesRead == length)) {
                    try { cacheWriteDataSink.commit() } catch (e: IOException) { eventListener?.onCacheIgnored(0) }
                } else cacheWriteDataSink.abort()
            }
            current = null; length = -1L; bytesRead = 0L; ended = false; writing = false
        }
    }

    private fun ignoreCache() { // reason 0: a cache write error
        cacheWriteDataSink.abort(); writing = false; eventListener?.onCacheIgnored(0)
    }
}
