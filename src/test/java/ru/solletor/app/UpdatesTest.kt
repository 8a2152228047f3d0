/*
 * Drives the update flow against the stubs under Robolectric. The first test stops the start from
 * checking, presses the About screen's check button and expects home to announce 1.0.3 with a
 * later check time stored. The second lets the check at start find the version, downloads it into
 * the cache, compares its size with the server's manifest and inspects the install intent.
 */
package ru.solletor.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Updates against the stubs' update server, which offers version 1.0.3 (code 3; the app is 2). */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    @get:Rule(order = 0)
    val phone = Phone()

    @get:Rule(order = 1)
    val app = createEmptyComposeRule()

    @Test
    fun aboutChecksAndHomeShowsTheNewVersion() {
        // checked a moment ago, so the start does not check again
        val checked = System.currentTimeMillis()
        // Storing now as the last check makes the start skip its own check, so the announcement
        // waited for below can only come from the About button; the final assertion shows that
        // button stored a later time.
        Prefs.lastUpdateCheck = checked
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            app.tap("О программе")
            app.tap("Проверить обновления")
            // Back returns to home, where the new version is expected to appear.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            app.waitFor("Есть новая версия 1.0.3", 20)
            assertTrue(Prefs.lastUpdateCheck > checked)
        }
    }

    @Test
    fun theStartsCheckLeadsToDownloadAndInstall() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            app.waitFor("Есть новая версия 1.0.3", 20)
            app.tap("Скачать")
            app.waitFor("Установить", 30)
            // The file name carries the offered version code 3; comparing its length with the
            // manifest's size makes a partial download fail.
            val apk = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "updates/solletor-3.apk")
            // The same manifest is read straight from the stub server to get the expected size.
            val manifest = JSONObject(URL("https://download.example/api/latest").readText())
            assertEquals(manifest.getLong("size"), apk.length())
            app.tap("Установить")
            scenario.onActivity { activity ->
                val install = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, install.action)
                assertEquals("application/vnd.android.package-archive", install.type)
                // The installer gets a content URI under the app's files authority, and the
                // read-grant flag checked next lets it open that file.
                assertEquals("content://ru.solletor.app.files/updates/solletor-3.apk", install.data.toString())
                assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            }
        }
    }
}
