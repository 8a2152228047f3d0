package ru.solletor.app.rules

/**
 * Снимок состояния Private DNS на устройстве.
 * [active] — включён ли Private DNS. [hostname] — заданный host или null.
 * [reachable] — результат проверки доступности: true/false/null.
 */
data class PrivateDnsFacts(
    val active: Boolean,
    val hostname: String?,
    val reachable: Boolean?,
)
