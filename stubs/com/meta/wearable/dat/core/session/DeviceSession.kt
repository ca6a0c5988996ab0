/*
 * Stand-in for Meta's Wearables Device Access Toolkit: a session with the simulated glasses. start
 * moves it STARTING, then STARTED on the main thread; stop moves it STOPPED and closes the camera
 * stream attached to it. See README.md.
 */
package com.meta.wearable.dat.core.session

import com.meta.wearable.dat.camera.Camera
import com.meta.wearable.dat.core.types.DatError
import com.meta.wearable.dat.core.types.DeviceIdentifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

enum class DeviceSessionState {
    IDLE,
    STARTING,
    STARTED,
    PAUSED,
    STOPPING,
    STOPPED,
}

enum class SessionError(override val description: String) : DatError {
    NOT_REGISTERED("The app is not registered with Meta AI."),
    NO_ELIGIBLE_DEVICE("No connected glasses are available."),
    NOT_STARTED("The session has not started."),
    CAPABILITY_ALREADY_ACTIVE("The camera is already attached to this session."),
}

class DeviceSession internal constructor(internal val device: DeviceIdentifier) {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val current = MutableStateFlow(DeviceSessionState.IDLE)
    val state: StateFlow<DeviceSessionState> = current
    val errors: Flow<SessionError> = MutableSharedFlow()
    internal var camera: Camera? = null

    fun start() {
        check(current.value == DeviceSessionState.IDLE) { "Session already ${current.value}" }
        current.value = DeviceSessionState.STARTING
        scope.launch { current.value = DeviceSessionState.STARTED }
    }

    fun stop() {
        if (current.value == DeviceSessionState.STOPPED) return
        current.value = DeviceSessionState.STOPPING
        scope.cancel()
        camera?.stream?.close()
        current.value = DeviceSessionState.STOPPED
    }
}
