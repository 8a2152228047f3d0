/*
 * Builds A/IN queries by hand, sends them over UDP, TCP and DNS-over-HTTPS, and resolves names
 * through the system resolver. Every probe returns an Answer, and failures become ok = false with
 * an error text instead of an exception. buildQuery writes the query bytes and parseResponse reads
 * back the rcode and IPv4 addresses. interceptionCheck and mismatches are built on queryUdp and
 * systemResolve. The one piece of shared state is the Random used for query IDs and probe names.
 */
package ru.solletor.app.net

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.Random
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.solletor.app.rules.DnsFacts
import ru.solletor.app.rules.DnsMismatch

// DNS-проб. Строим стандартный DNS-запрос самостоятельно (никакого сторонней
// библиотеки), чтобы получить под контролем всё, что важно диагностике: ЧТО
// именно ответил резолвер и — критично при перехвате — КТО ответил.
// Транспорты: обычный UDP/53, TCP/53, DNS-over-HTTPS, быстрое/сравнительное
// системное разрешение.

object Dns {

    /**
     * rcode stays -1 unless parseResponse read a header. Only queryUdp fills responder, and only
     * queryUdp and systemResolve fill ms, so TCP and DoH answers carry neither.
     */
    data class Answer(
        val ok: Boolean,
        val addresses: List<String> = emptyList(),
        val rcode: Int = -1,            // 0 = NOERROR
        val responder: String? = null,  // откуда реально пришёл ответ
        val ms: Double? = null,
        val error: String? = null
    )

    /**
     * Covers the UDP receive and the TCP connect and read; DoH has its own 5000 ms limits.
     */
    private const val TIMEOUT_MS = 2500
    private val rnd = Random()

    // --- Сборка запроса (тип A, класс IN) ---
    fun buildQuery(name: String, id: Int): ByteArray {
        // Writes a 12-byte header (flags 0x0100 set only recursion-desired, one question), then
        // length-prefixed ASCII labels. For example, "example.com." becomes 7 "example" 3 "com" 0,
        // followed by QTYPE 1 and QCLASS 1, 29 bytes in all.
        val bo = ByteArrayOutputStream()
        val out = DataOutputStream(bo)
        out.writeShort(id)
        out.writeShort(0x0100) // флаги: стандартный запрос, RD
        out.writeShort(1)      // QDCOUNT
        out.writeShort(0)      // ANCOUNT
        out.writeShort(0)      // NSCOUNT
        out.writeShort(0)      // ARCOUNT
        // Trimming the dot first keeps split from producing an empty final label, which would add
        // a stray zero byte.
        for (label in name.trimEnd('.').split('.')) {
            val b = label.toByteArray(Charsets.US_ASCII)
            out.writeByte(b.size)
            out.write(b)
        }
        out.writeByte(0)   // конец имени
        out.writeShort(1)  // QTYPE A
        out.writeShort(1)  // QCLASS IN
        return bo.toByteArray()
    }

