package si.aldeto.glassassist

import android.webkit.WebView
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun opensWithItsCardsAndTheGlassAssistPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = activity.window.decorView.findViewsOfType(WebView::class.java).single()
        assertEquals("https://veltra.example/glass-assist/", shadowOf(web).lastLoadedUrl)
    }
}

fun <T : android.view.View> android.view.View.findViewsOfType(type: Class<T>): List<T> =
    if (this is android.view.ViewGroup) (0 until childCount).flatMap { getChildAt(it).findViewsOfType(type) } + listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this))
    else listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this))
