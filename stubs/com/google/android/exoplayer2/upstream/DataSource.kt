// Stand-in for ExoPlayer 2 upstream classes (only what CacheFileDownloader uses): not served by any reachable registry.
package com.google.android.exoplayer2.upstream

import android.net.Uri
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

class DataSpec(val uri: Uri)

interface TransferListener {
    fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean)
    fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean)
    fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int)
    fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean)
}

interface DataSource {
    fun addTransferListener(transferListener: TransferListener)
    fun open(dataSpec: DataSpec): Long // length, -1 when unknown
    fun read(buffer: ByteArray, offset: Int, length: Int): Int
    fun close()
}

/** The open stream and transfer events of a source. */
internal class StreamState(private val source: DataSource, private val isNetwork: Boolean) {
    private val listeners = CopyOnWriteArrayList<TransferListener>()
    private var spec: DataSpec? = null
    private var input: InputStream? = null

    private inline fun fire(s: DataSpec?, e: TransferListener.(DataSpec) -> Unit) { if (s != null) listeners.forEach { it.e(s) } }

    fun add(l: TransferListener) { listeners.addIfAbsent(l) }
    fun initializing(s: DataSpec) = fire(s) { onTransferInitializing(source, it, isNetwork) }
    fun started(s: DataSpec, stream: InputStream) {
        spec = s; input = stream
        fire(s) { onTransferStart(source, it, isNetwork) }
    }
    fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        val n = (input ?: throw IOException("not open")).read(buffer, offset, length)
        if (n > 0) fire(spec) { onBytesTransferred(source, it, isNetwork, n) }
        return n
    }
    fun close() {
        val s = spec
        try { input?.close() } finally { input = null; spec = null; fire(s) { onTransferEnd(source, it, isNetwork) } }
    }
}

/** Reads the local file named by the DataSpec's uri path. */
class FileDataSource : DataSource {
    private val state = StreamState(this, isNetwork = false)
    override fun addTransferListener(transferListener: TransferListener) = state.add(transferListener)
    override fun open(dataSpec: DataSpec): Long {
        state.initializing(dataSpec)
        val file = File(dataSpec.uri.path ?: throw IOException("no path"))
        state.started(dataSpec, file.inputStream())
        return file.length()
    }
    override fun read(buffer: ByteArray, offset: Int, length: Int) = state.read(buffer, offset, length)
    override fun close() = state.close()
}

class DefaultHttpDataSourceFactory(private val userAgent: String, private val listener: TransferListener?) {
    fun createDataSource(): DataSource = HttpDataSource(userAgent).also { s -> listener?.let(s::addTransferListener) }
}

/** HTTP(S) GET through HttpURLConnection; a status >= 400 is an IOException. */
internal class HttpDataSource(private val userAgent: String) : DataSource {
    private val state = StreamState(this, isNetwork = true)
    private var connection: HttpURLConnection? = null
    override fun addTransferListener(transferListener: TransferListener) = state.add(transferListener)
    override fun open(dataSpec: DataSpec): Long {
        state.initializing(dataSpec)
        val conn = URL(dataSpec.uri.toString()).openConnection() as? HttpURLConnection ?: throw IOException("not HTTP")
        try {
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            conn.setRequestProperty("User-Agent", userAgent)
            // Only a status of 400 or above fails here, so any other status below 400 is read as
            // the body; ExoPlayer's DefaultHttpDataSource throws for any status outside 200 to
            // 299.
            if (conn.responseCode >= 400) throw IOException("HTTP " + conn.responseCode + " for " + dataSpec.uri)
            state.started(dataSpec, conn.inputStream)
        } catch (e: IOException) {
            conn.disconnect()
            throw e
        }
        connection = conn
        return conn.contentLengthLong
    }
    override fun read(buffer: ByteArray, offset: Int, length: Int) = state.read(buffer, offset, length)
    override fun close() {
        try { state.close() } finally { connection?.disconnect(); connection = null }
    }
}
