/*
 * Suspends while collecting camera stream errors for one session generation until cancelled or the
 * flow ends.
 */
package si.aldeto.glassassist

import com.meta.wearable.dat.camera.Camera

internal suspend fun MetaGlassesController.collectStreamErrors(
    attached: Camera,
    generation: Long,
) = attached.stream.errorStream.collect(StreamErrorCollector(generation, this))
