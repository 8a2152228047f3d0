/*
 * Asks the server at `base` for the address it sees this device connect from, and derives clock
 * skew from the response's Date header via `HttpProbe.clockSkewSec`. `nat` and `mobileCarrierNat`
 * turn that address, plus the router's WAN address when there is one, into NatFacts. `isPrivate`
 * decides which addresses count as private or carrier-grade.
 */
package ru.solletor.app.net

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.solletor.app.rules.NatFacts

/**
 * WhoAmI — эхо наружного адреса с сервера solletor (GET /api/whoami). Заголовок Date
 * даёт расхождение часов.
 */
object Whoami {
    /**
     * Both fields are null when the request fails. `ip` is also null when the body has no usable
     * ip.
     */
    data class Result(val ip: String?, val clockSkewSec: Double?)

    suspend fun ask(base: String): Result = withContext(Dispatchers.IO) {
        try {
            val conn = (URL("$base/api/whoami").openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000
                readTimeout = 6000
                setRequestProperty("User-Agent", "solletor-android/1.0")
            }
            val dateHeader = conn.getHeaderField("Date")
            val body = conn.inputStream.use { String(it.readNBytes(4096)) }
            // `optString` yields an empty string for a missing key, which `ifBlank` turns into
            // null.
            Result(JSONObject(body).optString("ip").ifBlank { null }, HttpProbe.clockSkewSec(dateHeader))
        } catch (_: Exception) {
            Result(null, null)
        }
    }

    /** NatFacts по внешнему адресу и WAN-адресу роутера. */
    fun nat(localIp: String?, external: String?, wan: String?): NatFacts {
        if (external == null) return NatFacts(known = false)
        return NatFacts(
            known = true,
            external = external,
            wan = wan,
            carrierNat = wan != null && isPrivate(wan),
            doubleNat = wan != null && !isPrivate(wan) && wan != external,
        )
    }

    /** Mobile (carrier CGNAT): whoami = внешний, WAN роутера неизвестен. */
    fun mobileCarrierNat(localIp: String?, external: String?): NatFacts {
        if (external == null) return NatFacts(known = false)
        // Carrier NAT is assumed unless the device's own address equals the external one. A null
        // localIp therefore also counts as carrier NAT.
        val sameV4 = localIp != null && localIp == external
        return NatFacts(
            known = true,
            external = external,
            wan = null,
            carrierNat = !sameV4,
            doubleNat = false,
        )
    }

    fun isPrivate(ip: String): Boolean {
        // Parts that are not numbers are dropped, so an IPv6 text such as fe80::1 gives no parts
        // and is not private.
        val p = ip.split('.').mapNotNull { it.toIntOrNull() }
        if (p.size != 4) return false
        val (a, b) = p
        return a == 10 ||
            (a == 172 && b in 16..31) ||
            (a == 192 && b == 168) ||
            (a == 169 && b == 254) ||
            (a == 100 && b in 64..127) ||
            a == 127
    }
}
