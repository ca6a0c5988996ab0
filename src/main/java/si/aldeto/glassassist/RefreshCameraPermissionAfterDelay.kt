/*
 * Suspends 8000 ms, then re-runs the camera permission refresh; a registration loss meanwhile
 * bumps the serial and so cancels it.
 */
package si.aldeto.glassassist

import kotlinx.coroutines.delay

internal suspend fun MetaGlassesController.refreshCameraPermissionAfterDelay(serial: Long) {
    // Retry the permission lookup unless a newer lookup has started since.
    delay(8_000)
    if (serial == permissionLookupSerial) {
        refreshCameraPermission()
    }
}
