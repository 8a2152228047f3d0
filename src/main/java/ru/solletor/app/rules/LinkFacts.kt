package ru.solletor.app.rules

import ru.solletor.app.net.LinkInfo
import ru.solletor.app.net.MeasurementSession

/**
 * Снимок фактов о сети для движка.
 */
data class LinkFacts(
    val present: Boolean,
    val transport: Transport = Transport.NONE,
    val vpnActive: Boolean = false,
    val validated: Boolean? = null,
    val captivePortalFlag: Boolean = false,
    val ipv4: String? = null,
    val ipv6Global: List<String> = emptyList(),
    val gateway: String? = null,
    val dnsServers: List<String> = emptyList(),
    val mtu: Int? = null,
    val interfaceName: String? = null,
    val privateDns: PrivateDnsFacts = PrivateDnsFacts(false, null, null),
    val wifi: WifiFacts? = null,
    val cellular: CellFacts? = null,
    val proxy: String? = null,
) {
    /** IPv4 из link-local диапазона 169.254.x.x (адрес не получен по DHCP). */
    val apipa: Boolean get() = ipv4?.startsWith("169.254.") == true
}

/** Read the current link. */
internal suspend fun MeasurementSession.loadLink() = LinkInfo.collect(context)
