/*
 * Checks pairing-code normalization and validity. One 12-character form is written with hyphens or
 * spaces in any case, and one 32-character form uses 0–9 and A–F only.
 */
package si.aldeto.glassassist

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PairingCodeTest {
    @Test
    fun bothFormsAreNormalizedAndAccepted() {
        // Lower case is raised, and the hyphen and space are removed.
        assertEquals("ABCDEFGHJKMN", PairingCode.normalize("abcd-efgh jkmn"))
        assertTrue(PairingCode.isValid(PairingCode.normalize("abcd-efgh jkmn")))
        assertTrue(PairingCode.isValid(PairingCode.normalize("0123456789abcdef 0123456789ABCDEF")))
    }

    @Test
    fun overLongInputsExcludedLettersAndOtherLengthsAreRefused() {
        // An 81-character input normalizes to empty, which isValid refuses.
        assertEquals("", PairingCode.normalize("A".repeat(81)))
        assertFalse(PairingCode.isValid(""))
        // I, O, 0 and 1 are refused in the 12-character form, and 13 characters are refused as a
        // length.
        for (excluded in listOf("I", "O", "0", "1")) assertFalse(PairingCode.isValid("ABCDEFGHJKM$excluded"))
        assertFalse(PairingCode.isValid("ABCDEFGHJKMNP"))
        // G falls outside the hex range of the 32-character form.
        assertFalse(PairingCode.isValid("0123456789ABCDEF0123456789ABCDEG"))
    }
}
