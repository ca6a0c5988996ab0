/*
 * Stand-in for Meta's Wearables Device Access Toolkit (camera types), written from the calls that
 * Glass Assist makes. See README.md.
 */
package com.meta.wearable.dat.camera.types

import com.meta.wearable.dat.core.types.DatError
import java.nio.ByteBuffer

enum class VideoQuality(val width: Int, val height: Int) {
    LOW(360, 640),
}

class StreamConfiguration(val videoQuality: VideoQuality, val frameRate: Int)

enum class StreamState {
    STOPPED,
    STREAMING,
    CLOSED,
}

/** One frame in I420: the full Y plane, then the quarter-size U and V planes. */
class VideoFrame(val buffer: ByteBuffer, val width: Int, val height: Int)

sealed class PhotoData {
    class Bitmap(val bitmap: android.graphics.Bitmap) : PhotoData()

    class HEIC(val data: ByteBuffer) : PhotoData()
}

enum class StreamError(override val description: String) : DatError {
    SESSION_NOT_STARTED("The glasses session is not running."),
}

enum class CaptureError(override val description: String) : DatError {
    NOT_STREAMING("The camera is not streaming."),
}
