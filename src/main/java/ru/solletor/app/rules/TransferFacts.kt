/*
 * Records one transfer measurement; by default it has zero bytes, seconds and mbps, with no error.
 */
package ru.solletor.app.rules

data class TransferFacts(
    val bytes: Long = 0,
    val seconds: Double = 0.0,
    val mbps: Double = 0.0,
    val error: String? = null,
)
