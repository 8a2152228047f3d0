/*
 * Holds one probed target's facts; by default it is unfiltered, successful and has no timing.
 */
package ru.solletor.app.rules

data class TargetFacts(
    val id: String,
    val label: String,
    val host: String,
    val group: String = "",
    val outcome: String = "ok",
    val filtered: Boolean = false,
    val blockPage: Boolean = false,
    val russianCa: Boolean = false,
    val ms: Double? = null,
) {
    /**
     * Only the exact string "ok" counts as success, so any other outcome yields false.
     */
    val ok: Boolean get() = outcome == "ok"
}
