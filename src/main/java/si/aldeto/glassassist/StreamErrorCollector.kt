/*
 * Reports glasses video stream errors to the user through the controller, but only while the
 * error's session generation is still current.
 */
package si.aldeto.glassassist

import com.meta.wearable.dat.camera.types.StreamError
import kotlinx.coroutines.flow.FlowCollector

internal class StreamErrorCollector(
    private val generation: Long,
    private val controller: MetaGlassesController,
) : FlowCollector<StreamError> {
    override suspend fun emit(value: StreamError) {
        if (generation == controller.sessionGeneration) {
            controller.say("Glasses video error: ${value.description}")
        }
    }
}
