/*
 * Checks the size limits of the glasses controller's decoding with a controller whose callbacks do
 * nothing. Raw I420 frames are accepted only when their buffer, width and height agree, and photo
 * payloads only up to 16 MiB.
 */
package si.aldeto.glassassist

import android.graphics.Bitmap
import androidx.lifecycle.lifecycleScope
import com.meta.wearable.dat.camera.types.PhotoData
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DecodingTest {
    private val activity = Screen().activity
    private val controller = MetaGlassesController(activity, activity.lifecycleScope, {}, {}, { _, _ -> }, {})

    @Test
    fun oddTooLargeOrShortFramesGiveNoPreview() {
        // A 4x4 I420 frame needs 16 luma plus 2×4 chroma bytes, which is 24. So 24 bytes decode
        // and 23 do not, and an odd width of 3 is refused even with enough bytes.
        assertNotNull(controller.decodeI420Frame(ByteBuffer.allocate(24), 4, 4))
        assertNull(controller.decodeI420Frame(ByteBuffer.allocate(24), 3, 4))
        // A 1282x2 frame is given exactly its I420 size, 1282×2×3/2 = 3846 bytes. It is still
        // refused, per the test's name, as too large.
        assertNull(controller.decodeI420Frame(ByteBuffer.allocate(1_282 * 2 * 3 / 2), 1_282, 2))
        assertNull(controller.decodeI420Frame(ByteBuffer.allocate(23), 4, 4))
    }

    @Test
    fun aPicturePayloadOver16MiBIsNotDecoded() {
        val image = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // decode is an extension declared inside the controller, so it is only reachable within
        // with(controller).
        with(controller) {
            // The PNG bytes are zero-padded to the size under test. Exactly 16 MiB still decodes,
            // and one byte more is refused before decoding.
            assertNotNull(PhotoData.HEIC(ByteBuffer.wrap(image.copyOf(16 * 1024 * 1024))).decode())
            assertNull(PhotoData.HEIC(ByteBuffer.wrap(image.copyOf(16 * 1024 * 1024 + 1))).decode())
        }
    }
}
