/*
 * Modal dialog that shows the report preview in a scrolling monospace block, takes an optional
 * comment and waits for the user to confirm or cancel. The comment is local state that lives only
 * while the dialog is composed. onConfirm receives it as typed, empty included. The caller's
 * sending flag disables the send button, while cancel stays available.
 */
package ru.solletor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/** Что уйдёт в поддержку: показываем отчёт целиком, берём комментарий и ждём согласия. */
@Composable
fun SendDialog(preview: String, sending: Boolean, onConfirm: (String) -> Unit, onCancel: () -> Unit) {
    // Starts empty each time the dialog enters composition and is lost when it leaves, for example
    // after a cancel.
    var note by remember { mutableStateOf("") }
    // Back or a tap outside calls onCancel, the same as the cancel button, even while a send is in
    // flight.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Ссылка для поддержки") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Отчёт уйдёт на сервер, в ответ придёт ссылка на него. Вот всё, что будет отправлено:")
                // Capped at 240 dp and scrolling on its own, so a long report cannot push the
                // comment field and buttons out of the dialog.
                Text(
                    preview,
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState()),
                )
                // Each keystroke replaces note, and that value is what onConfirm receives.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text("Комментарий (необязательно)") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        // Disabled while sending, so one tap sends one report.
        confirmButton = { TextButton(onClick = { onConfirm(note) }, enabled = !sending) { Text("Отправить") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("Отмена") } },
    )
}
