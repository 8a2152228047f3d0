package ru.solletor.app.net

/**
 * Один шаг сессии проверки. Экран рисует из этого живую ленту прогресса.
 */
data class SessionStep(
    /** Сколько шагов пройдено — для полоски «2/6». */
    val done: Int,
    val total: Int,
    /** Человеческое название шага. */
    val title: String,
    /** Хвост строки с подробностями. */
    val detail: String = "",
)
