/*
 * Wraps a WebView so its main frame shows only one https host, sends other links and file-picker
 * requests to the activity, and runs form POSTs from inside the loaded page. The load methods
 * clear the readiness flags and navigate, and the WebViewClient sets pageReady and glassPageReady
 * again when a page finishes. askGuide and glassAction refuse to run until the /glass-assist page
 * is ready. Each injects a script that stores its fetch result in a window variable, then polls
 * that variable on the main-thread Handler until it holds a reply or a timeout passes.
 * requestSerial ties each question's poll to one request, its window variable and one page load.
 */
package si.aldeto.glassassist

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import org.json.JSONTokener

class GuideBridge(
    private val activity: Activity,
    val webView: WebView,
    private val setStatus: (String) -> Unit,
    private val requestPhoto: (WebChromeClient.FileChooserParams, ValueCallback<Array<Uri>>) -> Unit,
    private val glassLoadedStatus: () -> String,
) {
    /**
     * Every delayed poll is posted here, so it runs on the main thread where the WebView and these
     * flags are used; close clears the whole queue at once.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val host = "veltra.example"
    /**
     * Keeps askGuide to one question at a time; cleared on page start, on disconnect, and when a
     * poll settles.
     */
    private var busy = false
    var pageReady = false
        private set
    var glassPageReady = false
        private set
    /**
     * Bumped by each question, each page start, disconnect and close; a question's poll whose
     * captured value no longer matches stops without calling back.
     */
    private var requestSerial = 0
    /**
     * Numbers the window slot for each session action, so an action started while another is
     * pending writes to its own variable.
     */
    private var sessionSerial = 0
    /**
     * Set by the load methods and cleared by disconnect; both request methods need it together
     * with glassPageReady.
     */
    private var loaded = false

    init {
        // Scripts and DOM storage stay on because the page and the injected scripts need them,
        // while file-URL access and http content inside https pages are refused.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = true
        }
        // Cookies for other sites are refused; the host's own cookies stay, and the injected fetch
        // calls send them through credentials:'same-origin'.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Only top-level navigations are filtered; iframes load whatever they request.
                if (!request.isForMainFrame) return false
                val uri = request.url
                // Returning false lets the WebView load the page. Any other scheme or host,
                // including http on the same host, goes to an external app, and returning true
                // keeps it out of the WebView.
                if (uri.scheme == "https" && uri.host == host) return false
                try {
                    // When no app can handle ACTION_VIEW, startActivity throws; the catch turns
                    // that into a status message.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                    setStatus("No external app can open that link.")
                }
                return true
            }

            // A new load clears both flags and bumps requestSerial so polls from the old page
            // stop, then clears busy so an orphaned question doesn't block the next one.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                pageReady = false
                glassPageReady = false
                requestSerial++
                busy = false
            }

            override fun onPageFinished(view: WebView, url: String) {
                val uri = Uri.parse(url)
                pageReady = uri.scheme == "https" && uri.host == host
                // The assist page matches with or without its trailing slash: /glass-assist and
                // /glass-assist/ qualify, /glass-assist/help does not.
                glassPageReady = pageReady && (uri.path == "/glass-assist/" || uri.path == "/glass-assist")
                setStatus(
                    when {
                        glassPageReady -> glassLoadedStatus()
                        pageReady -> "Veltra page loaded. Open Glass Assist to use the mobile session controls."
                        else -> "Veltra not yet connected."
                    },
                )
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                // Returning true hands the callback to requestPhoto, which then owns it and must
                // answer it; false tells the WebView the chooser is not handled.
                if (filePathCallback == null || fileChooserParams == null) return false
                requestPhoto(fileChooserParams, filePathCallback)
                return true
            }
        }
    }

    fun connectAccount() {
        // The flags drop before loading, so requests are refused until onPageFinished confirms the
        // new page.
        pageReady = false
        glassPageReady = false
        loaded = true
        webView.loadUrl("https://veltra.example/account/")
    }

    fun connectResearch() {
        pageReady = false
        glassPageReady = false
        webView.loadUrl("https://veltra.example/research/")
        loaded = true
    }

    fun restoreSession() {
        val uri = Uri.parse(webView.url ?: "")
        // Trailing slashes are trimmed, so /research/ and /research match the same entry; a null
        // path is not in the set.
        val path = uri.path?.trimEnd('/')
        // Only a current page on the host with one of these four paths is reloaded; a blank,
        // foreign or unknown URL falls back to the assist page.
        if (uri.scheme == "https" && uri.host == host && path in setOf("/research", "/research-team", "/glass-assist", "/account")) {
            pageReady = false
            glassPageReady = false
            loaded = true
            webView.loadUrl(uri.toString())
        } else {
            connectGlass()
        }
    }

    fun connectWota() {
        pageReady = false
        glassPageReady = false
        webView.loadUrl("https://veltra.example/wota-rewards/")
        loaded = true
    }

    fun connectGlass() {
        pageReady = false
        glassPageReady = false
        webView.loadUrl("https://veltra.example/glass-assist/")
        loaded = true
    }

    fun askGuide(question: String, onResult: (String?, String?) -> Unit) {
        // All three checks run before anything is injected, so a refusal leaves busy and
        // requestSerial unchanged.
        if (!loaded || !glassPageReady) {
            onResult(null, "Open the Veltra Glass Assist page and sign in first.")
            return
        }
        if (busy) {
            onResult(null, "A question is already running.")
            return
        }
        // Length counts UTF-16 chars: 1 and 501 are refused, 2 and 500 pass.
        if (question.length !in 2..500) {
            onResult(null, "Enter a question between 2 and 500 characters.")
            return
        }
        busy = true
        // Taking a fresh serial makes any older poll still waiting stop.
        val current = ++requestSerial
        // JSONObject.quote yields a quoted, escaped string literal, so the question enters the
        // script as data.
        val quoted = JSONObject.quote(question)
        val js = """
            (function(){
              window.__bsGlassReply$current = {pending:true};
              const cfg=window.AldeToGlassAssist;
              if(!cfg){window.__bsGlassReply$current={error:'Open the Glass Assist page and connect a verified wallet first.'};return;}
              const q=$quoted;
              const body=new URLSearchParams({action:'aldeto_glass_ask', nonce:cfg.nonce, question:q});
              fetch(cfg.endpoint,{method:'POST',credentials:'same-origin',headers:{'Accept':'application/json','Content-Type':'application/x-www-form-urlencoded;charset=UTF-8'},body})
                .then(async r=>{const json=await r.json();
                  if(!r.ok||!json.success||typeof json.data?.answer!=='string')throw Error(json.data?.message||'Metered Glass Assist request unavailable.');
                  window.__bsGlassReply$current={answer:json.data.answer,source:json.data.source||'unavailable'};
                }).catch(err=>{window.__bsGlassReply$current={error:String(err.message||'Guide request failed.')};});
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
        val started = System.currentTimeMillis()
        // Polls the page until the injected request has stored its reply; a newer request cancels it.
        fun poll() {
            if (current != requestSerial) return
            // Timed from injection: the first poll runs at 500 ms and later ones 450 ms after each
            // reading, until about 26 seconds have passed.
            if (System.currentTimeMillis() - started > 26_000) {
                busy = false
                onResult(null, "Glass Assist agent timed out; no template response was substituted.")
                return
            }
            if (!glassPageReady) {
                busy = false
                onResult(null, "Veltra page changed during the request.")
                return
            }
            webView.evaluateJavascript("JSON.stringify(window.__bsGlassReply$current||{})") { wire ->
                if (current != requestSerial) return@evaluateJavascript
                try {
                    // evaluateJavascript hands back its result JSON-encoded. Because
                    // JSON.stringify already produced a string, the wire is a quoted string, and
                    // nextValue unwraps it into the object text. A non-string result such as null
                    // becomes {}, which counts as not ready.
                    val response = JSONObject(JSONTokener(wire).nextValue() as? String ?: "{}")
                    // pending means the fetch hasn't settled yet; an empty object means the reply
                    // variable is not set.
                    if (response.optBoolean("pending") || response.length() == 0) {
                        mainHandler.postDelayed({ poll() }, 450)
                        return@evaluateJavascript
                    }
                    busy = false
                    val source = response.optString("source")
                    val answer = response.optString("answer")
                    // Only a reply whose source is agent, with non-blank text, succeeds. Otherwise
                    // the error text is used, else the answer text, else a fixed message; for
                    // example {answer:'x', source:'unavailable'} reports 'x' as the error.
                    if (source != "agent" || answer.isBlank()) {
                        onResult(
                            null,
                            response.optString("error", answer.ifBlank { "Approved AI agent unavailable." }),
                        )
                    } else {
                        onResult(answer, null)
                    }
                } catch (e: Exception) {
                    // Output that can't be parsed is treated like a pending reply and polled again
                    // until the timeout.
                    mainHandler.postDelayed({ poll() }, 450)
                }
            }
        }
        mainHandler.postDelayed({ poll() }, 500)
    }

    fun glassAction(operation: String, onResult: (JSONObject?, String?) -> Unit) {
        // The operation is checked against this set before quoting, so only these six strings
        // reach the page script.
        if (operation !in setOf("start", "pause", "resume", "end", "status", "heartbeat")) {
            onResult(null, "Unknown assist action.")
            return
        }
        if (!loaded || !glassPageReady) {
            onResult(null, "Open Glass Assist in Account and sign in with a verified wallet first.")
            return
        }
        val op = JSONObject.quote(operation)
        // For example, the third action uses window.__bsGlassSession3.
        val variable = "__bsGlassSession${++sessionSerial}"
        val js = """
            (function(){
              window.$variable = {pending:true};
              const cfg=window.AldeToGlassAssist;
              if(!cfg){window.$variable={error:'Glass Assist session controls are unavailable. Reload the Glass Assist page.'};return;}
              const body=new URLSearchParams({action:'aldeto_glass_session',nonce:cfg.nonce,operation:$op});
              fetch(cfg.endpoint,{method:'POST',credentials:'same-origin',headers:{'Accept':'application/json','Content-Type':'application/x-www-form-urlencoded;charset=UTF-8'},body})
                .then(async r=>{const json=await r.json();if(!r.ok||!json.success)throw Error(json.data?.message||'Session unavailable');
                  window.$variable={data:json.data};
                }).catch(err=>{window.$variable={error:String(err.message||'Session unavailable')};});
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
        val start = System.currentTimeMillis()
        fun poll() {
            // Unlike askGuide, this poll is not tied to requestSerial. It ends on a page change,
            // after 12 seconds, or on a settled reply, polling about 300 ms apart.
            if (!glassPageReady) {
                onResult(null, "Glass Assist page changed.")
                return
            }
            if (System.currentTimeMillis() - start > 12_000) {
                onResult(null, "Session check timed out.")
                return
            }
            webView.evaluateJavascript("JSON.stringify(window.$variable||{})") { wire ->
                try {
                    val response = JSONObject(JSONTokener(wire).nextValue() as? String ?: "{}")
                    if (response.optBoolean("pending") || response.length() == 0) {
                        mainHandler.postDelayed({ poll() }, 300)
                        return@evaluateJavascript
                    }
                    val payload = response.optJSONObject("data")
                    // The slot is deleted once it is read, so finished actions don't accumulate on
                    // window.
                    webView.evaluateJavascript("delete window.$variable", null)
                    // Success passes the server's data object; any other settled reply passes its
                    // error text, or a fixed message when there is none.
                    onResult(payload, if (payload == null) response.optString("error", "Unknown session error") else null)
                } catch (e: Exception) {
                    mainHandler.postDelayed({ poll() }, 300)
                }
            }
        }
        mainHandler.postDelayed({ poll() }, 350)
    }

    fun disconnect(onCleared: () -> Unit = {}) {
        // Bumping the serial stops a running question's poll without a callback.
        requestSerial++
        busy = false
        pageReady = false
        glassPageReady = false
        loaded = false
        // about:blank is not https, so the next onPageFinished leaves both flags false.
        webView.loadUrl("about:blank")
        // Cookie removal is asynchronous; flush writes the cleared store before onCleared, which
        // is skipped if the activity has already been destroyed.
        CookieManager.getInstance().removeAllCookies {
            CookieManager.getInstance().flush()
            if (!activity.isDestroyed) onCleared()
        }
    }

    fun close() {
        requestSerial++
        sessionSerial++
        mainHandler.removeCallbacksAndMessages(null)
        webView.destroy()
    }
}
