package ru.solletor.app.rules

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
