/*
 * Reads the camera permission from the Wearables SDK and stores the result on the controller,
 * unless permissionLookupSerial shows that a newer lookup has begun. A non-granted status is not
 * trusted while the controller already records a grant and a platform permission callback came
 * within 8 seconds. In that case the user is told to wait and a retry runs on the controller's
 * scope.
 */
package si.aldeto.glassassist

import android.os.SystemClock
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionStatus
import kotlinx.coroutines.launch

suspend fun refreshCameraPermission(serial: Long, controller: MetaGlassesController) {
    Wearables.checkPermissionStatus(Permission.CAMERA).fold(
        onSuccess = { status ->
            if (serial == controller.permissionLookupSerial) {
                // True only when a callback time has been recorded and is under 8_000 ms old; for
                // example, a callback at 100_000 with the clock now at 105_000 gives 5_000, so it
                // is true.
                val recentPlatformGrant =
                    controller.lastPermissionCallbackAtMs > 0L &&
                        SystemClock.elapsedRealtime() -
                        controller.lastPermissionCallbackAtMs < 8_000L
                if (status == PermissionStatus.Granted) {
                    controller.update(controller.state.copy(
                        cameraGranted = true,
                    ))
                } else if (controller.state.cameraGranted == true && recentPlatformGrant) {
                    controller.say("Meta is still syncing camera approval; try again in a moment.")
                    controller.scope.launch { controller.refreshCameraPermissionAfterDelay(serial) }
                } else {
                    controller.update(controller.state.copy(
                        cameraGranted = false,
                    ))
                }
            }
        },
        onFailure = { error, _ ->
            if (serial == controller.permissionLookupSerial) {
                // A read failure is not a denial; preserve prior connected-run state.
                controller.say(
                    "Camera permission check unavailable: ${error.description}. " +
                        "This is not a denial.",
                )
            }
        },
    )
}
