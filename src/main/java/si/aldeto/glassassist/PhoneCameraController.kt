/*
 * Runs the phone's back camera through CameraX with a live preview and single-photo capture,
 * reporting progress as text through state and availability through ready. start binds preview and
 * capture to the activity's lifecycle asynchronously. capture writes a JPEG to a temporary file in
 * the cache and hands the file and its decoded bitmap to onPhoto, and stop unbinds everything. A
 * generation counter, bumped by start and stop, lets late callbacks see that they belong to an
 * older run and discard their results.
 */
package si.aldeto.glassassist

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import java.io.File

class PhoneCameraController(
    private val activity: ComponentActivity,
    private val previewView: PreviewView,
    private val state: (String) -> Unit,
    private val ready: (Boolean) -> Unit,
    private val onPhoto: (File, Bitmap) -> Unit,
) {
    private var provider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private var generation = 0
    private var captureInFlight = false
    private var running = false

    fun start() {
        if (running) { state("Phone camera already active."); return }
        // Claiming a new generation here means that an earlier start whose provider is still
        // loading is ignored when its listener fires.
        val selectedGeneration = ++generation
        state("Opening Android phone camera…")

        val providerFuture = ProcessCameraProvider.getInstance(activity)
        providerFuture.addListener({
            // Ignore results from a start that was superseded or whose activity is gone.
            if (selectedGeneration != generation || activity.isFinishing || activity.isDestroyed) return@addListener
            try {
                val cameraProvider = providerFuture.get()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()
                // Removes any use cases bound earlier, so only this preview and capture remain
                // attached.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    activity,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    capture,
                )
                provider = cameraProvider
                imageCapture = capture
                running = true
                previewView.visibility = View.VISIBLE
                ready(true)
                state("Phone camera active. Preview stays local; tap Capture to save one photo.")
            } catch (exception: Exception) {
                imageCapture = null
                ready(false)
                state("Phone camera unavailable: ${exception.message ?: "camera binding failed"}")
            }
        }, ContextCompat.getMainExecutor(activity))
    }

    fun capture() {
        val capture = imageCapture
        // Only one capture runs at a time: a second tap while a photo is still saving is turned
        // away with the same message.
        if (!running || capture == null || captureInFlight) {
            state("Start the phone camera before capturing a photo."); return
        }
        captureInFlight = true
        val selectedGeneration = generation
        val file = File(activity.cacheDir, "session_photos").apply { mkdirs() }
            .let { File.createTempFile("phone-", ".jpg", it) }
        val options = ImageCapture.OutputFileOptions.Builder(file)
            .build()
        capture.takePicture(
            options,
            ContextCompat.getMainExecutor(activity),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(results: ImageCapture.OutputFileResults) {
                    captureInFlight = false
                    // A stop or restart during saving invalidates the photo, so the file is
                    // removed instead of delivered.
                    if (!running || selectedGeneration != generation) { file.delete(); return }
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    if (bitmap == null) {
                        file.delete()
                        state("Could not decode phone photo.")
                    } else {
                        // The file is left in place for onPhoto to use.
                        onPhoto(file, bitmap)
                        state("Phone photo captured locally. Upload only after explicit approval.")
                    }
                }

                override fun onError(error: ImageCaptureException) {
                    captureInFlight = false
                    file.delete()
                    state("Phone capture failed: ${error.message}")
                }
            },
        )
    }

    fun stop() {
        // Bumping the generation first makes any pending start listener or capture callback
        // discard its result.
        generation++
        captureInFlight = false
        running = false
        imageCapture = null
        provider?.unbindAll()
        provider = null
        previewView.visibility = View.GONE
        ready(false)
    }
}
