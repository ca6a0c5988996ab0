/*
 * Stand-in for CameraX (androidx.camera.core), which no registry here serves, written from the
 * calls that Glass Assist makes. The phone's back camera is simulated: it sees a generated scene.
 * A preview bound to a lifecycle shows the scene; a capture bound to one writes it as a JPEG to
 * the requested file and reports on the given executor. See README.md.
 */
package androidx.camera.core

import android.graphics.Bitmap
import java.io.File
import java.util.concurrent.Executor

abstract class UseCase internal constructor() {
    internal var bound = false

    internal open fun onBound() {}
}

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

/** The simulated back camera's view: a gradient that shifts with every picture. */
internal object BackCamera {
    private var shots = 0

    fun picture(): Bitmap {
        val shot = shots++
        val pixels = IntArray(640 * 480) { position ->
            val x = position % 640
            val y = position / 640
            (0xFF shl 24) or (((x + shot * 20) and 0xFF) shl 16) or (((y + shot * 10) and 0xFF) shl 8) or 0x60
        }
        return Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888)
    }
}

class Preview private constructor() : UseCase() {
    private var surfaceProvider: SurfaceProvider? = null

    fun interface SurfaceProvider {
        fun onSurfaceRequested(picture: Bitmap)
    }

    fun setSurfaceProvider(provider: SurfaceProvider) {
        surfaceProvider = provider
        if (bound) onBound()
    }

    override fun onBound() {
        surfaceProvider?.onSurfaceRequested(BackCamera.picture())
    }

    class Builder {
        fun build() = Preview()
    }
}

class ImageCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)

class ImageCapture private constructor(private val captureMode: Int) : UseCase() {
    class Builder {
        private var captureMode = 0

        fun setCaptureMode(mode: Int) = apply { captureMode = mode }

        fun build() = ImageCapture(captureMode)
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults internal constructor()

    interface OnImageSavedCallback {
        fun onImageSaved(results: OutputFileResults)

        fun onError(error: ImageCaptureException)
    }

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        if (!bound) {
            executor.execute { callback.onError(ImageCaptureException("Not bound to a valid camera.")) }
            return
        }
        try {
            // Latency first trades some JPEG quality for speed.
            val quality = if (captureMode == CAPTURE_MODE_MINIMIZE_LATENCY) 85 else 95
            options.file.outputStream().use { BackCamera.picture().compress(Bitmap.CompressFormat.JPEG, quality, it) }
            executor.execute { callback.onImageSaved(OutputFileResults()) }
        } catch (exception: Exception) {
            executor.execute { callback.onError(ImageCaptureException("Cannot save capture result to ${options.file}.", exception)) }
        }
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}
