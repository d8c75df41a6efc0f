/*
 * Shows one media item passed in the launching intent and lets the user save it to shared storage.
 * onCreate calls initContent, which binds the views and reads the item. It then either loads an
 * image into the zoomable PhotoView with Glide or starts a looping VideoView. The download button
 * calls downloadMedia directly when write permission is already held. Otherwise it requests the
 * permission, and onRequestPermissionsResult calls downloadMedia once it is granted. downloadMedia
 * copies the remote file on an IO thread and reports the outcome with toasts on the main thread.
 */
package com.rennelin.android.activities

import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ScrollView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.github.chrisbanes.photoview.PhotoView
import com.rennelin.android.R
import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import unnamed.MediaItem

class DetailActivity : AppCompatActivity() {
    var detailModel: MediaItem? = null
    var videoFile: File? = null
    var imageFile: File? = null
    /**
     * Request code passed to requestPermissions and checked again in onRequestPermissionsResult,
     * so only this activity's storage request leads to a download.
     */
    private val PERMISSION_REQUEST_CODE = 75
    var downloadButton: View? = null
    var progressView: View? = null

    /**
     * The image branch reads url and writes a .jpg, and the video branch reads videoUrl and writes
     * a .mp4. Each file name carries the current time in milliseconds, for example
     * Image<millis>.jpg, so repeated downloads get different names.
     */
    fun downloadMedia(mediaItem: MediaItem?) {
        // Shown on the calling thread before the background work is subscribed, so the user gets
        // feedback at once.
        Toast.makeText(applicationContext, resources.getString(R.string.download), Toast.LENGTH_SHORT).show()

        // Saves the image or video into DCIM/Rennelin and hands it to the media scanner
        Completable.create {
            // A null item or any exception ends the Completable through onError instead of
            // onComplete.
            if (!mediaItem!!.isVideo) {
                try {
                    val picturesDir = File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM + "/Rennelin/").path)
                    // mkdirs creates DCIM and the Rennelin folder together when needed; its result
                    // is not checked, so the exists test below decides whether bytes are copied.
                    if (!picturesDir.exists()) {
                        picturesDir.mkdirs()
                    }
                    val url = URL(mediaItem.url)
                    val fileName = "Image" + System.currentTimeMillis() + ".jpg"
                    imageFile = File(picturesDir, fileName)

                    // If the folder still does not exist, no bytes are copied, and the scan below
                    // still runs on the file path.
                    if (picturesDir.exists()) {
                        imageFile!!.createNewFile()
                        val inputStream = url.openStream()
                        val outputStream = FileOutputStream(imageFile!!.absoluteFile)
                        // use closes both streams even when a read or write throws.
                        inputStream.use { outputStream.use {

                            // Copies in 1024-byte chunks; the loop ends on the first read that
                            // returns 0 or less, which for a blocking stream is -1 at end of data.
                            val buffer = ByteArray(1024)
                            var size = -1
                            do {
                                size = inputStream.read(buffer)
                                if (size > 0)
                                    outputStream.write(buffer, 0, size)
                            } while (size > 0)
                        } }
                    }
                    // Asks the media scanner to index the saved file so gallery apps can list it;
                    // ImageScanListener ignores the result.
                    MediaScannerConnection.scanFile(this, arrayOf(imageFile!!.toString()), null, ImageScanListener)

                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    // Each caught failure is logged and passed to onError, and the return leaves
                    // the lambda so onComplete below is not reached.
                    return@create it.onError(e)


                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                    return@create it.onError(e)

                } catch (e: IOException) {
                    e.printStackTrace()
                    return@create it.onError(e)

                }

            } else {
                // Same steps as the image branch, but from videoUrl to an .mp4 file and reported
                // to VideoScanListener.
                try {
                    val picturesDir = File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM + "/Rennelin/").path)
                    if (!picturesDir.exists()) {
                        picturesDir.mkdirs()
                    }
                    val url = URL(mediaItem.videoUrl)
                    val fileName = "Image" + System.currentTimeMillis() + ".mp4"
                    videoFile = File(picturesDir, fileName)

