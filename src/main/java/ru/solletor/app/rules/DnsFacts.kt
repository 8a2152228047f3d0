package ru.solletor.app.rules

import ru.solletor.app.net.MeasurementSession
import ru.solletor.app.net.Targets

/** Что DNS показал о себе: жив ли, не подменяет ли ответы. */
data class DnsFacts(
    val systemOk: Boolean = true,
    val systemMs: Double? = null,
    /** Признак перехвата DNS-запросов. */
    val intercepted: Boolean = false,
    val interceptedDetail: String? = null,
    /** Имена, по которым ответы системного DNS расходятся с ожидаемыми. */
    val mismatches: List<DnsMismatch> = emptyList(),
    /** Заблокирован ли DoH. */
    val dohBlocked: Boolean? = null,
    /** Доступен ли DoT. */
    val dotOpen: Boolean? = null,
)

/** DNS checks for the catalogue targets. */
internal suspend fun MeasurementSession.dns(catalogue: Targets.Catalogue, quick: Boolean) =
    checkDns(catalogue, quick)
