package ru.solletor.app.rules

/** Один хоп traceroute — факты для root-cause "на каком звене цепочки обрыв". */
data class HopFacts(
    val ttl: Int,
    val ip: String? = null,
    /** средняя задержка (мс) или null если хоп не ответил */
    val avgMs: Double? = null,
    val lossPct: Double = 100.0,
)
