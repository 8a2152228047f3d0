package ru.solletor.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The README's start, not a test: its name matches none of the test run's patterns. The stubs
 * start, the phone joins their Wi-Fi network, and Robolectric, the host here, launches the app
 * through the manifest's launcher entry; each screen's texts are
 * printed and its picture saved under target/start/. `-Dtaps="A;B"` taps the buttons labelled A,
 * then B, as a user would, waiting for a running check to end.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule(order = 0)
    val phone = Phone()

    @get:Rule(order = 1)
    val app = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            show(scenario, "home")
            System.getProperty("taps").orEmpty().split(';').filter { it.isNotBlank() }.forEachIndexed { i, label ->
                app.tap(label)
                // time for an answer from the stubs, a check's first step included
                Thread.sleep(1500)
                app.waitUntil(180_000) { !shows("Отменить") }
                show(scenario, "tap-${i + 1}")
            }
        }
    }

    private fun shows(text: String) =
        app.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Text, listOf(androidx.compose.ui.text.AnnotatedString(text))))
            .fetchSemanticsNodes().isNotEmpty()

    private fun show(scenario: ActivityScenario<MainActivity>, name: String) {
        app.waitForIdle()
        val texts = app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("---- $name ----")
        texts.forEach(::println)
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        scenario.onActivity { activity ->
            shadowOf(activity).nextStartedActivity?.let { println("started: $it ${it.extras?.keySet().orEmpty()}") }
            val view = activity.window.decorView.rootView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/start/$name.png").apply { parentFile?.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("picture: ${file.absolutePath}")
        }
    }
}
