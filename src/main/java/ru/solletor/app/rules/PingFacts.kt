package ru.solletor.app.rules

/**
 * Цель конкретной проверки + краткая сводка её исполнения.
 * [target] — сам адрес/host, [ip] — адрес, в который он разрешился (если известен).
 */
data class PingFacts(
    val target: String,
    val ip: String? = null,
    val sent: Int = 0,
    val received: Int = 0,
    val method: PingMethod = PingMethod.NONE,
    /** Все успешные RTT в порядке отправки (мс) — для квантилей. */
    val rttsMs: List<Double> = emptyList(),
) {
    val answered: Boolean get() = received > 0
    /**
     * With nothing sent, loss reports 100% rather than 0%.
     */
    val lossPct: Double get() = if (sent > 0) (sent - received) * 100.0 / sent else 100.0
    val avgMs: Double? get() = if (rttsMs.isEmpty()) null else rttsMs.average()
    val minMs: Double? get() = rttsMs.minOrNull()
    val maxMs: Double? get() = rttsMs.maxOrNull()

    /** p95 — порог, выше которого лежит медленнейшая 5% проб. null, если буфер пуст. */
    val p95Ms: Double? get() {
        if (rttsMs.isEmpty()) return null
        val s = rttsMs.sorted()
        // Nearest-rank index on the sorted RTTs: with 10 samples, round(9 × 0.95) = 9, so p95
        // equals the maximum.
        val idx = minOf(s.size - 1, Math.round((s.size - 1) * 0.95).toInt())
        return s[idx]
    }

    /** Средняя |RTT[i] − RTT[i−1]|. null при <2 пробах. */
    val jitterMs: Double? get() {
        if (rttsMs.size < 2) return null
        var sum = 0.0
        for (i in 1 until rttsMs.size) sum += kotlin.math.abs(rttsMs[i] - rttsMs[i - 1])
        // Divides by the number of adjacent pairs, not by the sample count.
        return sum / (rttsMs.size - 1)
    }
}
