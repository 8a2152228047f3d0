package ru.solletor.app.rules

import ru.solletor.app.net.MeasurementSession
import ru.solletor.app.net.Targets

/**
 * Факты о фильтрации трафика.
 */
data class FilteringFacts(
    val targets: List<TargetFacts> = emptyList(),
    val quicAvailable: Boolean? = null,
    val captiveIntercepted: Boolean? = null,
    val throughput: List<ThroughputFacts> = emptyList(),
)

/** Filtering checks for the catalogue targets. */
internal suspend fun MeasurementSession.filtering(catalogue: Targets.Catalogue, quick: Boolean) =
    checkTargets(catalogue, quick)
