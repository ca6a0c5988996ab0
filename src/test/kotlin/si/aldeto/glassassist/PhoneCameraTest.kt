package si.aldeto.glassassist

import android.Manifest
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.camera.view.PreviewView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneCameraTest {
    private val screen = Screen()
    /**
     * The only PreviewView is the phone camera's. It is hidden until the camera starts.
     */
    private val preview get() = screen.views().filterIsInstance<PreviewView>().single()

    @Test
    fun thePhoneCameraStartsCapturesAPhotoForThePageAndStops() {
        // The permission is granted ahead of the tap, so the permission request at Start answers
        // true.
        shadowOf(screen.activity.application).grantPermissions(Manifest.permission.CAMERA)
        screen.tap("Start")
        assertEquals("Phone camera active. Preview stays local; tap Capture to save one photo.", screen.message)
        assertTrue(screen.button("Capture").isEnabled && preview.visibility == View.VISIBLE)

        // Both clicks come before the looper runs. The second is answered with the start-first
        // message, while the first still saves one photo once idle.
        screen.button("Capture").performClick()
        screen.button("Capture").performClick()
        assertEquals("Start the phone camera before capturing a photo.", screen.message)
        screen.idle()
        assertEquals("Phone photo captured locally. Upload only after explicit approval.", screen.message)
        // The file is written under cacheDir/session_photos. single shows that only one was saved.
        val photo = File(screen.activity.cacheDir, "session_photos").listFiles()!!.single()
        val shown = (screen.views().filterIsInstance<ImageView>().last().drawable as BitmapDrawable).bitmap
        // The saved file and the shown bitmap must match pixel for pixel.
        assertTrue(BitmapFactory.decodeFile(photo.path).sameAs(shown))
        assertEquals(listOf(Uri.parse("content://si.aldeto.glassassist.fileprovider/session_photos/${photo.name}")), screen.chooseFile())

        screen.tap("Stop")
        assertFalse(screen.button("Capture").isEnabled)
        assertEquals(View.GONE, preview.visibility)
    }

    @Test
    fun aCaptureBeforeStartIsTurnedAway() {
        // Tapping Capture while it is disabled must neither save a file nor do anything beyond the
        // start-first message.
        screen.tap("Capture")
        assertEquals("Start the phone camera before capturing a photo.", screen.message)
        assertEquals(0, File(screen.activity.cacheDir, "session_photos").listFiles().orEmpty().size)
    }
}
