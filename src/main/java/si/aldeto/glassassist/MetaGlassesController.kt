/*
 * Wraps the Wearables SDK for one activity: it initializes the SDK once per process, watches
 * registration and device link state, checks camera permission, opens a device session with a
 * low-quality camera stream, and captures photos. Every change goes through update, which replaces
 * the immutable MetaState and pushes it to onState, while say forwards user-facing messages to
 * report. The expected call order is initializeSdk, then startRegistration if needed, then
 * refreshCameraPermission or askForPermission followed by onPermissionCallback, then startVideo
 * and capture; stopVideo and close tear things down. A sessionGeneration counter is captured by
 * every session coroutine and bumped on stop, so callbacks from a superseded session drop their
 * results instead of touching current state.
 */
package si.aldeto.glassassist

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.SystemClock
import androidx.lifecycle.LifecycleCoroutineScope
import com.meta.wearable.dat.camera.Camera
import com.meta.wearable.dat.camera.addCamera
import com.meta.wearable.dat.camera.types.PhotoData
import com.meta.wearable.dat.camera.types.StreamConfiguration
import com.meta.wearable.dat.camera.types.StreamError
import com.meta.wearable.dat.camera.types.StreamState
import com.meta.wearable.dat.camera.types.VideoQuality
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.selectors.AutoDeviceSelector
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.DatException
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.LinkState
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionStatus
import com.meta.wearable.dat.core.types.RegistrationState
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Drives the Meta glasses session: SDK setup, registration, camera permission,
 * live video frames and photo capture.
 */
