/*
 * Adds WebView and pager behaviour to the activity that implements this interface, keeping its
 * state in the four properties that activity must supply. configureWebView installs a
 * WebChromeClient with three jobs. It asks the user before granting geolocation. It schedules a
 * PageRefresher once a new URL loads past 85%. It answers file requests with a chooser that offers
 * content picking plus a camera capture into a temp file. Both methods act only when the
 * implementer is an Activity (for configureWebView, an AppCompatActivity) and otherwise do
 * nothing.
 */
package com.rallelor.face.k

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.greenlabs.miniface.R
import com.rallelor.face.view.CustomViewPager
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

interface AdsDelegate: MainHost {
    var lastUrl: String?
    var uploadMessage: ValueCallback<Uri?>?
    var filePathCallback: ValueCallback<Array<Uri>>?
    var photoPath: String?

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The name carries the time to the second, and createTempFile adds random digits after the
        // trailing underscore so two files made in the same second still differ.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "img_" + timeStamp + "_"
        // Files go to the shared public Pictures directory; createTempFile throws IOException if
        // it cannot create the file there, which the caller catches.
        val storageDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        )
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    fun setViewPagerEnabled(enabled: Boolean?) {
        when (this) {
            is Activity -> {
                val viewPager = this.findViewById<CustomViewPager>(R.id.container)
                // A null argument is treated as false, so paging is disabled.
                viewPager.setPagingEnabled(enabled ?: false)
            }
        }
    }

    fun configureWebView(webView: WebView) {
        when (this) {

            is AppCompatActivity -> {
                webView.webChromeClient = object : WebChromeClient() {
                    override fun onGeolocationPermissionsShowPrompt(
                        origin: String,
                        callback: GeolocationPermissions.Callback
                    ) {
                        // Every way out of the dialog answers the callback: OK grants, Cancel and
                        // back-press deny. The last argument false means the answer is not
                        // remembered, so the next request from that origin asks again.
                        AlertDialog.Builder(this@AdsDelegate as AppCompatActivity)
                            .setTitle(origin)
                            .setMessage("$origin wants to use your location")
                            .setPositiveButton(android.R.string.ok) { _, _ ->
                                callback.invoke(origin, true, false)
                            }
                            .setNegativeButton(android.R.string.cancel) { _, _ ->
                                callback.invoke(origin, false, false)
                            }
                            .setOnCancelListener {
                                callback.invoke(origin, false, false)
                            }
                            .show()
                    }

                    override fun onProgressChanged(view: WebView, newProgress: Int) {
                        // Fires once per distinct URL: progress 86 then 100 on the same page sets
                        // lastUrl on the first call, and the second sees it equal and skips.
                        if (newProgress > 85 && view.url != lastUrl){
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                                if (view.url == null)
                                    return
                                lastUrl = view.url
                                if (lastUrl == null)
                                    return
                                // The scan runs 1.5 seconds later on the UI thread through the
                                // view's handler, with the URL the view has at that moment.
                                view.postDelayed(PageRefresher(view), 1500)
                            }

                        }
                        super.onProgressChanged(view, newProgress)
                    }

                    override fun onJsAlert(
                        view: WebView,
                        url: String,
                        message: String,
                        result: JsResult
                    ): Boolean {
                        // Returning false leaves the alert to WebView's default handling.
                        return false
                    }

                    override fun onShowFileChooser(
                        webView: WebView,
                        filePathCallback: ValueCallback<Array<Uri>>,
                        fileChooserParams: FileChooserParams
                    ): Boolean {
                        val PHOTO_RESULT = 1
                        // A request still waiting from before is answered with null, which cancels
                        // it, before the new callback replaces it.
                        if (this@AdsDelegate.filePathCallback != null) {
                            this@AdsDelegate.filePathCallback!!.onReceiveValue(null)
                        }
                        this@AdsDelegate.filePathCallback = filePathCallback
                        var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        // A temp file is only made when some installed app can handle image
                        // capture.
                        if (takePictureIntent?.resolveActivity((this@AdsDelegate as AppCompatActivity).packageManager) != null) {
                            var photoFile: File? = null
                            try {
                                photoFile = this@AdsDelegate.createImageFile()
                                takePictureIntent?.putExtra("PhotoPath", photoPath)
                            } catch (ex: IOException) {
                                Log.e("Web", "Image file creation failed", ex)
                            }
                            if (photoFile != null) {
                                // photoPath keeps the file: form of the temp file's path, and
                                // EXTRA_OUTPUT tells the camera app to write the picture there.
                                photoPath = "file:" + photoFile.absolutePath
                                takePictureIntent?.putExtra(
                                    MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(photoFile)
                                )
                            } else {
                                // Without a file there is no camera option in the chooser.
                                takePictureIntent = null
                            }
                        }
                        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                        contentSelectionIntent.type = "*/*"
                        // Holds either the single capture intent or nothing, and is passed as
                        // EXTRA_INITIAL_INTENTS.
                        val intentArray = if (takePictureIntent != null) {
                            arrayOf(takePictureIntent)
                        } else {
                            arrayOfNulls<Intent>(0)
                        }
                        // The chooser shows the content picker as its main target, with the camera
                        // intent listed beside it.
                        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                        (this@AdsDelegate as AppCompatActivity).startActivityForResult(
                            chooserIntent,
                            PHOTO_RESULT
                        )
                        // Returning true tells WebView the request was taken and that
                        // filePathCallback will be answered.
                        return true
                    }
                }
            }
        }
    }

}
