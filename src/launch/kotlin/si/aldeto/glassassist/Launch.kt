/*
 * Starts Glass Assist on Robolectric, its host here, with the stand-ins in stubs/ for the glasses
 * toolkit and CameraX. It is the app's start, not a test: it opens MainActivity, taps what it is
 * told to, saves the whole screen as target/glass-assist.png and prints the texts on it.
 *
 * -Dtaps takes steps separated by ';': a button's label taps that button, "hint=text" types text
 * into the field with that hint, and "choose file" opens the page's file picker as a page's file
 * input would. Robolectric's WebView loads no page, so the launcher finishes each load the way the
 * WebView reports one; after each step it lets one second pass.
 */
package si.aldeto.glassassist

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** What a page's file input for images asks the file picker for. */
internal object ImageInput : WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf("image/*")
    override fun isCaptureEnabled() = false
    override fun getTitle() = null
    override fun getFilenameHint() = null
    override fun createIntent() = null
}

/** The view and everything below it, in drawing order. */
internal fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Launch {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        val root = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView).getChildAt(0)
        val web = views(root).filterIsInstance<WebView>().single()
        val message = views(root).filterIsInstance<TextView>()[2]
        var shownUrl: String? = null
        fun settle() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val url = shadowOf(web).lastLoadedUrl
            if (url != shownUrl) {
                shownUrl = url
                shadowOf(web).webViewClient.onPageStarted(web, url, null)
                shadowOf(web).webViewClient.onPageFinished(web, url)
                println("page: $url")
            }
        }
        settle()
        for (step in System.getProperty("taps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty)) {
            println("> $step")
            val (hint, text) = step.split('=', limit = 2).let { it[0] to it.getOrNull(1) }
            when {
                text != null -> views(root).filterIsInstance<EditText>().first { it.hint == hint }.setText(text)
                step == "choose file" -> shadowOf(web).webChromeClient.onShowFileChooser(
                    web,
                    { uris -> println("file picker got: ${uris?.joinToString()}") },
                    ImageInput,
                )
                else -> views(root).filterIsInstance<Button>().first { it.text == step }.performClick()
            }
            shadowOf(web).lastEvaluatedJavascript?.lines()?.firstOrNull { "const q=" in it || "operation:" in it }
                ?.let { println("sent to the page: ${it.trim()}") }
            settle()
            println("message: ${message.text}")
        }
        root.measure(
            View.MeasureSpec.makeMeasureSpec(activity.resources.displayMetrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        val picture = Bitmap.createBitmap(root.measuredWidth, root.measuredHeight, Bitmap.Config.ARGB_8888)
        Canvas(picture).apply { drawColor(GlassUi(activity).background) }.also(root::draw)
        val file = File("target/glass-assist.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved as ${file.path}")
        for (view in views(root).filter { it.isShown }) {
            when (view) {
                is EditText -> println("{${view.hint}: ${view.text}}")
                is Button -> println("[${view.text}]${if (view.isEnabled) "" else " (disabled)"}")
                is TextView -> if (view.text.isNotEmpty()) println(view.text)
                is ImageView -> view.drawable?.let { println("(picture ${it.intrinsicWidth}x${it.intrinsicHeight})") }
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Launch::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
