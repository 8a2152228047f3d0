package ru.solletor.app.net

import ru.solletor.app.rules.Facts
import ru.solletor.app.rules.Verdict

/** Итог полной сессии проверки. */
data class SessionResult(
    val facts: Facts,
    val verdict: Verdict,
    /** Дополнительные советы по итогам проверки. */
    val advice: List<String>,
    /** Короткая строка для шеринга с поддержкой. */
    val supportLine: String,
)
