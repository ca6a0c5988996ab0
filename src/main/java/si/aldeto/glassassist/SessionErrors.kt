/*
 * Relays device session errors to the user, ignoring them once sessionGeneration no longer equals
 * this collector's generation.
 */
package si.aldeto.glassassist

import com.meta.wearable.dat.core.session.DeviceSession

suspend fun collectSessionErrors(
    session: DeviceSession,
    generation: Long,
    controller: MetaGlassesController,
) {
    session.errors.collect { error ->
        if (generation == controller.sessionGeneration) {
            controller.say("Glasses session: ${error.description}")
        }
    }
}
