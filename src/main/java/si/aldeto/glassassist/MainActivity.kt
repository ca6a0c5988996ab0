/*
 * The app's one screen: creates the bridge to the Veltra site, the Meta glasses controller and the
 * phone camera, and joins them to the views that GlassUi builds. Every status text from any part
 * lands in one message label, and the connection banner follows ConnectionPresentation.
 */
package si.aldeto.glassassist

import android.Manifest
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionStatus
import java.io.File

/**
 * The activity owns one GuideBridge and one PhoneCameraController, plus a MetaGlassesController
 * unless the build is phone-only. onDestroy closes or stops each of them. The glasses buttons and
 * the camera callbacks only reach them through this class.
 */
class MainActivity : ComponentActivity() {
    private lateinit var bridge: GuideBridge
    private lateinit var phoneCamera: PhoneCameraController
    /**
     * Stays null when BuildConfig.ALDETO_PHONE_ONLY is set. Every use goes through ?., so a
     * permission result that arrives without a controller is dropped.
     */
    private var glasses: MetaGlassesController? = null
    /**
     * Feeds two things: the banner text, and the status that GuideBridge shows when the Glass
     * Assist page finishes loading. The glassLoadedStatus lambda reads this field at call time, so
     * it always reflects the latest setConnection.
     */
    private var connection = ConnectionPresentation.UNPAIRED
    /**
     * Set by showPhoto from either camera, so the newest photo wins. It stays null until the first
     * capture, and the file picker then answers with nothing.
     */
    private var latestPhoto: File? = null
    private lateinit var banner: TextView
    private lateinit var message: TextView
    private lateinit var photo: ImageView

