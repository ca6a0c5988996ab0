/*
 * Maps each connection state to the fixed text shown for it, so every screen words a state the
 * same way. Each `when` covers every constant, so adding a constant will not compile until both
 * messages get a case.
 */
package si.aldeto.glassassist

/**
 * User-facing connection wording for the phone/account connection states.
 */
internal enum class ConnectionPresentation {
    UNPAIRED,
    CHECKING,
    CONFIRMED,
    UNCONFIRMED,
    DISCONNECTING,
    ;

    /**
     * Short status line for the state. Only CONFIRMED reports a ready connection.
     */
    fun banner(): String = when (this) {
        UNPAIRED -> "Phone not paired — open Account to connect."
        CHECKING -> "Checking Corvane connection…"
        CONFIRMED -> "Corvane connected — ready to assist."
        UNCONFIRMED -> "Connection not confirmed — check connection in Account."
        DISCONNECTING -> "Disconnecting phone…"
    }

    /**
     * Message for when Glass Assist finishes loading, steering the user toward the next step for
     * the current state.
     */
    fun glassLoaded(): String = when (this) {
        UNPAIRED -> "Glass Assist loaded. Pair your phone in Account or sign in with your wallet."
        CHECKING -> "Glass Assist loaded. Checking account connection…"
        CONFIRMED -> "Glass Assist loaded. Check your Assist allowance or start a session."
        UNCONFIRMED -> "Glass Assist loaded. Check connection in Account before starting."
        DISCONNECTING -> "Glass Assist loaded. Phone disconnection in progress."
    }
}
