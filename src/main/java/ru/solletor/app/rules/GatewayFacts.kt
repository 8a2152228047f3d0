package ru.solletor.app.rules

import ru.solletor.app.net.MeasurementSession

/** Шлюз + производные. */
data class GatewayFacts(
    val present: Boolean,
    val ip: String? = null,
    val ping: PingFacts? = null,
    val aliveByTcp: Boolean = false,
) {
    /** ICMP-пинг шлюза не выполнялся или остался без ответа. */
    val icmpSilent: Boolean get() = ping == null || !ping.answered
}

/** Probe the gateway of the current link. */
internal suspend fun MeasurementSession.gateway(
    link: LinkFacts,
    quick: Boolean,
) = probeGateway(link.gateway, if (quick) 10 else 25)
