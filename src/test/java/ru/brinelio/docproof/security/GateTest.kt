/*
 * Checks the access gate on MainActivity and TotpGate's code generator. The gate test types into
 * the one text field and clicks the check button, then reads the enabled state and the texts
 * shown. The generator test compares codes for fixed times against known six-digit values.
 */
package ru.brinelio.docproof.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.brinelio.docproof.MainActivity
import ru.brinelio.docproof.click
import ru.brinelio.docproof.field
import ru.brinelio.docproof.isEnabled
import ru.brinelio.docproof.texts
import ru.brinelio.docproof.type

@RunWith(RobolectricTestRunner::class)
class GateTest {
    @Test
    fun sixDigitsEnableTheCheckAndARefusedCodeCountsAndClears() {
        val gate = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(gate.isEnabled("Проверить"))
        gate.type("12a34")
        // Non-digit characters are dropped, so "12a34" is kept as "1234".
        assertEquals("1234", gate.field())
        assertFalse(gate.isEnabled("Проверить"))
        gate.type("1234567")
        // Input longer than six digits is rejected whole, and the field keeps its previous "1234"
        // rather than being cut to six.
        assertEquals("1234", gate.field())
        gate.type("123456")
        assertTrue(gate.isEnabled("Проверить"))
        // The secret's native library is not here, so every code is refused.
        gate.click("Проверить")
        // The gate stays on screen with its title, an error and a failure counter of 1.
        assertTrue(gate.texts().containsAll(listOf("Неверный код", "Неудачных попыток: 1", "Доступ к внутренней сборке")))
        // The field is cleared after a refusal, so the button is disabled again until six digits
        // are typed.
        assertEquals("", gate.field())
        assertFalse(gate.isEnabled("Проверить"))
    }

    @Test
    fun generateTotpGivesTheRfc6238Sha1Values() {
        val secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ" // base32 of "12345678901234567890"
        // The times are Unix seconds and include values past the 32-bit range, such as
        // 20000000000.
        val times = listOf(59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L)
        // Codes are zero-padded to six digits, for example "005924".
        assertEquals(listOf("287082", "081804", "050471", "005924", "279037", "353130"),
            times.map { TotpGate().generateTOTP(secret, it) })
    }
}
