package ru.solletor.app.rules

/**
 * Результаты фазы 'Скорость и bufferbloat' одного прогона.
 * Любое поле может быть null — значит соответствующий замер не получен.
 */
data class SpeedFacts(
    val down: TransferFacts? = null,
    val up: TransferFacts? = null,
    val idleMedianMs: Double? = null,
    val loadedP95Ms: Double? = null,
    val bufferbloatMs: Double? = null,
    val tariffMbps: Double? = null,
)