                    if (picturesDir.exists()) {
                        videoFile!!.createNewFile()
                        val inputStream = url.openStream()
                        val outputStream = FileOutputStream(videoFile!!.absoluteFile)
                        inputStream.use { outputStream.use {

                            val buffer = ByteArray(1024)
                            var size = -1
                            do {
                                size = inputStream.read(buffer)
                                if (size > 0)
                                    outputStream.write(buffer, 0, size)
                            } while (size > 0)
                        } }
                    }
                    MediaScannerConnection.scanFile(this, arrayOf(videoFile!!.toString()), null, VideoScanListener)

                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    return@create it.onError(e)


                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                    return@create it.onError(e)

                } catch (e: IOException) {
                    e.printStackTrace()
                    return@create it.onError(e)

                }

            }

            // Reached only when the copy and scan request finished without an exception.
            it.onComplete()

        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CompletableObserver {
                    // observeOn puts this callback on the main thread, which the toast needs.
                    override fun onComplete() {
                        Toast.makeText(applicationContext, resources.getString(R.string.download_success), Toast.LENGTH_SHORT).show()
                    }

                    override fun onSubscribe(d: Disposable) {

                    }

                    // Every failure, from a bad URL to a write error, gets the same generic
                    // message.
                    override fun onError(e: Throwable) {
                        Toast.makeText(applicationContext, resources.getString(R.string.error_occured), Toast.LENGTH_SHORT).show()
                    }

                })
    }

    fun bindDownloadButton() {
        downloadButton = findViewById<View>(R.id.download)
    }

    /**
     * The cast is non-null, so a missing "dataObject" extra throws here instead of returning null;
     * onCreate's catch then shows the error toast and finishes.
     */
    fun readDetailModel(): MediaItem? {
        return intent.getSerializableExtra("dataObject") as MediaItem
    }

    fun initContent() {
        val photoView = findViewById<PhotoView>(R.id.detailImg)
        val videoView = findViewById<VideoView>(R.id.detailVideo)
        val scrollView = findViewById<ScrollView>(R.id.scrollView)
        bindDownloadButton()
        initBackButton()
        // Spinner shown while a video prepares; it is not used for images.
        progressView = findViewById<View>(R.id.itemCaroselPb)
        detailModel = readDetailModel()
        if (detailModel != null) {
            if (detailModel!!.isVideo == null) {
                Toast.makeText(this, resources.getString(R.string.error_occured), Toast.LENGTH_SHORT).show()

                finish()
            }
        } else {
            Toast.makeText(this, resources.getString(R.string.error_occured), Toast.LENGTH_SHORT).show()

            finish()
        }
        val model = detailModel!!
        if (!model.isVideo) {
            videoView.visibility = View.GONE
            // Glide fetches model.url asynchronously and ties the request to this activity's
            // lifecycle.
            val photoLoader: RequestManager = Glide.with(this)
            photoLoader.load(model.url).into(photoView)
        } else {
            progressView!!.visibility = View.VISIBLE
            videoView.visibility = View.VISIBLE
            // Passing null attaches no media controller, so the video shows no on-screen playback
            // controls.
            videoView.setMediaController(null)
            videoView.setVideoPath(model.videoUrl)
            videoView.setOnPreparedListener(object: MediaPlayer.OnPreparedListener {
                // Runs once the player is ready; looping makes the clip replay without end, and
                // hiding the spinner here marks the moment playback starts.
                override fun onPrepared(mp: MediaPlayer) {
                    mp.setLooping(true);
                    mp.start()
                    progressView!!.visibility = View.GONE
                    // Every later size change calls start again through VideoSizeListener.
                    mp.setOnVideoSizeChangedListener(VideoSizeListener)
                }
            })
            videoView.start()
        }
        downloadButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // On API levels below 23 a click does nothing, since both the permission check and
                // the download call sit inside this branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        downloadMedia(detailModel)
                    } else {
                        // The download then waits for the user's answer, which arrives in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(this@DetailActivity, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_REQUEST_CODE)
                    }

                }
            }
        })
    }

    fun initBackButton() {
        val back = findViewById<View>(R.id.backButton)
        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        // Any exception during setup, including a missing or mistyped extra, closes the screen
        // with a generic error toast.
        try {
            initContent()
        } catch (e: Exception) {
            Toast.makeText(this, resources.getString(R.string.error_occured), Toast.LENGTH_SHORT).show()
            finish()
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        try {
            // grantResults is empty when the request is interrupted; the resulting index error is
            // caught below and shown as the generic error toast.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == PERMISSION_REQUEST_CODE) {
                downloadMedia(detailModel)
            }
        } catch (e: Exception) {
            Toast.makeText(this, resources.getString(R.string.error_occured), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Stateless singleton, so one instance serves every player that registers it.
     */
    object VideoSizeListener : MediaPlayer.OnVideoSizeChangedListener {
        override fun onVideoSizeChanged(mp: MediaPlayer?, width: Int, height: Int) {
            mp!!.start()
        }
    }

    /**
     * Scan results are not used by either listener.
     */
    object VideoScanListener : MediaScannerConnection.OnScanCompletedListener {
        override fun onScanCompleted(path: String?, uri: Uri?) {

        }

    }

    object ImageScanListener : MediaScannerConnection.OnScanCompletedListener {
        override fun onScanCompleted(path: String?, uri: Uri?) {

        }

    }
}
