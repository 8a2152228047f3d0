/*
 * Hosts the app's Compose UI and runs the work behind it: measurement sessions and update checks,
 * downloads and installs. The activity keeps the session job and the update state. It passes
 * callbacks into SolleTorApp, and the screens drive those callbacks. Each session streams
 * progress, done or failed events back through the callbacks. A finished result is also kept in
 * ResultStore.last. The app can check for updates on start, and the banner first downloads the
 * update, then installs it.
 */
package ru.solletor.app

import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.solletor.app.net.MeasurementSession
import ru.solletor.app.net.SessionEvent
import ru.solletor.app.net.SessionResult
import ru.solletor.app.net.SessionStep
import ru.solletor.app.report.Report
import ru.solletor.app.report.ReportShare
import ru.solletor.app.report.ResultStore
import ru.solletor.app.report.Sending
import ru.solletor.app.ui.AboutScreen
import ru.solletor.app.ui.DetailsScreen
import ru.solletor.app.ui.HomeScreen
import ru.solletor.app.ui.MeasuringScreen
import ru.solletor.app.ui.ResultScreen
import ru.solletor.app.ui.Screen
import ru.solletor.app.ui.SendDialog
import ru.solletor.app.ui.rememberNavStack
import ru.solletor.app.update.CheckOutcome
import ru.solletor.app.update.UpdateProgress
import ru.solletor.app.update.UpdateStage
import ru.solletor.app.update.Updater

/**
 * The start: shows [SolleTorApp] in the Material theme and runs the check session and the update
 * for it.
 */
class MainActivity : ComponentActivity() {
  /**
   * The collecting job of the running session. It is cancelled before a new one starts, so only
   * one session reports to the screens.
   */
  private var session: Job? = null
  /**
   * Compose state, so setting it on UPDATE_FOUND makes Home recompose with the update banner.
   */
  private var latest by mutableStateOf<Updater.Latest?>(null)
  private var progress by mutableStateOf(UpdateProgress())
  private var updateFile: File? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent {
      MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
          SolleTorApp(latest, progress, ::installUpdate, { checkUpdates() }, ::startSession, ::cancelSession)
        }
      }
    }
    // A quiet check runs only when more than UPDATE_CHECK_EVERY_MS (86,400,000 ms) has passed
    // since the stored last check.
    if (System.currentTimeMillis() - Prefs.lastUpdateCheck > UPDATE_CHECK_EVERY_MS) checkUpdates(quiet = true)
  }

  /** Collects one session; its events drive the screens through the callbacks. */
  private fun startSession(
    quick: Boolean,
    onStep: (SessionStep) -> Unit,
    onDone: (SessionResult) -> Unit,
    onFail: (String) -> Unit,
  ) {
    session?.cancel()
    // An empty tariff field is stored as 0, which means no tariff.
    val tariff = Prefs.tariffMbps.toDouble().takeIf { it > 0 }
    // Launched in lifecycleScope, so collection stops when the activity is destroyed.
    session = lifecycleScope.launch {
      MeasurementSession(this@MainActivity).run(quick, tariff).collect { event ->
        when (event) {
          is SessionEvent.Progress -> onStep(event.step)
          is SessionEvent.Done -> {
            // Stored before onDone, so a later composition of SolleTorApp starts with this result
            // as its remembered initial value.
            ResultStore.last = event.result
            onDone(event.result)
          }
          is SessionEvent.Failed -> onFail(event.message)
        }
      }
    }
  }

  private fun cancelSession() {
    session?.cancel()
    session = null
  }

  /**
   * Asks the update server off the main thread. A newer version shows on Home; the other outcomes
   * are told in a toast, except for the quiet check at start.
   */
  private fun checkUpdates(quiet: Boolean = false) {
    lifecycleScope.launch {
      // The network call runs on the IO dispatcher, and the state updates below run back on the
      // scope's main thread.
      val check = withContext(Dispatchers.IO) { Updater.check() }
      // The time is stored on every outcome, so a failed quiet check also waits out the full
      // interval before retrying.
      Prefs.lastUpdateCheck = System.currentTimeMillis()
      val message = when (check.outcome) {
        CheckOutcome.UPDATE_FOUND -> {
          latest = check.latest
          // No toast is shown for a found update, because the Home banner reports it.
          null
        }
        CheckOutcome.UP_TO_DATE -> "Установлена последняя версия"
        CheckOutcome.FAILED -> "Не удалось проверить обновления"
      }
      if (message != null && !quiet) Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
    }
  }

  /** The banner's one button: download, or once READY, the package installer on the file. */
  private fun installUpdate(latest: Updater.Latest) {
    // Copied into a local so the null check smart-casts.
    val apk = updateFile
    if (progress.stage == UpdateStage.READY && apk != null) {
      startActivity(Updater.installIntent(this, apk))
      return
    }
    // Taps during a check or a download are ignored, so a second download is not started over the
    // first.
    if (progress.stage == UpdateStage.CHECKING || progress.stage == UpdateStage.DOWNLOADING) return
    lifecycleScope.launch {
      // Each progress report replaces the state, which redraws the banner. The returned file is
      // what the READY branch above installs.
      updateFile = Updater.download(this@MainActivity, latest) { progress = it }
    }
  }

  private companion object {
    /** The start checks for updates at most once a day. */
    const val UPDATE_CHECK_EVERY_MS = 24 * 60 * 60 * 1000L
  }
}

