/*
 * Counts incoming glasses video frames and, at most once per second, decodes one on a background
 * dispatcher into a preview bitmap handed to the controller; frames from a stale session
 * generation are ignored.
 */
package si.aldeto.glassassist

import android.graphics.Bitmap
import android.os.SystemClock
import com.meta.wearable.dat.camera.types.VideoFrame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class VideoFrameCollector(
    private val generation: Long,
    private val controller: MetaGlassesController,
) : FlowCollector<VideoFrame> {
    override suspend fun emit(value: VideoFrame) {
        if (generation != controller.sessionGeneration) {
            return
        }
        val frameCount = controller.state.frameCount + 1L
        controller.lastFrameAtMs = SystemClock.elapsedRealtime()
        // Publish the count on the first frame and every seventh; otherwise store it silently.
        if (frameCount == 1L || frameCount % 7L == 0L) {
            controller.update(controller.state.copy(frameCount = frameCount))
        } else {
            controller.state = controller.state.copy(frameCount = frameCount)
        }
        // Decode at most one preview per second.
        val nowMs = SystemClock.elapsedRealtime()
        // Example: with the last preview at 5000 ms, a frame at 5600 ms gives 600, so it is
        // skipped; a frame at 6000 ms passes.
        if (nowMs - controller.lastPreviewAtMs < 1_000L) {
            return
        }
        controller.lastPreviewAtMs = nowMs
        val bitmap: Bitmap? = withContext(Dispatchers.Default) {
            controller.decodeI420Frame(value.buffer, value.width, value.height)
        }
        // Generation and live state are checked again because they may change while the decode
        // suspends.
        if (bitmap != null && generation == controller.sessionGeneration && controller.state.live) {
            controller.onFrame(bitmap)
        }
    }
}
