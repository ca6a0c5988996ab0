/*
 * Drives the guide question and session actions through the WebView bridge. Screen stands in for
 * the page's replies by answering the last evaluated script with what the fetch stored. It checks
 * that questions and session calls are refused off-page, during a running question or when out of
 * length. It also checks that pending replies are polled until an answer or a timeout, and that a
 * page change ends the wait.
 */
package si.aldeto.glassassist

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class GuideTest {
    /**
     * Every test starts with the first page load reported finished, so the bridge treats the Glass
     * Assist page as ready.
     */
    private val screen = Screen().apply { finishLoad() }

    @Test
    fun aQuestionReachesThePageAndTheAgentsAnswerIsShown() {
        screen.ask("Which plant is this?")
        // The question reaches the page as a JSON string literal inside the script.
        assertTrue(shadowOf(screen.web).lastEvaluatedJavascript.contains("const q=\"Which plant is this?\";"))
        screen.idle(500)
        // A pending reply keeps the bridge polling. The next reply, with source "agent", lands in
        // the answer label.
        screen.pageReplies("""{"pending":true}""")
        screen.idle(450)
        screen.pageReplies("""{"answer":"A hart's-tongue fern.","source":"agent"}""")
        assertTrue("A hart's-tongue fern." in screen.texts())
    }

    @Test
    fun questionsAreRefusedUntilThePageIsReadyOneAtATimeAndWithinLength() {
        screen.tap("Account")
        screen.ask("Which plant is this?")
        assertEquals("Open the Veltra Glass Assist page and sign in first.", screen.message)
        screen.tap("Glass Assist")
        screen.finishLoad()
        // One character and 501 characters fall outside the 2–500 range. 500 is accepted, and the
        // following "ok" is refused only because that question is still running.
        for (question in listOf("?", "a".repeat(501))) {
            screen.ask(question)
            assertEquals("Enter a question between 2 and 500 characters.", screen.message)
        }
        screen.ask("a".repeat(500))
        screen.ask("ok")
        assertEquals("A question is already running.", screen.message)
    }

    @Test
    fun aReplyThatIsNotTheAgentsReportsItsText() {
        // An answer from a source other than "agent" and a bare error are both shown as their
        // text. An agent answer that is only blank gives the fixed unavailable message.
        for ((stored, shown) in listOf(
            """{"answer":"Allowance used up.","source":"unavailable"}""" to "Allowance used up.",
            """{"error":"Nonce expired."}""" to "Nonce expired.",
            """{"source":"agent","answer":" "}""" to "Approved AI agent unavailable.",
        )) {
            screen.ask("Which plant is this?")
            screen.idle(500)
            screen.pageReplies(stored)
            assertEquals(shown, screen.message)
        }
    }

    /** Instrumenting the app's classes lets its clock follow the looper's. */
    @Test
    @Config(instrumentedPackages = ["si.aldeto.glassassist"])
    fun aPageChangeOrNoReplyInTimeEndsTheWait() {
        screen.ask("Which plant is this?")
        screen.tap("Research")
        screen.idle(500)
        assertEquals("Veltra page changed during the request.", screen.message)
        screen.tap("Glass Assist")
        screen.finishLoad()
        screen.ask("Which plant is this?")
        val timingOut = shadowOf(screen.web).lastEvaluatedJavascript
        screen.idle(500)
        fun pending(times: Int) = repeat(times) {
            screen.pageReplies("""{"pending":true}""")
            screen.idle(450)
        }
        // 56 pending polls at 450 ms, after the first 500 ms, make 25,700 ms, and the message
        // still holds the page's loaded status. Two more polls, at 26,600 ms, end in the timeout
        // message.
        pending(56)
        assertEquals(ConnectionPresentation.UNPAIRED.glassLoaded(), screen.message)
        pending(2)
        assertEquals("Glass Assist agent timed out; no template response was substituted.", screen.message)
        // The next question reads another window variable than the one the late reply still fills.
        val lateSlot = Regex("window\\.(\\w+)=\\{answer").find(timingOut)!!.groupValues[1]
        screen.ask("Which fern is this?")
        screen.idle(500)
        assertFalse(shadowOf(screen.web).lastEvaluatedJavascript.contains("window.$lateSlot||"))
    }

    @Test
    fun statusMovesTheBannerAndSessionDataIsShown() {
        screen.tap("Session status")
        // CHECKING shows before any reply, and the script carries operation:"status".
        assertEquals(ConnectionPresentation.CHECKING.banner(), screen.banner)
        assertTrue(shadowOf(screen.web).lastEvaluatedJavascript.contains("operation:\"status\""))
        screen.idle(350)
        screen.pageReplies("""{"data":{"remaining":3}}""")
        assertEquals(ConnectionPresentation.CONFIRMED.banner(), screen.banner)
        assertTrue("""{"remaining":3}""" in screen.texts())
        // A page load after a confirmed status reports the CONFIRMED loaded text.
        screen.finishLoad()
        assertEquals(ConnectionPresentation.CONFIRMED.glassLoaded(), screen.message)
        screen.tap("Session status")
        screen.idle(350)
        screen.pageReplies("""{"error":"Session unavailable"}""")
        assertEquals(ConnectionPresentation.UNCONFIRMED.banner(), screen.banner)
        assertEquals("Session unavailable", screen.message)
    }

    @Test
    fun sessionActionsAreRefusedWhenUnknownBeforeThePageIsReadyOrWhenItChanges() {
        val errors = mutableListOf<String?>()
        // A bridge on a bare WebView that never loaded a page refuses "start" for lack of a
        // session. "reboot" is refused as unknown first.
        val bridge = GuideBridge(screen.activity, WebView(screen.activity), {}, { _, _ -> }, { "" })
        bridge.glassAction("reboot") { _, error -> errors += error }
        bridge.glassAction("start") { _, error -> errors += error }
        assertEquals(listOf("Unknown assist action.", "Open Glass Assist in Account and sign in with a verified wallet first."), errors)
        // A heartbeat sent and then followed by a page change reports the change once the reply is
        // due.
        screen.tap("Session heartbeat")
        screen.tap("Account")
        screen.idle(350)
        assertEquals("Glass Assist page changed.", screen.message)
    }
}