/**
 * Chooses the screen from the navigation stack and holds the UI state: quick mode, the current
 * step, the last result and the send dialog flags. It reaches the activity only through the passed
 * callbacks.
 */
@Composable
private fun SolleTorApp(
  latest: Updater.Latest?,
  progress: UpdateProgress,
  onInstallUpdate: (Updater.Latest) -> Unit,
  onCheckUpdates: () -> Unit,
  startSession: (Boolean, (SessionStep) -> Unit, (SessionResult) -> Unit, (String) -> Unit) -> Unit,
  cancelSession: () -> Unit,
) {
  val context = LocalContext.current
  val stack = rememberNavStack(Screen.Home)
  // Seeded from Prefs. A change writes both the state and Prefs, so the choice survives restarts.
  var quick by remember { mutableStateOf(Prefs.quickByDefault) }
  var step by remember { mutableStateOf<SessionStep?>(null) }
  var result by remember { mutableStateOf(ResultStore.last) }
  var sendVisible by remember { mutableStateOf(false) }
  var sending by remember { mutableStateOf(false) }
  // Uses the installed version name, falling back to BuildConfig when the lookup throws or gives
  // null.
  val version = runCatching {
    context.packageManager.getPackageInfo(context.packageName, 0).versionName
  }.getOrNull() ?: BuildConfig.VERSION_NAME

  when (stack.current) {
    Screen.Home -> HomeScreen(
      quick = quick,
      onQuickChange = { quick = it; Prefs.quickByDefault = it },
      onStart = {
        step = null
        stack.push(Screen.Measuring)
        startSession(
          quick,
          { step = it },
          {
            // Home is reset before Result is pushed, so Measuring is no longer under Result.
            result = it
            stack.reset(Screen.Home)
            stack.push(Screen.Result)
          },
          { message ->
            stack.reset(Screen.Home)
            Toast.makeText(context, "Проверка не завершилась: $message", Toast.LENGTH_LONG).show()
          },
        )
      },
      onAbout = { stack.push(Screen.About) },
      hasResult = result != null,
      onOpenResult = { stack.push(Screen.Result) },
      updateVersion = latest?.versionName,
      updateProgress = progress,
      onInstallUpdate = { latest?.let(onInstallUpdate) },
    )
    // The cancel button stops the session job before leaving the measuring screen.
    Screen.Measuring -> MeasuringScreen(step) {
      cancelSession()
      stack.reset(Screen.Home)
    }
    Screen.Result -> {
      // Without a result there is nothing to show, so the stack returns to Home and this
      // composition ends early.
      val current = result ?: run {
        stack.reset(Screen.Home)
        return
      }
      ResultScreen(
        result = current,
        onDetails = { stack.push(Screen.Details) },
        onShare = { ReportShare.share(context, reportText(version, current)) },
        onCopy = {
          ReportShare.copy(context, reportText(version, current))
          Toast.makeText(context, "Отчёт скопирован", Toast.LENGTH_SHORT).show()
        },
        onSupportLink = { sendVisible = true },
        onRepeat = { stack.reset(Screen.Home) },
      )
      if (sendVisible) {
        // The preview is built without a note. The payload actually sent below adds the user's
        // note.
        val preview = Sending.payload(
          current,
          version,
          Prefs.installId,
          Build.VERSION.RELEASE ?: "?",
          Build.MODEL ?: "?",
        ).toString(2)
        SendDialog(
          preview = preview,
          sending = sending,
          onConfirm = { note ->
            sending = true
            (context as ComponentActivity).lifecycleScope.launch {
              val payload = Sending.payload(
                current,
                version,
                Prefs.installId,
                Build.VERSION.RELEASE ?: "?",
                Build.MODEL ?: "?",
                note,
              )
              // On success the returned link is copied to the clipboard. Any exception becomes the
              // toast text instead.
              val message = try {
                val url = Sending.send("https://report-server.example", payload)
                ReportShare.copy(context, url)
                "Ссылка скопирована: $url"
              } catch (e: Exception) {
                "Не отправилось: ${e.message}"
              }
              // Both outcomes clear the sending flag and close the dialog before the toast
              // appears.
              sending = false
              sendVisible = false
              Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
          },
          onCancel = { sendVisible = false },
        )
      }
    }
    Screen.Details -> {
      // This is the same guard as on Result: Details needs a result, or the stack goes back to
      // Home.
      val current = result ?: run {
        stack.reset(Screen.Home)
        return
      }
      DetailsScreen(current) { stack.pop() }
    }
    Screen.About -> AboutScreen(version, onCheckUpdates) { stack.pop() }
  }
}

/**
 * Puts Report.text's arguments in its own order for the share and copy actions.
 */
private fun reportText(version: String, result: SessionResult): String =
  Report.text(result, version)