    // --- Разбор ответа: флаги, rcode, IPv4-адреса A-записей ---
    fun parseResponse(data: ByteArray): Answer {
        // Fields are read big-endian, and rcode is the low four bits of the flags, so flags 0x8183
        // give rcode 3.
        if (data.size < 12) return Answer(ok = false, error = "короткий ответ")
        fun u16(i: Int) = ((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)
        val flags = u16(2)
        val qd = u16(4)
        val an = u16(6)
        var p = 12

        repeat(qd) {
            p = skipName(data, p)
            p += 4 // qtype + qclass
        }
        val addrs = mutableListOf<String>()
        repeat(an) {
            // After its name, each record has 10 fixed bytes: type, class, TTL, then RDLENGTH at
            // offset 8. return@repeat ends only the current pass. Once the data runs out, later
            // passes fail the same checks, so a truncated reply keeps the addresses read so far.
            if (p + 10 > data.size) return@repeat
            p = skipName(data, p)
            if (p + 10 > data.size) return@repeat
            val type = u16(p)
            val rdlen = u16(p + 8)
            p += 10
            if (p + rdlen > data.size) return@repeat
            if (type == 1 && rdlen == 4) {
                addrs.add((0 until 4).joinToString(".") { (data[p + it].toInt() and 0xFF).toString() })
            }
            p += rdlen
        }
        // ok only means a header was parsed: an NXDOMAIN reply gives ok = true, rcode 3 and no
        // addresses.
        return Answer(ok = true, addresses = addrs, rcode = flags and 0x0F)
    }

    // Пропуск имени (метки или указатель сжатия), не больше 128 шагов
    private fun skipName(data: ByteArray, start: Int): Int {
        // Returns the offset just past a name. A zero byte ends the name; a byte with both top
        // bits set is a two-byte pointer that also ends it and is not followed. For 7 "example" 3
        // "com" 0 starting at 12, the result is 25. The result may lie past the data; the record
        // bounds checks handle that.
        var i = start
        var hops = 0
        while (i < data.size && hops++ < 128) {
            val len = data[i].toInt() and 0xFF
            if (len == 0) { i += 1; break }
            else if (len and 0xC0 == 0xC0) { i += 2; break }
            else i += len + 1
        }
        return i
    }

    // --- UDP: надёжнее всего покажет, что шлёт приложение (и КТО ответил) ---
    suspend fun queryUdp(server: String, name: String): Answer = withContext(Dispatchers.IO) {
        // The responder is taken from the received datagram rather than from server, which lets
        // interceptionCheck notice a different host answering. A 2500 ms timeout throws and
        // becomes ok = false.
        val id = rnd.nextInt(0xFFFF)
        val req = buildQuery(name, id)
        val socket = DatagramSocket()
        try {
            socket.soTimeout = TIMEOUT_MS
            val t0 = System.nanoTime()
            socket.send(DatagramPacket(req, req.size, InetAddress.getByName(server), 53))
            val buf = ByteArray(4096)
            val resp = DatagramPacket(buf, buf.size)
            socket.receive(resp)
            val ms = (System.nanoTime() - t0) / 1_000_000.0
            val ans = parseResponse(resp.data.copyOf(resp.length))
            ans.copy(responder = resp.address?.hostAddress, ms = ms)
        } catch (e: Exception) {
            Answer(ok = false, error = e.message ?: "нет ответа")
        } finally {
            socket.close()
        }
    }

    // --- TCP: ловит узел, режущий сам UDP. Сообщение с префиксом длины. ---
    suspend fun queryTcp(server: String, name: String): Answer = withContext(Dispatchers.IO) {
        // DNS over TCP prefixes each message with an unsigned 16-bit length. readFully throws if
        // the stream ends early, and that also yields ok = false.
        val id = rnd.nextInt(0xFFFF)
        val req = buildQuery(name, id)
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(server, 53), TIMEOUT_MS)
            socket.soTimeout = TIMEOUT_MS
            val out = DataOutputStream(socket.getOutputStream())
            out.writeShort(req.size)
            out.write(req)
            out.flush()
            val inp = DataInputStream(socket.getInputStream())
            val len = inp.readUnsignedShort()
            val payload = ByteArray(len)
            inp.readFully(payload)
            parseResponse(payload)
        } catch (e: Exception) {
            Answer(ok = false, error = e.message ?: "нет ответа")
        } finally {
            try { socket.close() } catch (_: Exception) {}
        }
    }

    // --- DNS-over-HTTPS: проходит ли запрос через DoH-сервер ---
    suspend fun queryDoh(url: String, name: String): Answer = withContext(Dispatchers.IO) {
        // Sent as a GET parameter dns holding unpadded, unwrapped URL-safe Base64, with ID 0. An
        // HTTP error status makes inputStream throw, which is reported as ok = false.
        val req = buildQuery(name, 0)
        val b64 = Base64.encodeToString(req, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        try {
            val conn = URL("$url?dns=$b64").openConnection() as HttpsURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.setRequestProperty("Accept", "application/dns-message")
            val bytes = conn.inputStream.use { it.readBytes() }
            parseResponse(bytes)
        } catch (e: Exception) {
            Answer(ok = false, error = e.message ?: "не проходит")
        }
    }

    // --- Системное разрешение имени: все адреса + своё время ---
    suspend fun systemResolve(name: String): Answer = withContext(Dispatchers.IO) {
        // The result may mix IPv4 and IPv6 addresses, and elapsed time is recorded on both paths.
        val t0 = System.nanoTime()
        try {
            val addrs = InetAddress.getAllByName(name).mapNotNull { it.hostAddress }
            Answer(ok = true, addresses = addrs, ms = (System.nanoTime() - t0) / 1_000_000.0)
        } catch (e: Exception) {
            Answer(ok = false, error = e.message ?: "имя не разрешилось", ms = (System.nanoTime() - t0) / 1_000_000.0)
        }
    }

    // --- Перехват DNS: спрашиваем случайное несуществующее имя у публичного резолвера.
    // Хоть какой-то A-адрес = кто-то на пути отвечает вместо него.
    // Ответ, пришедший не с запрошенного сервера, — перехват. ---
    suspend fun interceptionCheck(server: String = "8.8.8.8"): Pair<Boolean, String?> {
        val probe = "solletor-${rnd.nextInt(1_000_000_000)}.invalid"
        val ans = queryUdp(server, probe)
        if (!ans.ok) return false to null
        val confirmed = (ans.responder != null && ans.responder != server) ||
            ans.addresses.isNotEmpty()
        val detail = when {
            ans.responder != null && ans.responder != server ->
                "вместо $server ответил ${ans.responder}"
            ans.addresses.isNotEmpty() ->
                "на несуществующее имя выдан адрес ${ans.addresses.first()}"
            else -> null
        }
        return confirmed to detail
    }

    // --- Подмена отдельных доменов: системный резолвер против чистого ---
    val NULL_ANSWERS = setOf("0.0.0.0", "", "::", "::1")

    /**
     * Names are checked one after another. A name is reported when the system returns a
     * NULL_ANSWERS address or fails while the reference returns addresses. A failed reference
     * query leaves no pub entry.
     */
    suspend fun mismatches(names: List<String>, reference: String = "8.8.8.8"): List<DnsMismatch> {
        val out = mutableListOf<DnsMismatch>()
        val sys = mutableMapOf<String, List<String>>()
        val pub = mutableMapOf<String, List<String>>()
        for (n in names) {
            val s = systemResolve(n)
            val p = queryUdp(reference, n)
            // mismatch/одиночный-адрес считаем только по IPv4 — AAAA (::1) всегда
            // отдельно от A и дал бы ложный mismatch/общий адрес.
            val sIp4 = s.addresses.filter { !it.contains(':') }
            sys[n] = sIp4
            val pubAddrs = if (p.ok) p.addresses else emptyList()
            if (p.ok) pub[n] = pubAddrs
            if (sIp4.any { it in NULL_ANSWERS } && pubAddrs.isNotEmpty()) {
                out.add(DnsMismatch(n, "пустой ответ", sIp4.joinToString(", ")))
            } else if (!s.ok && pubAddrs.isNotEmpty()) {
                out.add(DnsMismatch(n, "имя не разрешилось", pubAddrs.joinToString(", ")))
            }
        }
        val singles = sys.filter { it.value.size == 1 }
        val byAddr = singles.entries.groupBy({ it.value.first() }, { it.key })
        for ((addr, namesForAddr) in byAddr) {
            if (namesForAddr.size > 1) {
                for (nm in namesForAddr) {
                    val pAddrs = pub[nm] ?: listOf(addr)
                    if (!pAddrs.contains(addr)) {
                        out.add(DnsMismatch(namesForAddr.joinToString(", "), "один адрес на разные имена", addr))
                        break
                    }
                }
            }
        }
        return out
    }

    // --- DNS-over-TLS (порт 853): открыт ли порт. Лишь TCP-connect,
    // без TLS и без запроса.
    suspend fun dotOpen(server: String = "1.1.1.1"): Boolean = withContext(Dispatchers.IO) {
        // true only means port 853 accepted a TCP connection within 2500 ms.
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(server, 853), TIMEOUT_MS)
            true
        } catch (_: Exception) {
            false
        } finally {
            try { socket.close() } catch (_: Exception) {}
        }
    }

    // Собрать DnsFacts по результатам зондов.
    fun facts(
        system: Answer,
        intercepted: Pair<Boolean, String?>,
        mismatches: List<DnsMismatch>,
        dohBlocked: Boolean?,
        dotOk: Boolean?
    ): DnsFacts =
        DnsFacts(
            system.ok,
            system.ms,
            intercepted.first,
            intercepted.second,
            mismatches,
            dohBlocked,
            dotOk
        )
}
