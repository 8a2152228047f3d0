/*
 * Shows a scrollable detail view of a finished session, built from SessionResult.facts:
 * measurement lines from Report, per-target availability, throughput comparisons, traced routes
 * hop by hop, and the support line, with a final button that calls onBack. The availability,
 * throughput and route groups appear only when their lists are non-empty.
 */
package ru.solletor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.solletor.app.net.SessionResult
import ru.solletor.app.report.Report

@Composable
fun DetailsScreen(result: SessionResult, onBack: () -> Unit) {
    val f = result.facts
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Group("Измерения") {
            Report.measurements(f).forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }

        // When there are no targets, the whole availability group is skipped, so no empty heading
        // appears.
        if (f.filtering.targets.isNotEmpty()) {
            Group("Доступность сервисов") {
                f.filtering.targets.forEach { t ->
                    ValueRow("${Report.mark(t)} ${t.label}", Report.state(t, false))
                }
            }
        }

        f.filtering.throughput.forEach { t ->
            Group("Скорость с ресурса: ${t.label}") {
                // Speeds are shown with one decimal place, so 12.345 becomes "12.3 Мбит/с". The
                // verdict text below depends only on t.throttled, not on comparing these two
                // numbers.
                ValueRow("С ресурса", "%.1f Мбит/с".format(t.mbps))
                ValueRow("С нашего сервера", "%.1f Мбит/с".format(t.baseMbps))
                Text(
                    if (t.throttled) "Разница слишком велика: этот ресурс замедляют."
                    else "Разницы нет — ресурс отдаёт столько же, сколько канал.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        f.traces.forEach { tr ->
            Group("Маршрут: ${tr.label}") {
                // When tracing is unavailable, no hops are listed and only the explanation text is
                // shown.
                if (!tr.available) {
                    Text(
                        "Трассировка на этом телефоне недоступна: системная команда ping не умеет ограничивать TTL.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    tr.hops.forEach { h ->
                        val pingMs = h.avgMs?.let { "%.0f мс".format(it) } ?: "—"
                        ValueRow("${h.ttl}. ${h.ip ?: "*"}", "$pingMs, потери ${"%.0f%%".format(h.lossPct)}")
                    }
                    // The note appears only when the trace did not reach the destination but a
                    // direct ping got a reply.
                    if (!tr.reached && tr.directPing) {
                        Text(
                            "Конечный узел не отвечает на трассировку, но отвечает на обычный пинг — это нормально.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }

        Group("Для поддержки") { Text(result.supportLine, style = MaterialTheme.typography.bodyMedium) }
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Назад к результату") }
    }
}
