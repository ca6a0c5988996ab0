/*
 * Stand-in for Meta's Wearables Device Access Toolkit (core types), written from the calls that
 * Glass Assist makes. The toolkit needs the Meta AI app, real glasses and Android-only native
 * libraries, none of which run here; see README.md.
 */
package com.meta.wearable.dat.core.types

/** Every toolkit error carries a text for the user. */
interface DatError {
    val description: String
}

class DatException(val error: DatError) : Exception(error.description)

/** The outcome of a toolkit call: a value, or an error with its exception. */
sealed class DatResult<out T, out E : DatError> {
    class Success<T>(val value: T) : DatResult<T, Nothing>()

    class Failure<E : DatError>(val error: E) : DatResult<Nothing, E>()

    fun <R> fold(onSuccess: (T) -> R, onFailure: (E, Throwable?) -> R): R = when (this) {
        is Success -> onSuccess(value)
        is Failure -> onFailure(error, DatException(error))
    }

    fun exceptionOrNull(): Throwable? = if (this is Failure) DatException(error) else null
}

enum class WearablesError(override val description: String) : DatError {
    ALREADY_INITIALIZED("Wearables is already initialized."),
}

enum class RegistrationState {
    UNAVAILABLE,
    AVAILABLE,
    REGISTERED,
}

data class DeviceIdentifier(val id: String)

enum class LinkState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
}

data class Device(val identifier: DeviceIdentifier, val linkState: LinkState)

enum class Permission {
    CAMERA,
}

sealed class PermissionStatus {
    object Granted : PermissionStatus()

    object Denied : PermissionStatus()
}

enum class PermissionError(override val description: String) : DatError {
    NOT_REGISTERED("The app is not registered with Meta AI."),
}
