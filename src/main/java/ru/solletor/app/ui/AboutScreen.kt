/*
 * Renders the scrollable About screen: the app title and version, fixed text sections on what the
 * app does and what data leaves the device, and buttons to check for updates and go back. The
 * caller supplies the version string and both callbacks. The update button appears only when a
 * non-null callback is given.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * onCheckUpdates is nullable so a caller can hide the update button entirely, while onBack is
 * required and its button is always shown.
 */
@Composable
fun AboutScreen(version: String, onCheckUpdates: (() -> Unit)?, onBack: () -> Unit) {
    // verticalScroll comes before padding, so the 20dp padding sits inside the scrolling content
    // and scrolls with it. rememberScrollState keeps the scroll position across recompositions.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Интернет-Доктор", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text("Версия $version", style = MaterialTheme.typography.bodyMedium)

        // Each section passes a heading and its lines of text to Group as a trailing content
        // lambda.
        Group("Что делает") {
            Text("Диагностика соединения — Wi‑Fi, сеть, интернет, DNS, среда.\nКаждый блок описан подробнее в разделе «Помощь».")
        }
        Group("Что уходит наружу") {
            Text("• Проверка скорости — до серверов Cloudflare и M‑Lab: объём снимка и пинг + скорость загрузки и отдачи.")
            Text("• Проверка по «белым спискам» — backend Glaucus + FLOCA, ваш IP и список доверенных сайтов.")
            Text("• Отчёт о работе в сети — только после согласия Сотрудничество API, включая анонимный hash устройства в endpoint и заголовке — в API Конфидентой.")
            Text("• Проверка обновлений приложения — по нашему GitHub.")
            Text("• Инструкции в «Справке» — это внешние сайты поставщиков, открывающиеся вашим браузером, без общего app-токена.")
        }
        Group("Чего приложение не делает") {
            Text("• Не отправляет отчёты автоматически и без согласия и передаёт hash устройству только в сообщении отчёта.")
            Text("• Не показывает рекламу.")
            Text("• Не собирает аналитику, телеметрию и не имеет спецразрешений.")
        }
        Group("Трафик") {
            Text("Не замеряется автоматически: предупреждает пресет на скорость ваших тарифов — скорость умножается на часы; быстрые Wi‑Fi/5G соединения автоматически переводятся в измерение за вечер.")
        }

        // The null check hides the button and also smart-casts onCheckUpdates to a non-null
        // function, which onClick requires.
        if (onCheckUpdates != null) OutlinedButton(onClick = onCheckUpdates, modifier = Modifier.fillMaxWidth()) { Text("Проверить обновления") }
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Назад") }
    }
}
