package ru.solletor.app.rules

/**
 * Неизменяемый снимок всех собранных фактов за один проход диагностики.
 *
 * Не содержит «вывода» — только факты.
 */
data class Facts(
    val quick: Boolean = false,
    /** Момент начала диагностики (epoch millis). */
    val startedAtMs: Long = 0L,
    /** Длительность диагностики, секунды. */
    val durationSec: Double = 0.0,
    val link: LinkFacts = LinkFacts(false),
    val gateway: GatewayFacts = GatewayFacts(false),
    val internet: PingFacts? = null,
    val tcpProbe: PingFacts? = null,
    val speed: SpeedFacts = SpeedFacts(),
    val dns: DnsFacts = DnsFacts(),
    val mtu: MtuFacts = MtuFacts(),
    val filtering: FilteringFacts = FilteringFacts(),
    val traces: List<TraceFacts> = emptyList(),
    val nat: NatFacts = NatFacts(),
    val host: HostFacts = HostFacts(),
    /** Диагностика была отменена. */
    val cancelled: Boolean = false,
)
