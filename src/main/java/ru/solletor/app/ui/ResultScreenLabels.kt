/*
 * Provides the result screen's two labels as RowScope lambdas, each emitting one Text, so callers
 * can pass them as button content.
 */
package ru.solletor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ResultScreenLabels {
    internal val allMeasurements: @Composable RowScope.() -> Unit = {
        Text(text = "Все измерения и сервисы")
    }

    internal val share: @Composable RowScope.() -> Unit = {
        Text(text = "Поделиться")
    }
}
