/*
 * Asks the local router for its public address over UPnP IGD. `externalAddress` holds a Wi-Fi
 * multicast lock around the whole search. `discover` sends SSDP M-SEARCH requests and collects
 * LOCATION URLs, and `fetch` downloads each device description. `services` picks the WAN
 * connection services and their absolute control URLs, and `externalIp` posts a SOAP
 * GetExternalIPAddress request to each one in turn. The first non-blank answer wins, and every
 * network step turns errors into null or an empty result.
 */
package ru.solletor.app.net

import android.content.Context
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Внешний адрес через UPnP IGD роутера.
 *
 * Строго «best effort»: SSDP/HTTP-запросы к роутеру, если роутер не поддерживает/не отвечает —
 * [externalAddress] вернёт null без исключения.
 */
object Upnp {
    /** The SSDP group; the setting `solletor.ssdp` points discovery at another address. */
    private val SSDP_HOST = System.getProperty("solletor.ssdp") ?: "239.255.255.250"
    private const val SSDP_PORT = 1900
    /**
     * Each target gets its own M-SEARCH, so a router that answers several of them sends the same
     * LOCATION more than once.
     */
    private val SEARCH_TARGETS = listOf(
        "urn:schemas-upnp-org:device:InternetGatewayDevice:1",
        "urn:schemas-upnp-org:service:WANIPConnection:1",
        "urn:schemas-upnp-org:service:WANPPPConnection:1",
    )

    /**
     * Returns null when no router answers. A failed lock acquire is ignored, so discovery still
     * runs without the lock.
     */
    suspend fun externalAddress(context: Context): String? = withContext(Dispatchers.IO) {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // With reference counting off, the single release in the finally block fully undoes the
        // acquire.
        val lock = wifi?.createMulticastLock("solletor-ssdp")?.apply { setReferenceCounted(false) }
        try {
            lock?.acquire()
        } catch (_: Exception) {
        }
        try {
            for (location in discover()) {
                val xml = fetch(location) ?: continue
                for ((serviceType, controlUrl) in services(xml, location)) {
                    // The labelled return leaves both loops with the first address found, and the
                    // finally block still releases the lock.
                    externalIp(controlUrl, serviceType)?.let { return@withContext it }
                }
            }
            null
        } finally {
            try {
                lock?.release()
            } catch (_: Exception) {
            }
        }
    }

    internal fun discover(): List<String> {
        // The set keeps the order in which locations were first seen and drops repeated LOCATIONs.
        val locations = LinkedHashSet<String>()
        val socket = DatagramSocket()
        try {
            // If no datagram arrives within 1500 ms, `receive` throws. That ends the loop even
            // before the 2000 ms deadline.
            socket.soTimeout = 1500
            val group = InetAddress.getByName(SSDP_HOST)
            for (st in SEARCH_TARGETS) {
                val msg = ("M-SEARCH * HTTP/1.1\r\nHOST: $SSDP_HOST:$SSDP_PORT\r\n" +
                    "MAN: \"ssdp:discover\"\r\nMX: 1\r\nST: $st\r\n\r\n").toByteArray(Charsets.US_ASCII)
                socket.send(DatagramPacket(msg, msg.size, group, SSDP_PORT))
            }
            val buf = ByteArray(2048)
            val deadline = System.currentTimeMillis() + 2000
            // The deadline is checked only between packets, so a receive started just before it
            // can still wait its full timeout.
            while (System.currentTimeMillis() < deadline) {
                val pkt = DatagramPacket(buf, buf.size)
                socket.receive(pkt)
                // ISO-8859-1 maps every byte to one char, so decoding never fails. A datagram
                // longer than the 2048-byte buffer is cut off.
                val response = String(pkt.data, 0, pkt.length, Charsets.ISO_8859_1)
                LOCATION.find(response)?.groupValues?.get(1)?.trim()?.let { locations += it }
            }
        } catch (_: Exception) {
            // SocketTimeout после MX — нормальное завершение discovery, отвечают не все роутеры.
        } finally {
            socket.close()
        }
        // Whatever was collected before the timeout exception is still returned.
        return locations.toList()
    }

    internal fun fetch(url: String): String? =
        try {
            // A URL that is not HTTP fails the cast, and the catch turns that into null.
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 2500
            conn.readTimeout = 2500
            // Only the first 65536 bytes are read, so service blocks past that point are never
            // seen.
            conn.inputStream.use { String(it.readNBytes(65536), Charsets.UTF_8) }
        } catch (_: Exception) {
            null
        }

    internal fun services(xml: String, base: String): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        for (block in SERVICE.findAll(xml)) {
            // A service block without a serviceType or controlURL is skipped.
            val serviceType = SERVICE_TYPE.find(block.groupValues[1])?.groupValues?.get(1)?.trim() ?: continue
            val control = CONTROL_URL.find(block.groupValues[1])?.groupValues?.get(1)?.trim() ?: continue
            // This is a substring test, so any version suffix of the two connection services is
            // accepted.
            if ("WANIPConnection" in serviceType || "WANPPPConnection" in serviceType) {
                out += serviceType to URL(URL(base), control).toString()
            }
        }
        return out
    }

    internal fun externalIp(controlUrl: String, serviceType: String): String? {
        return try {
            // The service type is the namespace of the action element and must match the
            // SOAPAction header.
            val envelope = """<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:GetExternalIPAddress xmlns:u="$serviceType"/></s:Body></s:Envelope>"""
                .toByteArray(Charsets.UTF_8)
            val conn = URL(controlUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 2500
            conn.readTimeout = 2500
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
            conn.setRequestProperty("SOAPAction", "\"$serviceType#GetExternalIPAddress\"")
            // The body is written before the response is read. A non-2xx reply makes `inputStream`
            // throw, which gives null.
            conn.outputStream.use { it.write(envelope) }
            val response = conn.inputStream.use { String(it.readNBytes(8192), Charsets.UTF_8) }
            // A blank address counts as no answer.
            EXTERNAL_IP.find(response)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    private val LOCATION = Regex("(?im)^location:\\s*(\\S+)")
    /**
     * The `s` flag lets `.` cross newlines, and the lazy `.*?` stops at the first closing tag.
     * Each pattern therefore captures one element's content.
     */
    private val SERVICE = Regex("(?is)<service>(.*?)</service>")
    private val SERVICE_TYPE = Regex("(?is)<serviceType>(.*?)</serviceType>")
    private val CONTROL_URL = Regex("(?is)<controlURL>(.*?)</controlURL>")
    private val EXTERNAL_IP = Regex("(?is)<NewExternalIPAddress>(.*?)</NewExternalIPAddress>")
}
