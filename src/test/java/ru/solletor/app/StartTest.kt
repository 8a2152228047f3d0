/*
 * Checks under Robolectric that the home screen shows the title and the run button, and that About
 * opens, scrolls to its update button and returns home on a system back press.
 */
package ru.solletor.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Order 0 makes Phone the outer rule, so its setup runs before the compose rule launches
     * MainActivity and its teardown runs after the activity is gone.
     */
    @get:Rule(order = 0)
    val phone = Phone()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsTheRunButton() {
        app.onNodeWithText("Интернет-Доктор").assertIsDisplayed()
        app.onNodeWithText("Проверить интернет").assertIsDisplayed()
    }

    @Test
    fun aboutOpensAndSystemBackReturnsHome() {
        app.tap("О программе")
        // performScrollTo brings the button into view first; assertIsDisplayed fails on a node
        // that exists but is scrolled off screen.
        app.onNodeWithText("Проверить обновления").performScrollTo().assertIsDisplayed()
        // runOnUiThread sends the back press through the activity's dispatcher on the main thread.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.onNodeWithText("Проверить интернет").assertIsDisplayed()
    }
}
