/*
 * Takes one photo from an attached glasses camera within 16 seconds, decodes it, saves it as the
 * only JPEG in a cache folder and hands file and bitmap to onPhoto. Every outcome reaches say and
 * update only while generation still equals sessionGeneration, so a capture from an earlier
 * session cannot touch the current one.
 */
package si.aldeto.glassassist

import android.graphics.Bitmap

import com.meta.wearable.dat.camera.Camera

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun MetaGlassesController.captureGlassesPhoto(generation: Long, attached: Camera) {
    try {
        // Bound the device capture so a reply that never arrives surfaces as a timeout.
        val photo = withTimeout(16_000L) {
            captureGlassesPhoto(attached)
        }
        // Late results for an ended or non-live session are dropped without any message, including
        // SDK failures.
        if (generation == sessionGeneration && state.live) {
            photo.fold(
                onSuccess = { captured ->
                    val bitmap = captured.decode()
                    if (bitmap == null) {
                        say("Glasses returned an unreadable image.")
                        update(state.copy(lastPhotoResult = "Cannot decode"))
                    } else {
                        val directory = File(activity.cacheDir, "session_photos")
                            .apply { mkdirs() }
                        // Clearing the folder first leaves just the new photo on disk; a null
                        // listing deletes nothing.
                        directory.listFiles()?.forEach(File::delete)
                        val output = File.createTempFile("glasses-", ".jpg", directory)
                        // A failed encode throws IllegalArgumentException, which the general catch
                        // below turns into the Failed phase.
                        output.outputStream().use { stream ->
                            require(bitmap.compress(Bitmap.CompressFormat.JPEG, 84, stream)) {
                                "JPEG encoding failed"
                            }
                        }
                        // Checked again after writing, so a session that ended meanwhile gets no
                        // photo and the file is removed.
                        if (generation == sessionGeneration && state.live) {
                            onPhoto(output, bitmap)
                            update(state.copy(photoTaken = true, lastPhotoResult = "Captured locally"))
                            say("Picture ready! Preview below. It has not been uploaded.")
                        } else {
                            output.delete()
                        }
                    }
                },
                onFailure = { error, _ ->
                    update(state.copy(lastPhotoResult = "SDK error"))
                    say("Glasses picture failed: ${error.description}")
                },
            )
        }
    } catch (timeout: TimeoutCancellationException) {
        // This catch must stay before the CancellationException one, because a timeout is itself a
        // cancellation and would otherwise be rethrown.
        if (generation == sessionGeneration) {
            say("Glasses picture timed out after 16 seconds.")
            update(state.copy(lastPhotoResult = "Timed out"))
        }
    } catch (error: CancellationException) {
        // Let cancellation propagate.
        throw error
    } catch (error: Exception) {
        // Unexpected failures become a visible error state.
        if (generation == sessionGeneration) {
            say("Glasses capture error: ${error.message ?: "unknown"}")
            update(state.copy(lastPhotoResult = "Failed"))
        }
    } finally {
        // Runs on every outcome, including cancellation, so the capturing flag never stays set for
        // the current session.
        if (generation == sessionGeneration) {
            update(state.copy(takingPhoto = false))
        }
    }
}
