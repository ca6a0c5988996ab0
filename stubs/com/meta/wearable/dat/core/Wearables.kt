/*
 * Stand-in for Meta's Wearables Device Access Toolkit, with one simulated pair of glasses and the
 * Meta AI app behind it, kept for the process as the toolkit keeps its own state. initialize makes
 * registration AVAILABLE and reports the glasses, connected; startRegistration completes
 * registration; the permission prompt grants the camera at once, as Meta AI does after the user
 * approves. See README.md.
 */
package com.meta.wearable.dat.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.meta.wearable.dat.core.selectors.AutoDeviceSelector
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.SessionError
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.LinkState
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionError
import com.meta.wearable.dat.core.types.PermissionStatus
import com.meta.wearable.dat.core.types.RegistrationState
import com.meta.wearable.dat.core.types.WearablesError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object Wearables {
    private val glasses = DeviceIdentifier("simulated-glasses")
    private val registration = MutableStateFlow(RegistrationState.UNAVAILABLE)
    private val found = MutableStateFlow(emptySet<DeviceIdentifier>())
    private val granted = mutableSetOf<Permission>()

    val registrationState: StateFlow<RegistrationState> = registration
    val devices: StateFlow<Set<DeviceIdentifier>> = found
    val devicesMetadata: Map<DeviceIdentifier, StateFlow<Device>> =
        mapOf(glasses to MutableStateFlow(Device(glasses, LinkState.CONNECTED)))

    fun initialize(context: Context): DatResult<Unit, WearablesError> {
        if (registration.value != RegistrationState.UNAVAILABLE) {
            return DatResult.Failure(WearablesError.ALREADY_INITIALIZED)
        }
        registration.value = RegistrationState.AVAILABLE
        found.value = setOf(glasses)
        return DatResult.Success(Unit)
    }

    fun startRegistration(activity: Activity) {
        check(registration.value != RegistrationState.UNAVAILABLE) { "Wearables is not initialized." }
        registration.value = RegistrationState.REGISTERED
    }

    suspend fun checkPermissionStatus(permission: Permission): DatResult<PermissionStatus, PermissionError> =
        if (registration.value != RegistrationState.REGISTERED) {
            DatResult.Failure(PermissionError.NOT_REGISTERED)
        } else {
            DatResult.Success(if (permission in granted) PermissionStatus.Granted else PermissionStatus.Denied)
        }

    fun createSession(selector: AutoDeviceSelector): DatResult<DeviceSession, SessionError> {
        if (registration.value != RegistrationState.REGISTERED) return DatResult.Failure(SessionError.NOT_REGISTERED)
        val device = selector.select(found.value, devicesMetadata)
            ?: return DatResult.Failure(SessionError.NO_ELIGIBLE_DEVICE)
        return DatResult.Success(DeviceSession(device))
    }

    /** The Meta AI permission prompt; the simulated user approves, so it answers at once. */
    class RequestPermissionContract :
        ActivityResultContract<Permission, DatResult<PermissionStatus, PermissionError>>() {
        override fun createIntent(context: Context, input: Permission): Intent =
            Intent(Intent.ACTION_VIEW).putExtra("permission", input.name)

        override fun getSynchronousResult(
            context: Context,
            input: Permission,
        ): SynchronousResult<DatResult<PermissionStatus, PermissionError>> = SynchronousResult(
            if (registration.value != RegistrationState.REGISTERED) {
                DatResult.Failure(PermissionError.NOT_REGISTERED)
            } else {
                granted += input
                DatResult.Success(PermissionStatus.Granted)
            },
        )

        override fun parseResult(resultCode: Int, intent: Intent?): DatResult<PermissionStatus, PermissionError> =
            DatResult.Success(if (resultCode == Activity.RESULT_OK) PermissionStatus.Granted else PermissionStatus.Denied)
    }
}
