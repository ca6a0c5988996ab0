/*
 * Strips spaces and hyphens and upper-cases, then accepts 12 characters from the listed alphabet
 * or 32 hex digits.
 */
package si.aldeto.glassassist

import java.util.Locale

object PairingCode {
    private val pattern = Regex("^(?:[23456789ABCDEFGHJKLMNPQRSTUVWXYZ]{12}|[A-F0-9]{32})$")

    fun normalize(raw: String): String =
        if (raw.length > 80) "" else raw.replace(Regex("[\\s-]+"), "").uppercase(Locale.ROOT)

    fun isValid(code: String): Boolean = pattern.matches(code)
}
