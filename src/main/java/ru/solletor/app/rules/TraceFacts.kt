/*
 * Carries one route trace's facts; by default it has no hops, is unreached, yet is available.
 */
package ru.solletor.app.rules

data class TraceFacts(
    val label: String,
    val target: String,
    val ip: String? = null,
    val hops: List<HopFacts> = emptyList(),
    val reached: Boolean = false,
    val directPing: Boolean = false,
    val available: Boolean = true,
)
