/*
 * Shows the running check as a centred column: the step's title and detail, a progress bar, a
 * fixed warning and a cancel button that only calls onCancel. The bar is indeterminate while step
 * is null or total is zero or negative; otherwise it is determinate and a "Шаг done из total"
 * caption is added below it.
 */
package ru.solletor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.solletor.app.net.SessionStep

// Отображение текущего шага проверки (title/detail/done/total): индикатор
// строится по `done/total` прямо здесь.
@Composable
fun MeasuringScreen(step: SessionStep?, onCancel: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With no step yet, a fixed placeholder title is shown in place of step.title.
        Text(
            step?.title ?: "Готовимся",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        // orEmpty() turns a null step or a null detail into an empty line, so the text "null" is
        // never shown.
        Text(
            step?.detail.orEmpty(),
            style = MaterialTheme.typography.bodyMedium
        )

        // Пока число шагов неизвестно — неопределённый индикатор, не полоса
        // с done=0/total=0 (которая выглядела бы как "ноль шагов").
        if (step == null || step.total <= 0) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            // The fraction is done divided by total as floats: done=3 and total=4 give 0.75. The
            // else branch means total is at least 1, so there is no division by zero.
            LinearProgressIndicator(
                progress = { step.done.toFloat() / step.total.toFloat() },
                modifier = Modifier.fillMaxWidth()
            )
            Text(
                "Шаг ${step.done} из ${step.total}",
                style = MaterialTheme.typography.bodySmall
            )
        }

        Text(
            "Не закрывайте приложение: проверка идёт. Наружу без вашей кнопки ничего не отправляется.",
            style = MaterialTheme.typography.bodySmall
        )

        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier
                .fillMaxWidth()
                .height(minTouch)
        ) {
            Text("Отменить")
        }
    }
}
