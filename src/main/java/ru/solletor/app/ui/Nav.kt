package ru.solletor.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// `BackHandler` включён только при больше чем одной записи: на корне "назад"
// не перехватывается и доходит до активити.
@Composable
fun rememberNavStack(initial: Screen): NavStack {
    // Created once and kept across recompositions; a later change to `initial` is ignored.
    val navStack = remember { NavStack(initial) }

    // Reading size here means a push or pop triggers recomposition and updates `enabled`.
    BackHandler(enabled = navStack.entries.size > 1) {
        navStack.pop()
    }

    return navStack
}
