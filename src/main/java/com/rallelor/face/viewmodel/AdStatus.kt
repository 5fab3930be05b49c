/*
 * Holds UI state as LiveData: the image URL list, text size, download progress, URL and file
 * events, the disk listing and whether an ad is due. Background work runs in Dispatchers.Default
 * coroutines and reports through postValue. collectImageUrls uses setValue and creates a WebView,
 * so it must be called on the main thread. checkAds sets adShown once the time since lastCheckTime
 * exceeds an interval that grows with each ad shown.
 */
package com.rallelor.face.viewmodel

import android.app.Activity
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.rallelor.face.ProgressListener
import com.rallelor.face.data.MiniData
import com.rallelor.face.fragments.DiskFragment
import com.rallelor.face.getStorageDir
import com.rallelor.face.startDownload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.util.Calendar

class AdStatus: ViewModel() {

    /**
     * The list is changed in place and then set again so observers are notified.
     */
    val imageList = MutableLiveData<MutableList<String>>()
    val textSize = MutableLiveData<Int>()
    /**
     * Start of the current ad interval: set at creation, when an ad becomes due, and by
     * resetCheckTime.
     */
    private var lastCheckTime: Long
    /**
     * Multiplier for the ad interval; it goes up by one each time an ad becomes due.
     */
    var adCount = 1
    val progress: MutableLiveData<Float> = MutableLiveData()
    val urlEvent: MutableLiveData<String> = MutableLiveData()
    val fileEvent: MutableLiveData<String> = MutableLiveData()
    val diskItems: MutableLiveData<List<DiskFragment.MediaData>> = MutableLiveData()
    val adShown = MutableLiveData<Boolean>()
    // The off-screen pages of collectImageUrls, destroyed with this view model.
    private val scanViews = mutableListOf<WebView>()

    init {
        imageList.value = mutableListOf()
        textSize.value = 25
        adShown.value = false
        val calendar = Calendar.getInstance()
        lastCheckTime = calendar.timeInMillis
    }

    /**
     * A URL already in the list is ignored. A URL containing "mp4" is added as is. Any other URL
     * is loaded in an off-screen WebView, and each resource it loads whose URL contains ".jpg" is
     * appended.
     */
    fun collectImageUrls(mUrl: String, activity: Activity){
        val array:MutableList<String>? = imageList.value
        var c:String? = null
        if (array!=null)
            if (array.contains(mUrl))
                return
        if (mUrl.contains("mp4")){
            array?.add(mUrl)
            imageList.value = array
            return
        }
        // Kept in scanViews so onCleared can destroy it.
        val webView = WebView(activity)
        scanViews.add(webView)
        webView.loadUrl(mUrl)
        webView.webViewClient = object : WebViewClient() {
            override fun onLoadResource(view: WebView?, url: String?) {
                if (url != null) {
                    if (url.contains(".jpg")){
                        c = url
                        if (url.isNullOrEmpty()){
                            array?.add(mUrl)
                        }else{
                            array?.add(c!!)
                        }
                        imageList.value = array
                    }
                }
            }
        }

    }

    fun checkAds(){
        CoroutineScope(Dispatchers.Default).launch {
            val count = MiniData.instance.reklamCount
            // A count of zero or less turns the ad timer off.
            if (count <= 0L)
                return@launch

            val calendar = Calendar.getInstance()
            val currentTimeMillis = calendar.timeInMillis
            // Interval in milliseconds is adCount × count minutes: with count 2 it is 120,000 ms
            // before the first ad, then 240,000 ms before the second.
            val withSystem = 1000 * 60 * adCount * count
            // İLK REKLAM ÇIKTIKTAN SONRA ÜSTÜNE EKLEYEREK ÇIKSIN
            // The lock keeps two checks at once from both counting the same ad.
            synchronized(this@AdStatus) {
                if (currentTimeMillis - lastCheckTime > withSystem) {
                    adCount++
                    lastCheckTime = currentTimeMillis
                    // postValue because this runs on a background thread.
                    adShown.postValue(true)
                }
            }
        }
    }

    /**
     * Deletion results are not checked; the callback runs after every delete has been tried, on
     * the caller's thread.
     */
    fun deleteFiles(deleteList: MutableList<DiskFragment.MediaData>, function: () -> Unit) {
        deleteList.forEach {
            File(it.path).delete()
        }
        function()
    }

    fun downloadFile(fileUrl: String, context: Context){
        CoroutineScope(Dispatchers.Default).launch {
            startDownload(fileUrl, context, object : ProgressListener {
                override fun onProgress(percent: Float) {
                    // Posted rather than set, since the listener may be called off the main
                    // thread.
                    progress.postValue(percent)
                }

                // Nothing is kept, so the bar goes back to 0.
                override fun onFailed() {
                    progress.postValue(0f)
                }
            })
        }
    }

    /**
     * Restarts the current interval without changing adCount.
     */
    fun resetCheckTime(){
        val calendar = Calendar.getInstance()
        val currentTimeMillis = calendar.timeInMillis
        lastCheckTime = currentTimeMillis
    }

    fun emitUrl(url: String){
        urlEvent.postValue(url)
    }

    fun emitFile(s: String){
        fileEvent.postValue(s)
    }

    /**
     * Posts the storage directory's entries sorted by name in reverse. If there is no directory
     * nothing is posted; if the listing fails an empty list is posted.
     */
    fun refreshDiskItems(context: Context){
        CoroutineScope(Dispatchers.Default).launch {
            val file = getStorageDir(context)
            if (file!=null){
                val array = mutableListOf<DiskFragment.MediaData>()
                val items = file.listFiles()
                if (items!=null){
                    // Lists of zero or one entry need no sort.
                    if (items.size>1){
                        items.sortWith(FileNameComparator())
                    }
                }
                if (items!=null){
                    for (i in items){
                        array.add(DiskFragment.MediaData(i.absolutePath))
                    }
                }
                diskItems.postValue(array)
            }
        }
    }

    override fun onCleared() {
        scanViews.forEach { it.destroy() }
    }

    fun updateTextSize(position: Float){
        // The slider position is scaled and truncated: 0.257 gives 25, which is saved in MiniData
        // and posted.
        val v = (position*100).toInt()
        MiniData.setTextSize(v)
        textSize.postValue(v)
    }



}
