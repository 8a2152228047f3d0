package ru.solletor.app.rules

/** Имя, по которому ответ системного DNS разошёлся с ожидаемым. */
data class DnsMismatch(
    val name: String,
    val reason: String,
    val detail: String = "",
)
