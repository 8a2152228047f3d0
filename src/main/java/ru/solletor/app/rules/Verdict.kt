/*
 * Bundles an overall level, a culprit and texts with the findings behind them.
 */
package ru.solletor.app.rules

data class Verdict(
    val level: Level,
    val culprit: Culprit,
    val title: String,
    val detail: String,
    val findings: List<Finding> = emptyList(),
    val completeness: List<String> = emptyList(),
) {
    /**
     * Keeps findings whose level order is at least WARN's, and refilters on every access.
     */
    val problems: List<Finding> get() = findings.filter { it.level.order >= Level.WARN.order }
}
