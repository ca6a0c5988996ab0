/*
 * Suspends while feeding every glasses video frame to a collector tied to the given session
 * generation.
 */
package si.aldeto.glassassist

import com.meta.wearable.dat.camera.Camera

internal suspend fun MetaGlassesController.collectVideoFrames(
    attached: Camera,
    generation: Long,
) = attached.stream.videoStream.collect(VideoFrameCollector(generation, this))
