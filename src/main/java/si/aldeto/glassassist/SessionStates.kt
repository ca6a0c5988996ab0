/*
 * Follows a device session's state flow and mirrors it on the controller, ignoring updates once
 * the controller's sessionGeneration has changed. STARTED hands the session to attachCamera, and
 * any state other than STOPPED is stored as text.
 */
package si.aldeto.glassassist

import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState

suspend fun collectSessionStates(
    session: DeviceSession,
    generation: Long,
    controller: MetaGlassesController,
) {
    session.state.collect { sessionState ->
        if (generation != controller.sessionGeneration) return@collect
        when (sessionState) {
            DeviceSessionState.STARTED -> controller.attachCamera(session, generation)
            DeviceSessionState.STOPPED -> {
                // References are cleared only if this exact session object is still the
                // controller's current one.
                if (controller.session === session) {
                    controller.session = null
                    controller.camera = null
                    controller.update(controller.state.copy(
                        starting = false,
                        live = false,
                        streamState = "STOPPED",
                    ))
                }
            }
            else -> controller.update(controller.state.copy(
                streamState = sessionState.toString(),
            ))
        }
    }
}