    /**
     * Registered as a property initializer, before onCreate, because the Activity Result API needs
     * registration before the activity starts. Only PermissionStatus.Granted counts as true; any
     * failure is reported to the controller as false.
     */
    private val glassesPermission = registerForActivityResult(Wearables.RequestPermissionContract()) { result ->
        glasses?.onPermissionCallback(
            result.fold(onSuccess = { it == PermissionStatus.Granted }, onFailure = { _, _ -> false }),
        )
    }
    /**
     * phoneCamera.start runs only on a grant. The launch happens from the Start button, after
     * onCreate has assigned phoneCamera.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) phoneCamera.start() else setStatus("Camera permission is needed for the phone camera.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ui = GlassUi(this)
        fun height(dp: Int) = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(dp))
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val padding = ui.dp(20)
            setPadding(padding, padding, padding, padding)
        }
        // The ScrollView holds root as its only child. The launcher reaches the layout through
        // getChildAt(0) of that ScrollView.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(ui.background)
            addView(root)
        })
        ui.heading(root, "Glass Assist", 24f)
        // The banner and message labels are the second and third text views in drawing order,
        // after the heading. Screen reads texts()[1] and texts()[2], and the launcher reads
        // TextView index 2. Any text view added above them shifts those indexes.
        banner = ui.label(root, connection.banner(), 15f, true)
        message = ui.label(root, "")
        // The photo view is created now so showPhoto can fill it, but it is added last, after the
        // "Latest photo" heading. That makes it the final ImageView on the screen.
        photo = ImageView(this)

        val webView = WebView(this)
        root.addView(webView, height(320))
        // The chooser callback gets exactly one answer per request. That answer is null with a
        // hint in the message label when no photo exists yet. Otherwise it is a one-element array
        // holding a content Uri from the "$packageName.fileprovider" authority.
        bridge = GuideBridge(this, webView, ::setStatus, { _, callback ->
            val file = latestPhoto
            if (file == null) {
                callback.onReceiveValue(null)
                setStatus("Take a photo with the glasses or the phone camera first.")
            } else {
                callback.onReceiveValue(arrayOf(FileProvider.getUriForFile(this, "$packageName.fileprovider", file)))
            }
        }, glassLoadedStatus = { connection.glassLoaded() })
        ui.buttonRow(root, "Account", "Research", bridge::connectAccount, bridge::connectResearch)
        ui.buttonRow(root, "WOTA rewards", "Glass Assist", bridge::connectWota, bridge::connectGlass)
        // DISCONNECTING shows at once. UNPAIRED is set only when the bridge calls back from
        // disconnect.
        ui.button(root, "Disconnect phone") {
            setConnection(ConnectionPresentation.DISCONNECTING)
            bridge.disconnect { setConnection(ConnectionPresentation.UNPAIRED) }
        }

        val assist = ui.card(root, "Glass Assist", "Ask the guide, or run a session action.")
        val question = ui.input(assist, "Your question", multiline = true)
        // lateinit because the answer label is added after the Ask button, so it sits below it. A
        // reply can only arrive after a tap, by which time the label is assigned.
        lateinit var answer: TextView
        ui.button(assist, "Ask", prominent = true) {
            bridge.askGuide(question.text.toString()) { reply, error ->
                if (error != null) setStatus(error) else answer.text = reply
            }
        }
        answer = ui.label(assist, "")
        val sessionResult = ui.label(assist, "")
        // Three rows give six operations, labelled "Session start" through "Session heartbeat".
        // Each button passes the bare operation name to sessionAction.
        listOf("start" to "pause", "resume" to "end", "status" to "heartbeat").forEach { (left, right) ->
            ui.buttonRow(assist, "Session $left", "Session $right",
                { sessionAction(left, sessionResult) }, { sessionAction(right, sessionResult) })
        }

        // In a phone-only build the whole card is skipped and glasses stays null.
        if (!BuildConfig.ALDETO_PHONE_ONLY) {
            val card = ui.card(root, "Meta glasses")
            val stateLabel = ui.label(card, "")
            val frame = ImageView(this)
            card.addView(frame, height(160))
            // Status text goes to the shared message label and state changes are rendered by
            // describe. Photos go to showPhoto and live frames go straight into the card's frame
            // view.
            val controller = MetaGlassesController(this, lifecycleScope, ::setStatus, { state ->
                stateLabel.text = describe(state)
            }, ::showPhoto, frame::setImageBitmap)
            glasses = controller
            ui.buttonRow(card, "Connect Meta", "Register", controller::initializeSdk, controller::startRegistration)
            ui.button(card, "Allow glasses camera") {
                // The controller decides whether a system request is needed. It only calls this
                // lambda to launch the contract.
                controller.askForPermission { glassesPermission.launch(Permission.CAMERA) }
            }
            ui.buttonRow(card, "Start glasses video", "Take glasses picture", controller::startVideo, controller::capture)
            ui.button(card, "Stop video", onTap = controller::stopVideo)
        }

        val phone = ui.card(root, "Phone camera")
        val preview = PreviewView(this).apply { visibility = View.GONE }
        phone.addView(preview, height(160))
        // buttonRow returns both buttons. Capture starts disabled and is re-enabled only by the
        // camera's ready callback.
        val (_, capture) = ui.buttonRow(phone, "Start", "Capture", {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }, { phoneCamera.capture() })
        capture.isEnabled = false
        ui.button(phone, "Stop") { phoneCamera.stop() }
        // Built after the buttons because its ready callback needs capture. The Start and Capture
        // handlers only reach phoneCamera at tap time, so creating it last is fine.
        phoneCamera = PhoneCameraController(this, preview, ::setStatus, { ready -> capture.isEnabled = ready }, ::showPhoto)

        ui.heading(root, "Latest photo", 16f)
        root.addView(photo, height(160))
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including a restart. Per WebPagesTest, that reloads a known Veltra
        // page or falls back to Glass Assist.
        bridge.restoreSession()
    }

    override fun onDestroy() {
        glasses?.close()
        phoneCamera.stop()
        bridge.close()
        super.onDestroy()
    }

    private fun setStatus(text: String) {
        message.text = text
    }

    private fun setConnection(next: ConnectionPresentation) {
        connection = next
        banner.text = next.banner()
    }

    /**
     * Only "status" moves the banner: first to CHECKING, then to CONFIRMED if data came back, or
     * UNCONFIRMED otherwise. For every operation an error goes to the message label, else the
     * data's string form goes to result. For example, {"data":{"remaining":3}} shows
     * {"remaining":3}.
     */
    private fun sessionAction(operation: String, result: TextView) {
        if (operation == "status") setConnection(ConnectionPresentation.CHECKING)
        bridge.glassAction(operation) { data, error ->
            if (operation == "status") {
                setConnection(if (data != null) ConnectionPresentation.CONFIRMED else ConnectionPresentation.UNCONFIRMED)
            }
            if (error != null) setStatus(error) else result.text = data.toString()
        }
    }

    private fun showPhoto(file: File, bitmap: Bitmap) {
        latestPhoto = file
        photo.setImageBitmap(bitmap)
    }

    /**
     * A null cameraGranted reads "unknown". A fresh registered-less state can give "SDK ready ·
     * not registered · glasses 1/1 linked · camera unknown". GlassesTest finds this label by its
     * "SDK " prefix and parses "N frames" from it.
     */
    private fun describe(state: MetaGlassesController.MetaState) = with(state) {
        "SDK ${if (initialized) "ready" else "off"} · ${if (registered) "registered" else "not registered"} · " +
            "glasses $linkedDevices/$foundDevices linked · camera ${cameraGranted?.let { if (it) "allowed" else "denied" } ?: "unknown"}\n" +
            "Video $streamState${if (live) " (live)" else ""} · $frameCount frames · $lastPhotoResult"
    }
}
