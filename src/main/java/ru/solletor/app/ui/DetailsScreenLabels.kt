/*
 * Holds one fixed Compose text label as a RowScope lambda, suitable for a button's content slot.
 */
package ru.solletor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object DetailsScreenLabels {
    internal val backToVerdict: @Composable RowScope.() -> Unit = {
        Text(text = "Назад к выводу")
    }
}
