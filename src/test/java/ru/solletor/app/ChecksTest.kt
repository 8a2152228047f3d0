/*
 * Robolectric UI tests that drive MainActivity through a full check, a quick check, a cancelled
 * check and a tariff entry. They read the outcome both from on-screen text and from
 * ResultStore.last. The Phone rule has the lower order, so the stubs and the fake Wi-Fi network
 * are in place before the activity launches.
 */
package ru.solletor.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import ru.solletor.app.report.ResultStore

/** The checks, run from MainActivity as a user runs them, against the stubs. */
@RunWith(RobolectricTestRunner::class)
class ChecksTest {
    /**
     * Order 0 makes this rule wrap the activity rule, so before() runs first.
     */
    @get:Rule(order = 0)
    val phone = Phone()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun fullCheckEndsOnTheVerdict() {
        app.tap("Проверить интернет")
        // The progress text of the nine-step full run; waitFor allows up to 120 s by default.
        app.waitFor(" из 9")
        app.waitFor("Подробности")
        // The stored verdict title is checked here, then the same text is checked on screen.
        assertEquals("Ничего сломанного не нашлось", ResultStore.last!!.verdict.title)
        app.onNodeWithText("Ничего сломанного не нашлось").assertIsDisplayed()
        // the full check traces both of the catalogue's trace targets
        assertEquals(2, ResultStore.last!!.facts.traces.size)
    }

    @Test
    fun quickCheckTakesFiveStepsAndIsKept() {
        // Flipping the switch must persist the preference before the run starts.
        app.onNode(isToggleable()).performScrollTo().performClick()
        assertEquals(true, Prefs.quickByDefault)
        // onFirst because more than one node may carry this text.
        app.onAllNodesWithText("Быстрая проверка").onFirst().performClick()
        app.waitFor(" из 5")
        app.waitFor("Подробности")
        assertEquals(true, ResultStore.last!!.facts.quick)
        // After going back home, the last saved result reopens the Result screen within 5 s.
        app.tap("Повторить проверку")
        app.tap("Последний результат")
        app.waitFor("Подробности", 5)
    }

    @Test
    fun cancelReturnsHomeWithoutResult() {
        app.tap("Проверить интернет")
        app.waitFor("Отменить")
        app.onNodeWithText("Отменить").performClick()
        app.onNodeWithText("Проверить интернет").assertIsDisplayed()
        // The pause gives any work left from the cancelled run time to finish, so the checks below
        // would catch a late result, a screen change or a toast.
        Thread.sleep(3000)
        app.waitForIdle()
        app.onNodeWithText("Проверить интернет").assertIsDisplayed()
        assertNull(ResultStore.last)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun downloadUnderTheTariffIsAFinding() {
        // The typed text mixes a letter with extra digits; the test expects the stored tariff to
        // end up as 99999.
        app.onNodeWithText("Тариф провайдера, Мбит/с").performScrollTo().performTextInput("x99999123")
        assertEquals(99999f, Prefs.tariffMbps)
        app.tap("Проверить интернет")
        app.waitFor("Подробности")
        app.onAllNodesWithText("Скорость ниже тарифа", substring = true).onFirst().assertIsDisplayed()
        assertEquals(99999.0, ResultStore.last!!.facts.speed.tariffMbps)
    }
}
