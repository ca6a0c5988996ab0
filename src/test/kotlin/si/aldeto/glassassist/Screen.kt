package si.aldeto.glassassist

import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity on Robolectric, with the taps a user gives and the page events a WebView gives. */
class Screen {
    init {
        // Each test is a new process with new folders, but FileProvider keeps its roots statically.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val web = views().filterIsInstance<WebView>().single()
    val banner get() = texts()[1]
    val message get() = texts()[2]
    val loaded: String get() = shadowOf(web).lastLoadedUrl

    fun views() = views(activity.window.decorView)

    fun texts() = views().filter { it is TextView && it !is Button && it !is EditText }.map { (it as TextView).text.toString() }

    fun button(label: String) = views().filterIsInstance<Button>().single { it.text == label }

    fun tap(label: String) {
        button(label).performClick()
        idle()
    }

    fun ask(question: String) {
        views().filterIsInstance<EditText>().single().setText(question)
        tap("Ask")
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The WebView reports a load of url as started and finished. */
    fun finishLoad(url: String = loaded) {
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        shadowOf(web).webViewClient.onPageFinished(web, url)
    }

    /** The page answers the last script with what its fetch stored, JSON-encoded as the WebView does. */
    fun pageReplies(stored: String) = shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(stored))

    /** The page's file input opens the picker; returns what the picker was answered with. */
    fun chooseFile(): List<Uri?>? {
        var chosen: List<Uri?>? = listOf()
        shadowOf(web).webChromeClient.onShowFileChooser(web, { chosen = it?.toList() }, ImageInput)
        return chosen
    }
}
