/*
 * Keeps the home screen's fixed labels as Compose lambdas that callers pass directly into slot
 * parameters, so each screen reuses one Text definition.
 */
package ru.solletor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object HomeScreenLabels {
    internal val install: @Composable RowScope.() -> Unit = {
        Text(text = "Установить")
    }
    internal val retry: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }
    internal val update: @Composable RowScope.() -> Unit = {
        Text(text = "Обновить")
    }
    /**
     * Unlike its siblings, this lambda has no RowScope receiver, so it fits plain composable slots
     * such as a text field label.
     */
    internal val contractSpeed: @Composable () -> Unit = {
        Text(text = "Скорость по договору, Мбит/с (необязательно)")
    }
    internal val previousCheck: @Composable RowScope.() -> Unit = {
        Text(text = "Показать прошлую проверку")
    }
    internal val about: @Composable RowScope.() -> Unit = {
        Text(text = "О программе и о том, что уходит наружу")
    }
}
