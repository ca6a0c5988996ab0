/*
 * Mirrors registration updates into controller state: any value other than REGISTERED clears
 * registration and the camera permission issue and stops video, while REGISTERED sets it and
 * refreshes the camera permission.
 */
package si.aldeto.glassassist

import com.meta.wearable.dat.core.types.RegistrationState

import kotlinx.coroutines.flow.FlowCollector

internal class RegistrationCollector(
    private val controller: MetaGlassesController,
) : FlowCollector<RegistrationState> {
    override suspend fun emit(value: RegistrationState) {
        if (value != RegistrationState.REGISTERED) {
            // Bumping the serial makes any pending delayed permission refresh see a mismatch and
            // skip.
            controller.permissionLookupSerial += 1
            controller.lastPermissionCallbackAtMs = 0L
            controller.update(
                controller.state.copy(
                    registered = false,
                    cameraGranted = null,
                ),
            )
            controller.stopVideo()
        } else {
            controller.update(
                controller.state.copy(
                    registered = true,
                ),
            )
            controller.refreshCameraPermission()
        }
    }
}
