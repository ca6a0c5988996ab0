/*
 * Stand-in for the native JPEG encoder behind android.graphics.YuvImage, which Robolectric, the
 * app's host here, does not provide: its compressToJpeg answers false. This shadow converts the
 * NV21 image to pixels and encodes them through Bitmap.compress. robolectric.properties registers
 * it for the tests and the launcher. See README.md.
 */
package host

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject
    private lateinit var image: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        if (image.yuvFormat != ImageFormat.NV21) return false
        val data = image.yuvData
        val width = image.width
        val ySize = width * image.height
        val pixels = IntArray(rectangle.width() * rectangle.height()) { position ->
            val x = rectangle.left + position % rectangle.width()
            val y = rectangle.top + position / rectangle.width()
            val chroma = ySize + (y / 2) * width + (x / 2) * 2
            yuvPixel(data[y * width + x].toInt() and 0xFF, data[chroma + 1].toInt() and 0xFF, data[chroma].toInt() and 0xFF)
        }
        return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}

/** BT.601 conversion of one pixel from Y, U and V to opaque ARGB. */
fun yuvPixel(y: Int, u: Int, v: Int): Int {
    val red = (y + 1.402 * (v - 128)).toInt().coerceIn(0, 255)
    val green = (y - 0.344 * (u - 128) - 0.714 * (v - 128)).toInt().coerceIn(0, 255)
    val blue = (y + 1.772 * (u - 128)).toInt().coerceIn(0, 255)
    return (0xFF shl 24) or (red shl 16) or (green shl 8) or blue
}
