/*
 * Robolectric tests of the Result screen's report actions after a real quick check. They cover the
 * details view, sharing through the chooser, copying to the clipboard, and sending to the report
 * server, then fetching the report back through the returned link. The last test covers a send
 * that cannot connect and closing the dialog with cancel. Expected texts are built with
 * Report.text and version "1.0.2", so the app must report that version.
 */
package ru.solletor.app

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.solletor.app.report.Report
import ru.solletor.app.report.ResultStore
import ru.solletor.app.report.Sending

/** The report jobs from the Result screen of a real (quick) check. */
@RunWith(RobolectricTestRunner::class)
class ReportTest {
    @get:Rule(order = 0)
    val phone = Phone()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Takes the text of the first item in the primary clip; it throws if the clipboard is empty.
     */
    private fun clipboard() =
        app.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun detailsShowTheMeasurementsAndGoBack() {
        app.quickCheck()
        app.tap("Подробности")
        app.onNodeWithText("Измерения").assertIsDisplayed()
        // Substring match, scrolled first because the row may sit below the visible area.
        app.onNodeWithText("YouTube", substring = true).performScrollTo().assertIsDisplayed()
        app.tap("Назад к результату")
        app.onNodeWithText("Ссылка для поддержки").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun shareHandsTheReportToTheChooser() {
        app.quickCheck()
        app.tap("Поделиться")
        // Pops the intent Robolectric recorded for the activity start; the chooser wraps the
        // actual send intent.
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra overload is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        // The shared text must equal the report built from the stored result.
        assertEquals(Report.text(ResultStore.last!!, "1.0.2"), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun copyPutsTheReportOnTheClipboard() {
        app.quickCheck()
        app.tap("Скопировать отчёт")
        assertEquals(Report.text(ResultStore.last!!, "1.0.2"), clipboard())
        assertEquals("Отчёт скопирован", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sendPostsTheReportAndTheLinkFetchesItBack() {
        app.quickCheck()
        app.tap("Ссылка для поддержки")
        // The preview shows the raw JSON, so the installId key is visible to the user.
        app.onNodeWithText("\"installId\"", substring = true).assertIsDisplayed()
        app.onNodeWithText("Комментарий (необязательно)").performTextInput("роутер в коридоре")
        app.onNodeWithText("Отправить").performClick()
        // the dialog closes once the server has answered
        app.waitUntil(20_000) { app.onAllNodes(hasText("Отправить")).fetchSemanticsNodes().isEmpty() }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ссылка скопирована: https://report-server.example/r/"))
        val link = clipboard()
        // The toast ends with the same link that was put on the clipboard.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(link))
        // The link is fetched back as JSON and must hold the note and verdict title that were
        // sent.
        val report = JSONObject(URL(link).readText())
        assertEquals("роутер в коридоре", report.getString("note"))
        assertEquals(ResultStore.last!!.verdict.title, report.getJSONObject("verdict").getString("title"))
    }

    @Test
    fun aReportThatCannotBeSentFailsAndCancelClosesTheDialog() {
        app.quickCheck()
        // payload is built directly, without the dialog, to call send on its own.
        val payload = Sending.payload(ResultStore.last!!, "1.0.2", "id", "15", "model")
        try {
            // A host that does not resolve fails with an IOException; the AssertionError from fail
            // is not an IOException, so it still fails the test.
            runBlocking { Sending.send("https://nowhere.example", payload) }
            fail("sent to a name that resolves nowhere")
        } catch (expected: java.io.IOException) {
        }
        app.tap("Ссылка для поддержки")
        app.onNodeWithText("Отмена").performClick()
        // No send button is left, which shows cancel closed the dialog.
        assertEquals(0, app.onAllNodes(hasText("Отправить")).fetchSemanticsNodes().size)
    }
}
