package ru.solletor.app.rules

/**
 * Факты о фильтрации трафика.
 */
data class FilteringFacts(
    val targets: List<TargetFacts> = emptyList(),
    val quicAvailable: Boolean? = null,
    val captiveIntercepted: Boolean? = null,
    val throughput: List<ThroughputFacts> = emptyList(),
)
