package ru.solletor.app.rules

import ru.solletor.app.net.MeasurementSession
import ru.solletor.app.net.Targets

/**
 * Holds a measured speed next to a base speed; throttled is stored here, not derived from them.
 */
data class ThroughputFacts(
    val id: String,
    val label: String,
    val mbps: Double,
    val baseMbps: Double,
    val throttled: Boolean,
)

/** Throughput checks for the catalogue targets. */
internal suspend fun MeasurementSession.throughput(catalogue: Targets.Catalogue, base: String) =
    checkThroughput(catalogue, base)
