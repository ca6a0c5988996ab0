/*
 * Mirrors glasses camera stream states into the controller's published state and speaks a prompt
 * once the stream goes live, while ignoring states from a stale session generation.
 */
package si.aldeto.glassassist

import com.meta.wearable.dat.camera.types.StreamState
import kotlinx.coroutines.flow.FlowCollector

internal class StreamStateCollector(
    private val generation: Long,
    private val controller: MetaGlassesController,
) : FlowCollector<StreamState> {
    override suspend fun emit(value: StreamState) {
        // A mismatch means a newer session has started, so this older stream's states are dropped.
        if (generation != controller.sessionGeneration) {
            return
        }
        val isStreaming = value == StreamState.STREAMING
        // Any state other than STREAMING or STOPPED is shown as connecting.
        controller.update(
            controller.state.copy(
                starting = !isStreaming && value != StreamState.STOPPED,
                live = isStreaming,
                streamState = value.toString(),
            ),
        )
        if (isStreaming) {
            controller.say(
                "Glasses video LIVE. Tap Take glasses picture to capture one still locally.",
            )
        }
    }
}
