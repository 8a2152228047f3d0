package ru.solletor.app.rules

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
