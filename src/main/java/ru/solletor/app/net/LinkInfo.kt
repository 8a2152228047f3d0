package ru.solletor.app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build

import java.net.Inet4Address
import java.net.Inet6Address

import ru.solletor.app.rules.CellFacts
import ru.solletor.app.rules.LinkFacts
import ru.solletor.app.rules.PrivateDnsFacts
import ru.solletor.app.rules.Transport
import ru.solletor.app.rules.WifiFacts

/**
 * Снимает сетевые факты ТЕКУЩЕГО (дефолтного) канала через системные API.
 * Возвращает [LinkFacts] только с полями, которые удалось прочитать; остальное — null. Сеть НЕ трогает —
 * только `ConnectivityManager`/`WifiManager`.
 */
object LinkInfo {

    fun collect(context: Context): LinkFacts {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return LinkFacts(present = false)

        // If no INTERNET network is found either, the result is the same as having no network at
        // all.
        val network = cm.activeNetwork
            ?: // активной может не быть — берём первую сеть с INTERNET
            cm.allNetworks.firstOrNull { cm.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true }
            ?: return LinkFacts(present = false)

        // Without capabilities the link is reported unavailable. Missing LinkProperties keep
        // available=true, with address fields null or empty.
        val caps = cm.getNetworkCapabilities(network) ?: return LinkFacts(present = false)
        val lp = cm.getLinkProperties(network)

        // --- транспорт: приоритет — VPN (он сверху), потом по типу канала ---
        val transport = when {
            // The first matching branch wins, so a network flagged as both VPN and Wi-Fi is
            // reported as VPN and gets no Wi-Fi or cellular details.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> Transport.VPN
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> Transport.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> Transport.CELLULAR
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> Transport.ETHERNET
            else -> Transport.OTHER
        }

        // IPv4 keeps only the first address, and the gateway comes from an IPv4 default route
        // only. IPv6 drops link-local addresses and any zone suffix, so "2001:db8::1%wlan0"
        // becomes "2001:db8::1". An MTU of 0 and a blank proxy host become null.
        return LinkFacts(
            present = true,
            transport = transport,

            // --- адресация ---
            ipv4 = lp?.linkAddresses
                ?.firstOrNull { it.address is Inet4Address }
                ?.address?.hostAddress,
            ipv6Global = lp?.linkAddresses
                ?.mapNotNull { la -> (la.address as? Inet6Address)?.takeIf { !it.isLinkLocalAddress }?.hostAddress?.substringBefore('%') }
                ?: emptyList(),
            gateway = lp?.routes
                ?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
                ?.gateway?.hostAddress,

            // --- DNS / прокси / туннель ---
            dnsServers = lp?.dnsServers?.mapNotNull { it.hostAddress } ?: emptyList(),
            proxy = cm.defaultProxy?.let { p -> if (p.host.isNullOrBlank()) null else "${p.host}:${p.port}" },

            // --- контекст для правил ---
            vpnActive = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
            validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            captivePortalFlag = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
            mtu = lp?.mtu.takeIf { it != null && it > 0 },
            interfaceName = lp?.interfaceName,

            // --- Private DNS ---
            privateDns = privateDns(lp),

            // --- Wi-Fi детали (только если сейчас на Wi-Fi) ---
            wifi = if (transport == Transport.WIFI) wifi(context) else null,

            // --- мобильный канал (только если сейчас на cellular) ---
            cellular = if (transport == Transport.CELLULAR) cellular(caps) else null,
        )
    }

    /** Private DNS: включён ли приватный DNS и под каким именем. */
    private fun privateDns(lp: LinkProperties?): PrivateDnsFacts =
        if (lp == null) PrivateDnsFacts(false, null, null) else PrivateDnsFacts(
            active = lp.isPrivateDnsActive,
            hostname = lp.privateDnsServerName,
            reachable = null,
        )

    /** Детали Wi-Fi (уровень сигнала RSSI, линк/приём Мбит/с, частота, поколение). */
    private fun wifi(context: Context): WifiFacts? {
        // WifiManager берём из applicationContext; нет менеджера → детали недоступны
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        // Suppressed so the deprecated connectionInfo can still be read on all API levels.
        @Suppress("DEPRECATION")
        val info = wm.connectionInfo ?: return null
        // поколение Wi-Fi: wifiStandard есть с API 30; неизвестное значение = null
        val generation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) when (info.wifiStandard) {
            4 -> "Wi-Fi 4 (n)"
            5 -> "Wi-Fi 5 (ac)"
            6 -> "Wi-Fi 6 (ax)"
            7 -> "WiGig (ad)"
            8 -> "Wi-Fi 7 (be)"
            else -> null
        } else null

        // Only negative RSSI other than -127 is kept, so 0 or a positive value becomes null.
        return WifiFacts(
            // -127 = уровень неизвестен → считаем «не снято» (null)
            rssiDbm = info.rssi.takeIf { it != -127 && it < 0 },
            linkSpeedMbps = info.linkSpeed.takeIf { it > 0 },
            rxSpeedMbps = info.rxLinkSpeedMbps.takeIf { it > 0 },
            frequencyMhz = info.frequency.takeIf { it > 0 },
            standard = generation,
        )
    }

    /** Мобильный канал: в роуминге ли и оценка входящей полосы. Тип сети не определяется. */
    private fun cellular(caps: NetworkCapabilities): CellFacts {
        // Roaming is inferred from the missing NOT_ROAMING capability and is stored in roaming.
        val roaming = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
        // A bandwidth estimate of 0 or less means unknown and becomes null.
        val rate = caps.linkDownstreamBandwidthKbps.takeIf { it > 0 }
        return CellFacts(networkType = null, roaming = roaming, downstreamKbps = rate)
    }
}
