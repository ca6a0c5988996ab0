/*
 * Stand-in for Meta's Wearables Device Access Toolkit camera: a stream from the simulated glasses.
 * Once started it emits I420 frames at the configured rate, their pixels shifting from frame to
 * frame, until its session stops; capturePhoto turns the current frame into a bitmap. See
 * README.md.
 */
package com.meta.wearable.dat.camera

import android.graphics.Bitmap
import com.meta.wearable.dat.camera.types.CaptureError
import com.meta.wearable.dat.camera.types.PhotoData
import com.meta.wearable.dat.camera.types.StreamConfiguration
import com.meta.wearable.dat.camera.types.StreamError
import com.meta.wearable.dat.camera.types.StreamState
import com.meta.wearable.dat.camera.types.VideoFrame
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.session.SessionError
import com.meta.wearable.dat.core.types.DatResult
import host.yuvPixel
import java.nio.ByteBuffer
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class Camera internal constructor(val stream: Stream)

fun DeviceSession.addCamera(configuration: StreamConfiguration): DatResult<Camera, SessionError> {
    if (state.value != DeviceSessionState.STARTED) return DatResult.Failure(SessionError.NOT_STARTED)
    if (camera != null) return DatResult.Failure(SessionError.CAPABILITY_ALREADY_ACTIVE)
    return DatResult.Success(Camera(Stream(this, configuration)).also { camera = it })
}

class Stream internal constructor(
    private val session: DeviceSession,
    private val configuration: StreamConfiguration,
) {
    private val current = MutableStateFlow(StreamState.STOPPED)
    private val frames = MutableSharedFlow<VideoFrame>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private var latest: VideoFrame? = null

    val state: StateFlow<StreamState> = current
    val videoStream: Flow<VideoFrame> = frames
    val errorStream: Flow<StreamError> = MutableSharedFlow()

    fun start(): DatResult<Unit, StreamError> {
        if (session.state.value != DeviceSessionState.STARTED) return DatResult.Failure(StreamError.SESSION_NOT_STARTED)
        if (current.value == StreamState.STREAMING) return DatResult.Success(Unit)
        current.value = StreamState.STREAMING
        session.scope.launch {
            var index = 0
            while (true) {
                val frame = frame(index++)
                latest = frame
                frames.emit(frame)
                delay(1_000L / configuration.frameRate)
            }
        }
        return DatResult.Success(Unit)
    }

    suspend fun capturePhoto(): DatResult<PhotoData, CaptureError> {
        val frame = latest
        if (current.value != StreamState.STREAMING || frame == null) return DatResult.Failure(CaptureError.NOT_STREAMING)
        return DatResult.Success(PhotoData.Bitmap(toBitmap(frame)))
    }

    internal fun close() {
        current.value = StreamState.CLOSED
    }

    /** A diagonal gradient that moves with the frame index, over a slowly turning tint. */
    private fun frame(index: Int): VideoFrame {
        val width = configuration.videoQuality.width
        val height = configuration.videoQuality.height
        val ySize = width * height
        val bytes = ByteArray(ySize * 3 / 2)
        for (row in 0 until height) {
            for (column in 0 until width) bytes[row * width + column] = (row + column + index * 6).toByte()
        }
        bytes.fill((96 + index * 3).toByte(), ySize, ySize + ySize / 4)
        bytes.fill((160 - index * 3).toByte(), ySize + ySize / 4, bytes.size)
        return VideoFrame(ByteBuffer.wrap(bytes), width, height)
    }

    /** Converts an I420 frame to ARGB. */
    private fun toBitmap(frame: VideoFrame): Bitmap {
        val width = frame.width
        val ySize = width * frame.height
        val data = frame.buffer.duplicate()
        val pixels = IntArray(ySize) { position ->
            val chroma = (position / width / 2) * (width / 2) + (position % width) / 2
            yuvPixel(
                data.get(position).toInt() and 0xFF,
                data.get(ySize + chroma).toInt() and 0xFF,
                data.get(ySize + ySize / 4 + chroma).toInt() and 0xFF,
            )
        }
        return Bitmap.createBitmap(pixels, width, frame.height, Bitmap.Config.ARGB_8888)
    }
}
