package ru.solletor.app.net

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Проверка, проходит ли QUIC (UDP/443).
 *
 * Проверка без полноценной крипты: шлём QUIC Initial с заведомо неизвестной версией (0x1a2a3a4a)
 * в 1200-байтной датаграмме. Сервер в ответ шлёт version-negotiation packet (long header, Version=0).
 * Ответ → UDP/443 (и QUIC) проходит. Тишина → скорее всего режется.
 */
object Quic {

    private const val FORCE_VERSION_NEGOTIATION = 0x1A2A3A4A
    private const val MIN_DATAGRAM = 1200

    private val random = Random()

    /** null = НЕ ПРОВЕРИТЬ (ни один хост не удалось разрешить — нельзя судить, что QUIC «заглушен»). */
    suspend fun available(hosts: List<String> = listOf("www.google.com", "cloudflare-dns.com")): Boolean? =
        withContext(Dispatchers.IO) {
            // This becomes true only once a host resolves. An empty list, or no host resolving,
            // yields null instead of false.
            var sawRefused = false
            for (h in hosts) {
                when (probe(h)) {
                    // The first positive host ends the loop, and later hosts are not probed.
                    true -> return@withContext true
                    false -> sawRefused = true      // хост разрешился, но на UDP/443 нужного ответа нет
                    null -> Unit                    // хост не разрешился — пробуем следующий
                }
            }
            if (sawRefused) false else null
        }

    /**
     * true — пришёл version-negotiation ответ, false — ответа нет или он не тот,
     * null — хост не разрешился (UnknownHostException) → QUIC на таком хосте проверить нельзя.
     */
    private fun probe(host: String): Boolean? {
        val sock = DatagramSocket()
        try {
            // Resolution sits inside try so UnknownHostException maps to null while finally still
            // closes the socket.
            val addr = InetAddress.getByName(host)
            // Each receive waits at most 3 s, so two silent hosts cost about 6 s plus DNS.
            sock.soTimeout = 3000
            val pkt = initialPacket()
            sock.send(DatagramPacket(pkt, pkt.size, addr, 443))
            val buf = ByteArray(2048)
            val resp = DatagramPacket(buf, buf.size)
            sock.receive(resp)
            // A set high bit means long header, and a zero version in bytes 1–4 marks version
            // negotiation. Replies shorter than 5 bytes give false.
            return resp.length >= 5 && (buf[0].toInt() and 0x80) != 0 &&
                buf[1] == 0.toByte() && buf[2] == 0.toByte() && buf[3] == 0.toByte() && buf[4] == 0.toByte()
        } catch (_: UnknownHostException) {
            return null                                  // не дозвались до DNS/хоста — это не «QUIC заглушен»
        } catch (_: Exception) {
            return false                                 // таймаут или иная ошибка → UDP/443 считаем заглушенным
        } finally {
            sock.close()
        }
    }

    /** QUIC long-header Initial во ВЕРСИИ, заставляющей сервер ответить version-negotiation. */
    private fun initialPacket(): ByteArray {
        // QUIC servers drop client Initial datagrams under 1200 bytes, so the packet is padded to
        // exactly that size.
        val p = ByteArray(MIN_DATAGRAM)
        p[0] = (0xC0 or 0x00).toByte()               // long header (0x80) | fixed bit (0x40) | Initial (type 0)
        // The version is written big-endian, so bytes 1..4 become 1A 2A 3A 4A.
        p[1] = (FORCE_VERSION_NEGOTIATION ushr 24).toByte()
        p[2] = (FORCE_VERSION_NEGOTIATION ushr 16).toByte()
        p[3] = (FORCE_VERSION_NEGOTIATION ushr 8).toByte()
        p[4] = FORCE_VERSION_NEGOTIATION.toByte()
        val dcid = ByteArray(8)
        random.nextBytes(dcid)
        val scid = ByteArray(8)
        random.nextBytes(scid)
        // DCID: длина 8 и сам идентификатор
        p[5] = 8
        // The DCID length is at byte 5 and the DCID fills bytes 6..13. The SCID length is at 14
        // and the SCID fills 15..22.
        dcid.copyInto(p, destinationOffset = 6)
        // SCID: длина 8 и сам идентификатор; остаток датаграммы — нули
        p[14] = 8
        scid.copyInto(p, destinationOffset = 15)
        return p
    }
}
