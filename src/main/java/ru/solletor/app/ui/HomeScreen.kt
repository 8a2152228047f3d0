/*
 * Renders the app's start screen as a stateless Compose function. The caller owns the quick-mode
 * flag, the update status and whether a previous result exists, and every button or switch only
 * reports back through the callbacks passed in. The only local state is the tariff text, which is
 * read from Prefs once and written back to Prefs on every edit. An update card appears only while
 * a version string is supplied, and its content follows the update stage. The start button label,
 * the mode description and the result shortcut all follow the flags passed in.
 */
package ru.solletor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.solletor.app.Prefs
import ru.solletor.app.update.UpdateProgress
import ru.solletor.app.update.UpdateStage

/**
 * Because quick is a parameter, flipping the switch changes nothing on screen until the caller
 * passes the new value back in.
 */
@Composable
fun HomeScreen(
    quick: Boolean,
    onQuickChange: (Boolean) -> Unit,
    onStart: () -> Unit,
    onAbout: () -> Unit,
    hasResult: Boolean,
    onOpenResult: () -> Unit,
    updateVersion: String?,
    updateProgress: UpdateProgress,
    onInstallUpdate: () -> Unit,
) {
    val scroll = rememberScrollState()
    // The field is seeded once each time this screen enters composition. A stored 100.7 becomes
    // "100", while 0 or a negative value gives an empty field rather than "0". Prefs changes made
    // elsewhere are not picked up while the screen stays composed.
    var tariff by remember { mutableStateOf(Prefs.tariffMbps.takeIf { it > 0f }?.toInt()?.toString() ?: "") }
    // Scroll is applied before padding, so the 20 dp inset scrolls together with the content.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Интернет-Доктор", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(
            "Интернет глючит, а причина непонятна? Проверка пройдёт весь путь — " +
                "от телефона до конкретного сервиса — и скажет, кто виноват: " +
                "Wi-Fi, роутер, провайдер, оператор, фильтрация или сам сервис.",
            style = MaterialTheme.typography.bodyLarge,
        )
        // The whole card is left out when updateVersion is null, whatever stage updateProgress
        // reports.
        if (updateVersion != null) Group(
            "Есть новая версия $updateVersion",
            MaterialTheme.colorScheme.primaryContainer,
            MaterialTheme.colorScheme.onPrimaryContainer,
        ) {
            when (updateProgress.stage) {
                UpdateStage.CHECKING -> {
                    Text("Проверяем раздачу…")
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }

                // Paused is checked before known, so a paused download of known size shows the
                // waiting text while its bar stays determinate.
                UpdateStage.DOWNLOADING -> {
                    Text(
                        when {
                            updateProgress.paused -> "Загрузка ждёт сеть…"
                            updateProgress.known -> "Скачано ${updateProgress.megabytes()}"
                            else -> "Скачиваем обновление…"
                        },
                    )
                    if (updateProgress.known) {
                        // Percent is scaled to the indicator's 0–1 fraction, so 45 becomes 0.45.
                        LinearProgressIndicator(
                            progress = { updateProgress.percent / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }

                // READY, FAILED and IDLE all call the same onInstallUpdate, so the caller must
                // decide from its own stage whether a press means install, retry or download.
                // CHECKING and DOWNLOADING offer no button.
                UpdateStage.READY -> {
                    Text("Обновление скачано.")
                    Button(onClick = onInstallUpdate) { Text("Установить") }
                }

                UpdateStage.FAILED -> {
                    Text("Загрузка не удалась — можно попробовать ещё раз.")
                    Button(onClick = onInstallUpdate) { Text("Повторить") }
                }

                UpdateStage.IDLE -> {
                    Text("Скачается и установится сама.")
                    Button(onClick = onInstallUpdate) { Text("Скачать") }
                }
            }
        }
        Button(
            onClick = onStart,
            modifier = Modifier.fillMaxWidth().height(minTouch),
        ) {
            // Only the label depends on the mode. The same onStart runs either way, so the caller
            // must read quick itself.
            Text(
                if (quick) "Быстрая проверка" else "Проверить интернет",
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // In this group the tariff field drops non-digits before cutting to five characters.
        // Typing "12a345678" keeps "12345" and stores 12345f, and each keystroke writes Prefs
        // immediately.
        Group("Как проверять") {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Быстрая проверка", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        if (quick) "Полминуты, без замера скорости, MTU и маршрута. Трафик почти не тратится."
                        else "Полная проверка: около полутора минут, скачает 20–50 МБ.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Switch(checked = quick, onCheckedChange = onQuickChange)
            }
            // Тариф в Мбит/с: только цифры, не больше пяти; пустое поле сохраняется как 0.
            OutlinedTextField(
                value = tariff,
                onValueChange = {
                    tariff = it.filter(Char::isDigit).take(5)
                    Prefs.tariffMbps = tariff.toFloatOrNull() ?: 0f
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Тариф провайдера, Мбит/с") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            Text(
                "Нужна, чтобы отличать недобор скорости от нормы. Без неё об этом не говорим вовсе.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The shortcut is shown only when the caller reports that a stored result exists.
        if (hasResult) {
            OutlinedButton(
                onClick = onOpenResult,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Последний результат") }
        }
        TextButton(onClick = onAbout) { Text("О программе") }
    }
}
