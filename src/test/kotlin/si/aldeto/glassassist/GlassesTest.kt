package si.aldeto.glassassist

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.LinkState
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The toolkit keeps its state for the process, as Meta's does, so the glasses run as one story. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlassesTest {
    private val screen = Screen()

    private fun says(label: String, expected: String) {
        screen.tap(label)
        assertEquals(expected, screen.message)
    }

    /**
     * The state line is the only text starting with "SDK ". single fails if that card is missing
     * or duplicated.
     */
    private val state get() = screen.texts().single { it.startsWith("SDK ") }
    private val frames get() = Regex("(\\d+) frames").find(state)!!.groupValues[1].toInt()
    /**
     * Indexes ImageViews in drawing order. A view with no bitmap gives null.
     */
    private fun picture(index: Int) = (screen.views().filterIsInstance<ImageView>()[index].drawable as BitmapDrawable?)?.bitmap

    @Test
    fun glassesConnectRegisterGoLiveTakeAPictureAndStop() {
        // Registering or allowing the camera before the SDK is initialized is refused with a hint
        // for the next step.
        says("Register", "Initialize Meta first, then register.")
        says("Allow glasses camera", "Register AldeTo with Meta AI before requesting camera permission.")
        says("Connect Meta", "Meta SDK ready. Complete AldeTo registration in Meta AI.")
        assertTrue(state, state.startsWith("SDK ready · not registered · glasses 1/1 linked"))
        says("Start glasses video", "Meta is not registered. Connect your glasses first.")
        // The first Register begins registration. The second finds it already done, and the next
        // Connect Meta confirms it.
        says("Register", "Complete AldeTo registration in Meta AI and return to this app.")
        says("Register", "AldeTo is already registered with Meta AI.")
        says("Connect Meta", "Meta registration confirmed. Check camera permission next.")
        assertTrue(state, "camera denied" in state)
        says("Start glasses video", "Allow the glasses camera first.")
        says("Take glasses picture", "Start glasses video before taking a picture.")
        says("Allow glasses camera", "Camera access granted. Tap Start glasses video.")
        says("Allow glasses camera", "Glasses camera permission already granted.")

        // The frame count must be positive after one second and must grow during the next second,
        // which shows the stream keeps delivering.
        screen.tap("Start glasses video")
        screen.idle(1_000)
        val counted = frames
        screen.idle(1_000)
        assertTrue(state, "STREAMING (live)" in state && counted > 0 && frames > counted)
        assertEquals(360 to 640, picture(0)!!.let { it.width to it.height })

        says("Take glasses picture", "Taking a glasses picture… Keep glasses connected.")
        // The glasses picture is saved under filesDir/bio-temp-photos. It is then offered to the
        // page through the bio_temp_photos FileProvider path.
        val photo = File(screen.activity.filesDir, "bio-temp-photos").listFiles()!!.single()
        val saved = BitmapFactory.decodeFile(photo.path)
        assertEquals(listOf(360, 640, 360, 640), listOf(saved.width, saved.height, picture(2)!!.width, picture(2)!!.height))
        assertEquals(listOf(Uri.parse("content://si.aldeto.glassassist.fileprovider/bio_temp_photos/${photo.name}")), screen.chooseFile())

        screen.tap("Stop video")
        assertTrue(state, "Video STOPPED ·" in state)
        says("Take glasses picture", "Start glasses video before taking a picture.")

        screen.tap("Start glasses video")
        screen.idle(500)
        // glasses is private, so reflection reads the controller that MainActivity built.
        val glasses = MainActivity::class.java.getDeclaredField("glasses").apply { isAccessible = true }
            .get(screen.activity) as MetaGlassesController
        // Ending the session from the toolkit side must bring the state line to STOPPED and clear
        // the controller's camera.
        glasses.session!!.stop()
        screen.idle(500)
        assertTrue(state, "Video STOPPED ·" in state)
        assertNull(glasses.camera)

        // After close and a fresh initializeSdk, flipping the device's link state to DISCONNECTED
        // must drop the count to 0/1.
        glasses.close()
        glasses.initializeSdk()
        val link = Wearables.devicesMetadata.values.single() as MutableStateFlow<Device>
        link.value = link.value.copy(linkState = LinkState.DISCONNECTED)
        screen.idle()
        assertTrue(state, "glasses 0/1 linked" in state)
    }
}
