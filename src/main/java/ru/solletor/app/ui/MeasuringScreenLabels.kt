/*
 * Supplies the measuring screen's stop label as a RowScope composable for a button's content slot.
 */
package ru.solletor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object MeasuringScreenLabels {
    internal val stop: @Composable RowScope.() -> Unit = {
        Text(text = "Остановить")
    }
}