class MetaGlassesController(
    internal val activity: Activity,
    internal val scope: LifecycleCoroutineScope,
    private val report: (String) -> Unit,
    private val onState: (MetaState) -> Unit,
    internal val onPhoto: (File, Bitmap) -> Unit,
    internal val onFrame: (Bitmap) -> Unit,
) {
    /**
     * Immutable snapshot published after each change; cameraGranted is null while unknown or
     * unregistered, and streamState holds either a StreamState name or one of the local labels
     * STARTING, PAUSED, STOPPING, STOPPED or FAILED.
     */
    data class MetaState(
        val initialized: Boolean = false,
        val registered: Boolean = false,
        val foundDevices: Int = 0,
        val linkedDevices: Int = 0,
        val cameraGranted: Boolean? = null,
        val starting: Boolean = false,
        val live: Boolean = false,
        val takingPhoto: Boolean = false,
        val photoTaken: Boolean = false,
        val streamState: String = "STOPPED",
        val frameCount: Long = 0,
        val lastPhotoResult: String = "Not attempted",
    )

    /**
     * Current snapshot, replaced only through update so that every change also reaches onState.
     */
    internal var state = MetaState()
    /**
     * Set once this instance has started its registration and device collectors, and cleared by
     * close. It is separate from the process-wide flag in the companion object, so a new instance
     * can reuse an SDK that an earlier instance already initialized.
     */
    private var sdkInitialized = false
    private var registrationJob: Job? = null
    private var devicesJob: Job? = null
    /**
     * Set only while a session is current; stopVideo clears it before stopping the session.
     */
    internal var session: DeviceSession? = null
    internal var camera: Camera? = null
    /**
     * Blocks re-entry into attachCamera while addCamera is running, because the session state flow
     * may emit STARTED more than once.
     */
    private var attaching = false
    private var sessionStateJob: Job? = null
    private var sessionErrorsJob: Job? = null
    private var streamStateJob: Job? = null
    private var frameJob: Job? = null
    private var streamErrorsJob: Job? = null
    /**
     * One metadata collector per device id currently reported by the SDK, so each device is
     * watched at most once.
     */
    internal val metadataJobs = mutableMapOf<DeviceIdentifier, Job>()
    /**
     * Devices whose latest link state is Connected; its size becomes linkedDevices.
     */
    internal val linkedDeviceIds = mutableSetOf<DeviceIdentifier>()
    /**
     * Incremented for each permission lookup and by onPermissionCallback; an async lookup applies
     * its result only if its serial is still the latest, so a slow check cannot overwrite a
     * fresher answer.
     */
    internal var permissionLookupSerial = 0L
    /**
     * Elapsed-realtime of the last frame sent for preview decoding, or 0 before the first one in a
     * session.
     */
    internal var lastPreviewAtMs = 0L
    /**
     * Elapsed-realtime of the newest frame; capture uses it to reject a stalled stream.
     */
    internal var lastFrameAtMs = 0L
    /**
     * Bumped by startVideo and stopVideo; every session, camera and capture callback compares its
     * captured value against this and ignores itself on mismatch.
     */
    internal var sessionGeneration = 0L
    /**
     * Elapsed-realtime of the last granted prompt callback, or 0 when there has been none or the
     * answer was a denial.
     */
    internal var lastPermissionCallbackAtMs = 0L

    val snapshot: MetaState
        get() = state

    /**
     * Requires both the local init flag and the SDK's registration flow, so it stays false before
     * initializeSdk even if the SDK reports REGISTERED.
     */
    private fun registered(): Boolean =
        sdkInitialized && Wearables.registrationState.value == RegistrationState.REGISTERED

    /**
     * The collectors start only on the first successful call, but every call republishes state,
     * refreshes camera permission and reports the next registration step.
     */
    fun initializeSdk() {
        if (!sdkInitialized) {
            if (!sdkInitializedInProcess) {
                // A failure whose text or description says the SDK is already initialized is
                // treated as success, so the process flag is still set.
                Wearables.initialize(activity.applicationContext).fold(
                    onSuccess = { sdkInitializedInProcess = true },
                    onFailure = { error, _ ->
                        val alreadyInitialized =
                            error.toString().contains("ALREADY_INITIALIZED", ignoreCase = true) ||
                                error.description.contains("already initialized", ignoreCase = true)
                        if (alreadyInitialized) {
                            sdkInitializedInProcess = true
                        } else {
                            say("Meta SDK: ${error.description}")
                        }
                    },
                )
            }
            // If initialization failed, return before publishing anything, so initialized stays
            // unchanged.
            if (!sdkInitializedInProcess) return
            sdkInitialized = true
            registrationJob?.cancel()
            registrationJob = scope.launch {
                // Each registration emission rewrites registered; losing registration also resets
                // cameraGranted to null, so permission shows as unknown until it is checked again.
                Wearables.registrationState.collect { registrationState ->
                    val registered = sdkInitialized && registrationState == RegistrationState.REGISTERED
                    update(
                        if (registered) {
                            state.copy(initialized = true, registered = true)
                        } else {
                            state.copy(
                                initialized = sdkInitialized,
                                registered = false,
                                cameraGranted = null,
                            )
                        },
                    )
                }
            }
            devicesJob?.cancel()
            devicesJob = scope.launch {
                Wearables.devices.collect { devices ->
                    // Reconciles state with the latest device list: ids that are no longer
                    // reported lose their linked entry, and their metadata collectors are
                    // cancelled and removed.
                    val activeIds = devices.toSet()
                    linkedDeviceIds.retainAll(activeIds)
                    metadataJobs
                        .filterKeys { deviceId -> deviceId !in activeIds }
                        .forEach { (_, job) -> job.cancel() }
                    metadataJobs.keys.retainAll(activeIds)
                    // New devices get a collector launched inside this coroutine, so cancelling
                    // devicesJob cancels those children too.
                    for (deviceId in devices) {
                        if (deviceId in metadataJobs) continue
                        metadataJobs[deviceId] =
                            launch {
                                // Connected counts as linked, Disconnected removes the device and
                                // Connecting leaves it as it is; foundDevices stays as the latest
                                // device list published it. If the SDK has no metadata flow for
                                // the id, the elvis branch drops the device from the linked set
                                // instead.
                                Wearables.devicesMetadata[deviceId]?.collect { metadata ->
                                    when (metadata.linkState) {
                                        LinkState.CONNECTING -> {}

                                        LinkState.DISCONNECTED -> {
                                            linkedDeviceIds -= deviceId
                                        }

                                        LinkState.CONNECTED -> {
                                            linkedDeviceIds += deviceId
                                        }
                                    }
                                    update(
                                        state.copy(
                                            linkedDevices = linkedDeviceIds.size,
                                        ),
                                    )
                                } ?: linkedDeviceIds.remove(deviceId)
                            }
                    }
                    // Publishes counts straight away, so foundDevices updates before any metadata
                    // arrives; for example, two devices with one already linked give foundDevices
                    // 2 and linkedDevices 1.
                    update(
                        state.copy(
                            foundDevices = devices.size,
                            linkedDevices = linkedDeviceIds.size,
                        ),
                    )
                }
            }
        }
        // Runs on every call, including repeats, so initialized and registered reflect the latest
        // SDK state.
        update(
            state.copy(
                initialized = true,
                registered = registered(),
            ),
        )
        refreshCameraPermission()
        say(
            if (registered()) {
                "Meta registration confirmed. Check camera permission next."
            } else {
                "Meta SDK ready. Complete AldeTo registration in Meta AI."
            },
        )
    }

    fun startRegistration() {
        if (!sdkInitialized) {
            say("Initialize Meta first, then register.")
            return
        }
        if (registered()) {
            say("AldeTo is already registered with Meta AI.")
            return
        }
        // startRegistration hands control to the companion app; a thrown exception is reported
        // rather than propagated.
        try {
            Wearables.startRegistration(activity)
            say("Complete AldeTo registration in Meta AI and return to this app.")
        } catch (error: Exception) {
            say("Cannot open Meta registration: ${error.message ?: "unknown error"}")
        }
    }

    /**
     * Without registration it only clears cameraGranted; otherwise it asks the SDK asynchronously
     * and publishes the answer.
     */
    fun refreshCameraPermission() {
        if (!registered()) {
            update(state.copy(registered = false, cameraGranted = null))
            return
        }
        // Captures this lookup's serial; a later lookup or a prompt callback makes the result
        // stale.
        val serial = ++permissionLookupSerial
        scope.launch {
            // A failed check maps to null, which is published as not granted.
            val status =
                Wearables.checkPermissionStatus(Permission.CAMERA).fold(
                    onSuccess = { value: PermissionStatus? -> value },
                    onFailure = { _, _ -> null },
                )
            if (serial != permissionLookupSerial) return@launch
            val granted = status == PermissionStatus.Granted
            // Only when a grant callback has already stamped a time does a lookup refresh it on
            // grant or clear it on denial.
            if (lastPermissionCallbackAtMs != 0L) {
                lastPermissionCallbackAtMs = if (granted) SystemClock.elapsedRealtime() else 0L
            }
            update(state.copy(cameraGranted = granted))
        }
    }

    /**
     * Calls launchPrompt only when registered and not yet granted; an unknown (null) permission
     * still prompts.
     */
    fun askForPermission(launchPrompt: () -> Unit) {
        if (!registered()) {
            say("Register AldeTo with Meta AI before requesting camera permission.")
            return
        }
        if (state.cameraGranted == true) {
            say("Glasses camera permission already granted.")
            return
        }
        launchPrompt()
    }

    fun onPermissionCallback(granted: Boolean) {
        // Invalidates any lookup still in flight, so its older answer cannot replace this
        // callback's result.
        permissionLookupSerial += 1
        lastPermissionCallbackAtMs = if (granted) SystemClock.elapsedRealtime() else 0L
        update(state.copy(cameraGranted = granted))
        say(
            if (granted) {
                "Camera access granted. Tap Start glasses video."
            } else {
                "Meta camera permission was not granted."
            },
        )
    }

    /**
     * Requires registration, granted camera permission and no existing session; it publishes
     * STARTING and then creates a session through the SDK's automatic device selector.
     */
    fun startVideo() {
        if (!registered()) {
            say("Meta is not registered. Connect your glasses first.")
            return
        }
        if (state.cameraGranted != true) {
            say("Allow the glasses camera first.")
            return
        }
        if (session != null || state.starting || state.live) {
            say("Glasses video is already starting or live.")
            return
        }
        // A fresh generation plus cleared timers means frames or errors from a previous session
        // are ignored and the preview throttle restarts.
        val generation = ++sessionGeneration
        attaching = false
        lastPreviewAtMs = 0L
        lastFrameAtMs = 0L
        update(
            state.copy(
                starting = true,
                live = false,
                streamState = "STARTING",
                frameCount = 0L,
            ),
        )
        // onSuccess checks the generation first: if stopVideo ran before the session arrived, the
        // new session is stopped and discarded rather than stored.
        Wearables.createSession(AutoDeviceSelector()).fold(
            onSuccess = { active ->
                if (generation != sessionGeneration) {
                    active.stop()
                    return@fold
                }
                session = active
                sessionErrorsJob = scope.launch {
                    active.errors.collect { error ->
                        if (generation != sessionGeneration) return@collect
                        say("Glasses session: $error")
                        stopVideo()
                    }
                }
                sessionStateJob = scope.launch {
                    // STARTED triggers camera attachment, and the guards in attachCamera make
                    // repeated STARTED emissions harmless. PAUSED and STOPPING only update labels,
                    // while STOPPED tears everything down.
                    active.state.collect { value ->
                        if (generation != sessionGeneration) return@collect
                        when (value) {
                            DeviceSessionState.STARTED -> {
                                attachCamera(active, generation)
                            }

                            DeviceSessionState.PAUSED -> {
                                say("Glasses session paused. Return them to active service.")
                                update(state.copy(live = false, streamState = "PAUSED"))
                            }

                            DeviceSessionState.STOPPED -> {
                                stopVideo()
                            }

                            DeviceSessionState.STOPPING -> {
                                update(state.copy(live = false, streamState = "STOPPING"))
                            }

                            else -> {}
                        }
                    }
                }
                try {
                    // A thrown start is reported and torn down, unless the generation has already
                    // moved on.
                    active.start()
                } catch (error: Exception) {
                    if (generation != sessionGeneration) return@fold
                    say("Glasses session could not start: ${error.message ?: "unknown error"}")
                    stopVideo()
                }
            },
            onFailure = { error, _ ->
                if (generation != sessionGeneration) return@fold
                update(state.copy(starting = false, streamState = "FAILED"))
                say("Cannot connect glasses: ${error.description}")
            },
        )
    }

    /**
     * Adds a camera to the active session and wires three collectors (stream state, frames, stream
     * errors) before starting the stream; every collector checks the generation captured here.
     */
    internal fun attachCamera(active: DeviceSession, generation: Long) {
        // Returns without action if an attach is in progress, a camera already exists, or the
        // session or generation no longer matches.
        if (attaching || camera != null || session !== active ||
            generation != sessionGeneration
        ) {
            return
        }
        attaching = true
        // Requests LOW quality at 7 fps; previews are further limited to about two per second
        // below.
        active.addCamera(StreamConfiguration(videoQuality = VideoQuality.LOW, frameRate = 7)).fold(
            onSuccess = { attached ->
                if (generation != sessionGeneration || session !== active) return@fold
                camera = attached
                streamStateJob?.cancel()
                streamStateJob = scope.launch {
                    attached.stream.state.collect { value ->
                        if (generation != sessionGeneration) return@collect
                        // live follows STREAMING exactly; any stream state clears starting, and
                        // CLOSED tears the session down.
                        val running = value == StreamState.STREAMING
                        update(
                            state.copy(
                                live = running,
                                starting = false,
                                streamState = value.name,
                            ),
                        )
                        if (value == StreamState.CLOSED) stopVideo()
                    }
                }
                frameJob?.cancel()
                frameJob =
                    scope.launch {
                        attached.stream.videoStream.collect { frame ->
                            if (generation != sessionGeneration) return@collect
                            val now = SystemClock.elapsedRealtime()
                            lastFrameAtMs = now
                            // Reads the previous preview time before this frame can overwrite it.
                            val previewSlot = lastPreviewAtMs
                            update(
                                state.copy(
                                    frameCount = state.frameCount + 1,
                                    // Frame text fills the result only until a capture writes its
                                    // outcome there.
                                    lastPhotoResult = state.lastPhotoResult
                                        .takeIf { it != "Not attempted" && !it.startsWith("Receiving ") }
                                        ?: "Receiving ${frame.width}x${frame.height} frames",
                                ),
                            )
                            // Preview at most every 500 ms.
                            val forPreview = previewSlot == 0L || now - previewSlot >= 500L
                            // Worked example: after a preview at 1000 ms, a frame at 1300 ms is
                            // only counted, while a frame at 1500 ms is decoded and becomes the
                            // new slot.
                            if (forPreview) {
                                lastPreviewAtMs = now
                                // Decoding runs in its own coroutine, so the frame collector keeps
                                // counting without waiting for the bitmap.
                                scope.launch {
                                    decodeI420Frame(frame.buffer, frame.width, frame.height)?.let(onFrame)
                                }
                            }
                        }
                    }
                streamErrorsJob?.cancel()
                streamErrorsJob =
                    scope.launch {
                        attached.stream.errorStream.collect { error ->
                            if (generation != sessionGeneration) return@collect
                            say("Glasses video failed: $error")
                            stopVideo()
                        }
                    }
                val streamResult = attached.stream.start()
                streamResult.exceptionOrNull()?.let { throwable ->
                    val exception = throwable as? DatException
                        ?: throw IllegalStateException("Failed DatResult must contain a DatException")
                    val error = exception.error as StreamError
                    if (generation != sessionGeneration) return@let
                    say("Glasses video failed: ${error.description}")
                    stopVideo()
                }
            },
            onFailure = { error, _ ->
                if (generation != sessionGeneration) return@fold
                say("Cannot attach glasses camera: ${error.description}")
                stopVideo()
            },
        )
        // Reset after the synchronous fold so a later STARTED can retry when the attach failed; on
        // success, the non-null camera keeps further attaches blocked.
        attaching = false
    }

    /**
     * Takes one photo from the live camera, decodes it, writes it as a JPEG under filesDir, and
     * hands the file and bitmap to onPhoto.
     */
    fun capture() {
        if (state.takingPhoto) {
            say("Picture already in progress.")
            return
        }
        val active = camera
        if (active == null) {
            say("Start glasses video before taking a picture.")
            return
        }
        // Requires a STREAMING camera, at least one frame, and a frame within the last 5 s; for
        // example, a last frame at 10 000 ms with now at 15 001 ms is rejected.
        if (
            !state.live ||
            active.stream.state.value != StreamState.STREAMING ||
            state.frameCount == 0L ||
            SystemClock.elapsedRealtime() - lastFrameAtMs > 5_000L
        ) {
            say("Glasses frames are not arriving. Wait for LIVE video and a changing frame count before taking a picture.")
            return
        }
        // If stopVideo runs during the capture, the result is dropped; stopVideo has already
        // cleared takingPhoto by then.
        val generation = sessionGeneration
        update(state.copy(takingPhoto = true, lastPhotoResult = "Taking picture"))
        say("Taking a glasses picture… Keep glasses connected.")
        scope.launch {
            val captured = captureGlassesPhoto(active)
            if (generation != sessionGeneration) return@launch
            captured.fold(
                onSuccess = { data ->
                    val bitmap = data.decode()
                    if (bitmap == null) {
                        // A null decode covers HEIC data over the size cap or data that neither
                        // decoder could read.
                        update(state.copy(takingPhoto = false, lastPhotoResult = "Cannot decode"))
                        say("The glasses picture was too large to process safely. Try again closer to the object.")
                        return@fold
                    }
                    val photoDir = File(activity.filesDir, "bio-temp-photos").apply { mkdirs() }
                    val bytes =
                        ByteArrayOutputStream().also { stream ->
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)
                        }
                            .toByteArray()
                    val file = File(photoDir, "bio-${System.currentTimeMillis()}-${UUID.randomUUID()}.jpg")
                    file.outputStream().use { stream -> stream.write(bytes) }
                    update(
                        state.copy(
                            takingPhoto = false,
                            photoTaken = true,
                            lastPhotoResult = "Picture taken",
                        ),
                    )
                    onPhoto(file, bitmap)
                },
                onFailure = { error, _ ->
                    update(state.copy(takingPhoto = false, lastPhotoResult = "SDK error"))
                    say("Glasses picture failed: ${error.description}")
                },
            )
        }
    }

    /**
     * Bitmap payloads are returned as they are; only HEIC payloads are copied and decoded.
     */
    internal fun PhotoData.decode(): Bitmap? = when (this) {
        is PhotoData.Bitmap -> this.bitmap
        is PhotoData.HEIC -> {
            // Copies from a duplicate so the payload buffer's own position stays unchanged.
            val source = data.duplicate()
            val bytes = ByteArray(source.remaining())
            source.get(bytes)
            // Caps HEIC input at 16 × 1024 × 1024 = 16 777 216 bytes; anything larger decodes to
            // null.
            if (bytes.size > 16 * 1024 * 1024) {
                null
            } else {
                val heic = File.createTempFile("bio-", ".heic", activity.cacheDir)
                try {
                    heic.writeBytes(bytes)
                    // ImageDecoder is tried first, and any exception falls back to BitmapFactory
                    // on the same temp file.
                    try {
                        @Suppress("NewApi")
                        ImageDecoder.decodeBitmap(ImageDecoder.createSource(heic))
                    } catch (_: Exception) {
                        BitmapFactory.decodeFile(heic.absolutePath)
                    }
                } finally {
                    // The temp file is deleted whether decoding succeeds, returns null or throws.
                    heic.delete()
                }
            }
        }
    }

    /**
     * Can be called repeatedly, including from inside its own collectors: it bumps the generation,
     * cancels and nulls every session coroutine, and clears the session and camera.
     */
    fun stopVideo() {
        sessionGeneration += 1
        attaching = false
        lastFrameAtMs = 0L
        sessionStateJob?.cancel()
        sessionErrorsJob?.cancel()
        streamStateJob?.cancel()
        frameJob?.cancel()
        streamErrorsJob?.cancel()
        sessionStateJob = null
        sessionErrorsJob = null
        streamStateJob = null
        frameJob = null
        streamErrorsJob = null
        // The fields are cleared before stop is called, so any callback triggered by stopping
        // finds no current session.
        val active = session
        session = null
        camera = null
        active?.stop()
        update(
            state.copy(
                starting = false,
                live = false,
                takingPhoto = false,
                streamState = "STOPPED",
            ),
        )
    }

    /**
     * Stops video and then cancels all registration and device watchers; initializeSdk can start
     * them again, because close clears sdkInitialized, this instance's guard.
     */
    fun close() {
        stopVideo()
        sdkInitialized = false
        registrationJob?.cancel()
        devicesJob?.cancel()
        metadataJobs.values.forEach(Job::cancel)
        metadataJobs.clear()
        linkedDeviceIds.clear()
    }

    /**
     * Converts an I420 frame (full Y plane, then quarter-size U and V planes) into a Bitmap by
     * repacking it as NV21 and round-tripping through a JPEG at quality 60. It returns null for
     * odd or out-of-range dimensions, short buffers, or any exception.
     */
    internal fun decodeI420Frame(buffer: ByteBuffer, width: Int, height: Int): Bitmap? {
        if (width < 2 || height < 2 || width > 1_280 || height > 1_280 ||
            width % 2 != 0 || height % 2 != 0
        ) return null
        // For 640×480, ySize is 307 200, uvSize is 76 800 and expectedBytes is 460 800; the
        // largest allowed frame, 1280×1280, needs 2 457 600 bytes, below the 4 000 000 cap.
        val ySize = width * height
        val uvSize = ySize / 4
        val expectedBytes = ySize + uvSize * 2
        if (buffer.remaining() < expectedBytes || expectedBytes > 4_000_000) return null
        return try {
            // A duplicate leaves the caller's buffer position untouched while the three planes are
            // read in order.
            val source = buffer.duplicate()
            val y = ByteArray(ySize)
            val u = ByteArray(uvSize)
            val v = ByteArray(uvSize)
            source.get(y)
            source.get(u)
            source.get(v)
            // NV21 keeps the luma plane and follows it with interleaved V/U pairs.
            val nv21 = ByteArray(expectedBytes)
            System.arraycopy(y, 0, nv21, 0, ySize)
            // Each chroma sample becomes a V,U pair, so index 0 fills bytes ySize and ySize+1.
            for (index in 0 until uvSize) {
                nv21[ySize + index * 2] = v[index]
                nv21[ySize + index * 2 + 1] = u[index]
            }
            val compressed = ByteArrayOutputStream()
            val encoded =
                YuvImage(
                    nv21,
                    ImageFormat.NV21,
                    width,
                    height,
                    null,
                ).compressToJpeg(Rect(0, 0, width, height), 60, compressed)
            // compressToJpeg returning false yields null rather than an empty bitmap.
            if (encoded) {
                BitmapFactory.decodeByteArray(compressed.toByteArray(), 0, compressed.size())
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The single path for state changes; callers build each next value from the current state with
     * copy.
     */
    internal fun update(next: MetaState) {
        state = next
        onState(next)
    }

    internal fun say(value: String) = report(value)

    companion object {
        // Process-wide and volatile, so every controller instance sees whether the SDK has already
        // been initialized.
        @Volatile
        private var sdkInitializedInProcess = false
    }
}
