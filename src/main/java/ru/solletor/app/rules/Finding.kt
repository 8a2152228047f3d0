package ru.solletor.app.rules

/**
 * Один вывод диагностики: уровень, виновник, заголовок и подробности.
 */
data class Finding(
    val id: String,
    val level: Level,
    val culprit: Culprit,
    val title: String,
    val detail: String = "",
    val order: Int = 100,
)
