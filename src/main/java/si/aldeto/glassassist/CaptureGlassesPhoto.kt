/*
 * Requests one still photo from the attached camera's stream and returns either the photo data or
 * a capture error.
 */
package si.aldeto.glassassist

import com.meta.wearable.dat.camera.Camera
import com.meta.wearable.dat.camera.types.CaptureError
import com.meta.wearable.dat.camera.types.PhotoData
import com.meta.wearable.dat.core.types.DatResult

internal suspend fun captureGlassesPhoto(
    attached: Camera,
): DatResult<PhotoData, CaptureError> = attached.stream.capturePhoto()
