/*
 * Suspends while collecting the camera's stream states until the flow ends or the coroutine is
 * cancelled.
 */
package si.aldeto.glassassist

import com.meta.wearable.dat.camera.Camera

internal suspend fun MetaGlassesController.collectStreamState(
    attached: Camera,
    generation: Long,
): Nothing = attached.stream.state.collect(StreamStateCollector(generation, this))
