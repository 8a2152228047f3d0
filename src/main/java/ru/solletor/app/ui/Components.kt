/*
 * Shared Compose pieces for the screens. Group draws a full-width card with a bold title over its
 * content, and ValueRow lays out a label against a right-aligned value. levelColors maps each
 * Level to a background and title colour pair that fits Group's bgColor and titleColor. levelMark
 * reads the same marks the text report uses, through getValue, which throws for a level with no
 * mark.
 */
package ru.solletor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.solletor.app.report.Report
import ru.solletor.app.rules.Level

/** Высота главных кнопок: не меньше удобной цели для пальца. */
val minTouch = 56.dp

/** Блок экрана: заголовок и содержимое на своём фоне. */
@Composable
fun Group(
    title: String,
    bgColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    titleColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Defaults to the theme's surfaceVariant pair; callers wanting a coloured block pass the pair
    // from levelColors.
    Surface(color = bgColor, shape = MaterialTheme.shapes.medium, modifier = Modifier.fillMaxWidth()) {
        // The 8 dp spacing applies between the title and each child that content emits.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = titleColor)
            content()
        }
    }
}

/** Строка «название — значение». */
@Composable
fun ValueRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The label takes the leftover width through weight(1f) and wraps there, while the value
        // keeps its natural width at the end.
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.End)
    }
}

/** Фон и цвет заголовка по уровню: зелёный, синий, жёлтый, красный. */
fun levelColors(level: Level): Pair<Color, Color> = when (level) {
    // A when expression without else, so a new Level will not compile until it gets a pair here;
    // the first colour is the background, the second the title.
    Level.OK -> Color(0xFFDCF5E3) to Color(0xFF0B5D2A)
    Level.INFO -> Color(0xFFDDE8FA) to Color(0xFF123D7A)
    Level.WARN -> Color(0xFFFFF0C7) to Color(0xFF6B4A00)
    Level.BAD -> Color(0xFFFADBD8) to Color(0xFF8A1C12)
}

/** Значок уровня перед находкой, тот же, что в текстовом отчёте. */
fun levelMark(level: Level): String = Report.marks.getValue(level)
