/*
 * Covers the WebView side of the screen. It checks the first load, the page buttons and the page
 * kept across a restart. It also checks which loaded URL yields which status, which links leave
 * for another app, the file picker with no photo, and a disconnect that clears cookies and blocks
 * requests until Glass Assist loads again.
 */
package si.aldeto.glassassist

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPagesTest {
    private val screen = Screen()

    @Test
    fun startOpensEveryCardAndTheGlassAssistPage() {
        assertTrue(screen.texts().containsAll(listOf("Glass Assist", "Meta glasses", "Phone camera", "Latest photo")))
        assertEquals(ConnectionPresentation.UNPAIRED.banner(), screen.banner)
        assertEquals("https://veltra.example/glass-assist/", screen.loaded)
        // Resolves each id back to its entry name, which shows that the launcher, theme and
        // file-path resources exist under these names.
        val ids = listOf(R.color.aldeto_launcher_background, R.color.aldeto_dark_launcher_background, R.drawable.ic_aldeto_adaptive_foreground,
            R.drawable.ic_aldeto_dark_adaptive_foreground, R.mipmap.ic_launcher, R.style.AppTheme, R.xml.file_paths)
        assertEquals("aldeto_launcher_background aldeto_dark_launcher_background ic_aldeto_adaptive_foreground " +
            "ic_aldeto_dark_adaptive_foreground ic_launcher AppTheme file_paths", ids.joinToString(" ") { screen.activity.resources.getResourceEntryName(it) })
    }

    @Test
    fun eachPageButtonLoadsItsPage() {
        mapOf("Account" to "account", "Research" to "research", "WOTA rewards" to "wota-rewards", "Glass Assist" to "glass-assist")
            .forEach { (label, path) ->
                screen.tap(label)
                assertEquals("https://veltra.example/$path/", screen.loaded)
            }
    }

    @Test
    fun restartReloadsAKnownPageAndElseFallsBackToGlassAssist() {
        // /research-team counts as a known page and survives a restart. The first cycle needs
        // pause because the activity is resumed, while later cycles start from the started state.
        screen.web.loadUrl("https://veltra.example/research-team")
        screen.controller.pause().stop().restart().start()
        assertEquals("https://veltra.example/research-team", screen.loaded)
        // Per this test, wota-rewards/, another host and plain http all fall back to glass-assist
        // on restart.
        for (url in listOf("https://veltra.example/wota-rewards/", "https://other.example/account/", "http://veltra.example/account/")) {
            screen.web.loadUrl(url)
            screen.controller.stop().restart().start()
            assertEquals("https://veltra.example/glass-assist/", screen.loaded)
        }
    }

    @Test
    fun finishedPagesReportTheirOwnStatus() {
        // The glass-assist path without a trailing slash still counts as the Glass Assist page. A
        // subpage gets the generic Veltra text, and another host reads as not connected.
        screen.finishLoad("https://veltra.example/glass-assist")
        assertEquals(ConnectionPresentation.UNPAIRED.glassLoaded(), screen.message)
        screen.finishLoad("https://veltra.example/glass-assist/help")
        assertEquals("Veltra page loaded. Open Glass Assist to use the mobile session controls.", screen.message)
        screen.finishLoad("https://other.example/glass-assist/")
        assertEquals("Veltra not yet connected.", screen.message)
    }

    @Test
    fun linksAwayFromTheSiteGoToAnotherApp() {
        val client = shadowOf(screen.web).webViewClient
        fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A same-site https main-frame link and a subframe on another host both stay in the
        // WebView.
        assertFalse(client.shouldOverrideUrlLoading(screen.web, request("https://veltra.example/research/")))
        assertFalse(client.shouldOverrideUrlLoading(screen.web, request("https://ads.example/frame", mainFrame = false)))
        // An http link, even on the same host, is handed to another app as ACTION_VIEW with the
        // same URL.
        assertTrue(client.shouldOverrideUrlLoading(screen.web, request("http://veltra.example/account/")))
        val started = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://veltra.example/account/", started.action to started.dataString)
        // With checkActivities on, a link that no activity can open makes the start fail. The
        // client then keeps the link and sets the message instead.
        shadowOf(screen.activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(screen.web, request("veltra-unknown://open")))
        assertEquals("No external app can open that link.", screen.message)
    }

    @Test
    fun theFilePickerGetsNothingBeforeAPhotoIsTaken() {
        // Before any capture the picker is answered with null, not an empty list. Screen starts
        // from an empty list, so null shows that an answer came.
        assertNull(screen.chooseFile())
        assertEquals("Take a photo with the glasses or the phone camera first.", screen.message)
    }

    @Test
    fun disconnectClearsCookiesAndRefusesRequestsUntilAPageLoads() {
        // Disconnect loads about:blank and clears the site's cookie. Even a later Glass Assist
        // load report does not re-enable questions until the Glass Assist button is tapped and its
        // load finishes.
        CookieManager.getInstance().setCookie("https://veltra.example/", "session=1")
        screen.finishLoad()
        screen.tap("Disconnect phone")
        assertEquals("about:blank", screen.loaded)
        assertNull(CookieManager.getInstance().getCookie("https://veltra.example/"))
        assertEquals(ConnectionPresentation.UNPAIRED.banner(), screen.banner)
        screen.finishLoad("https://veltra.example/glass-assist/")
        screen.ask("Is this a fern?")
        assertEquals("Open the Veltra Glass Assist page and sign in first.", screen.message)
        screen.tap("Glass Assist")
        screen.finishLoad()
        screen.ask("Is this a fern?")
        assertTrue(screen.web.let { shadowOf(it).lastEvaluatedJavascript }.contains("\"Is this a fern?\""))
    }
}
