/*
 * Renders a finished check's SessionResult as one scrolling column of titled Group sections
 * followed by action buttons. The verdict supplies the first group's title, colours, detail and
 * culprit hint, plus the findings and completeness lists; the result itself supplies the advice
 * list and the cancelled flag. Each optional section appears only when its data is non-empty.
 * Buttons just forward taps to the caller's lambdas, so the screen keeps no state of its own
 * beyond the scroll position.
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.solletor.app.net.SessionResult
import ru.solletor.app.rules.Culprit
import ru.solletor.app.rules.Level

/** Итоговый экран проверки. */
@Composable
fun ResultScreen(
    result: SessionResult,
    onDetails: () -> Unit,
    onShare: () -> Unit,
    onCopy: () -> Unit,
    onSupportLink: () -> Unit,
    onRepeat: () -> Unit,
) {
    val verdict = result.verdict
    // The colour pair from levelColors is used only by the verdict group; the later Group calls
    // pass no colours.
    val (bg, fg) = levelColors(verdict.level)

    // Padding comes after verticalScroll, so the 20dp inset belongs to the scrolled content and
    // moves with it.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Group(title = verdict.title, bgColor = bg, titleColor = fg) {
            // isNotBlank also skips a detail that holds only spaces.
            if (verdict.detail.isNotBlank()) {
                Text(verdict.detail, style = MaterialTheme.typography.bodyMedium)
            }
            // Culprit.NONE means there is no place to point at, so no hint line is shown.
            if (verdict.culprit != Culprit.NONE) {
                Text(
                    "Где искать: ${verdict.culprit.text}",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                )
            }
            // The stop notice is added inside the verdict group, next to whatever verdict was
            // reached.
            if (result.facts.cancelled) {
                Text(
                    "Проверка была остановлена, часть данных не собрана.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Что сделать
        if (result.advice.isNotEmpty()) {
            Group(title = "Что сделать") {
                // The index is zero-based, so the first advice line shows as "1. ".
                result.advice.forEachIndexed { i, line ->
                    Text("${i + 1}. $line", style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        // Ключевые проблемы: только результаты не OK
        val problems = verdict.findings.filter { it.level != Level.OK }
        // If every finding has level OK, this whole group is left out, even though findings exist.
        if (problems.isNotEmpty()) {
            Group(title = "Что нашлось") {
                problems.forEach { f ->
                    Text(
                        "${levelMark(f.level)} ${f.title}",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                    )
                    if (f.detail.isNotBlank()) {
                        Text(f.detail, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        // Чего не смогли проверить
        if (verdict.completeness.isNotEmpty()) {
            // Each gap in what the check could see becomes one dash-prefixed line.
            Group(title = "Чего проверка не увидела") {
                verdict.completeness.forEach { item ->
                    Text("— $item", style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // Unlike the other buttons, the main button gets a fixed height of minTouch.
        Button(
            onClick = onDetails,
            modifier = Modifier
                .fillMaxWidth()
                .height(minTouch),
        ) { Text("Подробности") }

        // Both buttons have weight 1f, so they split the width left after the 12dp gap equally.
        // Top alignment keeps them level at the top if one label wraps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = onShare,
                modifier = Modifier.weight(1f),
            ) { Text("Поделиться") }
            OutlinedButton(
                onClick = onCopy,
                modifier = Modifier.weight(1f),
            ) { Text("Скопировать отчёт") }
        }

        OutlinedButton(
            onClick = onSupportLink,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Ссылка для поддержки") }

        // Repeating the check is the lowest-emphasis action, placed last.
        TextButton(onClick = onRepeat, modifier = Modifier.fillMaxWidth()) {
            Text("Повторить проверку")
        }
    }
}
