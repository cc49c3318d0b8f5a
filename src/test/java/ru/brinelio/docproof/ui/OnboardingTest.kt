/*
 * Walks the Compose onboarding screen under Robolectric by pressing "Далее" nine times, recording
 * each page's first text as its title and acting on three of the pages. It then goes back one page
 * and forward again, checks the summary, and confirms that finishing calls onComplete and stores
 * the chosen preferences.
 */
package ru.brinelio.docproof.ui

import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.brinelio.docproof.app
import ru.brinelio.docproof.click
import ru.brinelio.docproof.compose
import ru.brinelio.docproof.core.device.DeviceTierDetector
import ru.brinelio.docproof.diagnostics.DiagnosticsPreferences
import ru.brinelio.docproof.nodes
import ru.brinelio.docproof.texts
import ru.brinelio.docproof.ui.screens.onboarding.OnboardingScreen

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @Test
    fun tenStepsWithTheTierAndBothChoicesReachThePreferences() {
        var completed = false
        // completed can only become true through onComplete, which is checked after "Начать
        // работу" is pressed.
        val screen = compose { OnboardingScreen(onComplete = { completed = true }) }
        // The tier is detected from the same application, so the page at index 2 can be matched
        // against its label and context size.
        val tier = DeviceTierDetector.detect(app)
        val titles = mutableListOf<String>()
        // Indices 0 to 8 cover nine pages, and the ninth "Далее" lands on the tenth page, the
        // summary.
        repeat(9) {
            titles += screen.texts().first()
            when (it) {
                // The text is matched in two fragments around the RAM figure, which is not fixed
                // by the test.
                2 -> assertTrue(screen.texts().any { t -> t.contains("${tier.label} (RAM доступно: ") && t.contains(" MB / контекст: ${tier.maxContextTokens()} ") })
                4 -> screen.click("✓ Установить ds01")
                7 -> screen.click("Сохранять сессии")
                // The telemetry control is found by its toggleable state rather than by text.
                8 -> screen.click(screen.nodes().first { n -> SemanticsProperties.ToggleableState in n.config })
            }
            screen.click("Далее")
        }
        screen.click("Назад")
        assertEquals("Телеметрия", screen.texts().first())
        screen.click("Далее")
        // Nine distinct titles show that every page was different.
        assertEquals(9, titles.toSet().size)
        assertTrue(screen.texts().any { it.contains("Набор: пропущен\nСохранение сессий: отключено\nТелеметрия: отключена") })
        screen.click("Начать работу")
        assertTrue(completed)
        val prefs = DiagnosticsPreferences(app)
        // After the clicks in the loop, telemetry is off and session saving is off.
        assertEquals(false to true, prefs.telemetryEnabled to prefs.noSessionSave)
    }
}
