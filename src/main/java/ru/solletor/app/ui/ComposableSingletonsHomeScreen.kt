package ru.solletor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label lambda exists once, so its identity stays stable across recompositions.
 */
object ComposableSingletonsHomeScreen {
    internal var lambda_1: @Composable RowScope.() -> Unit = {
        Text(text = "Установить")
    }
    internal var lambda_2: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }
    internal var lambda_3: @Composable RowScope.() -> Unit = {
        Text(text = "Обновить")
    }
    /**
     * No RowScope receiver, so this fits a plain slot, unlike the row-scoped labels.
     */
    internal var lambda_4: @Composable () -> Unit = {
        Text(text = "Скорость по договору, Мбит/с (необязательно)")
    }
    internal var lambda_5: @Composable RowScope.() -> Unit = {
        Text(text = "Показать прошлую проверку")
    }
    internal var lambda_6: @Composable RowScope.() -> Unit = {
        Text(text = "О программе и о том, что уходит наружу")
    }
}
