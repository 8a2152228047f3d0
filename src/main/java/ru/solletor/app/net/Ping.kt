package ru.solletor.app.net

import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.solletor.app.rules.PingFacts
import ru.solletor.app.rules.PingMethod

/**
 * Доступность узла: ICMP-ping, а если он не ответил — TCP-connect.
 * Отказ в соединении ([ConnectException]) тоже считается ответом.
 */
object Ping {
    private const val BINARY = "/system/bin/ping"
    private const val CONNECT_TIMEOUT_MS = 1500

    /**
     * ICMP-ping; если ответа нет — TCP-connect по портам из [tcpPorts].
     * Возвращается результат TCP, если он ответил или ICMP не выполнился,
     * иначе результат ICMP. [stop] прерывает серию TCP-попыток.
     */
    suspend fun probe(
        host: String,
        count: Int,
        tcpPorts: List<Int> = listOf(443, 80),
        stop: () -> Boolean = { false },
    ): PingFacts = withContext(Dispatchers.IO) {
        val icmp = binary(host, count)
        if (icmp?.answered == true) return@withContext icmp
        // If TCP got no answer either, the ICMP result is kept whenever ping ran.
        tcp(host, tcpPorts, count, stop)
            .let { if (!it.answered && icmp != null) icmp else it }
    }

    /** Только ICMP-ping; `null`, если ping не выполнился. */
    suspend fun icmpOnly(host: String, count: Int): PingFacts? =
        withContext(Dispatchers.IO) { binary(host, count) }

    private fun binary(host: String, count: Int): PingFacts? {
        // Сначала серия с интервалом 0.2 с; если ни один пакет не ушёл —
        // короткая серия без `-i`.
        for ((primary, args) in listOf(
            Pair(count, listOf("-c", count.toString(), "-i", "0.2", "-W", "1")),
            Pair(minOf(count, 6), listOf("-c", minOf(count, 6).toString(), "-W", "1")),
        )) {
            // A run that fails returns null at once. The shorter series is tried only when the
            // first one sent nothing.
            val parsed = Exec.run(listOf(BINARY) + args + host, timeoutMs = 25_000)
                ?.let(PingParser::parse) ?: return null
            // When ping prints no summary, the counts fall back to the requested count and the
            // number of parsed RTTs.
            val transmitted = parsed.transmitted ?: primary
            val received = parsed.received ?: parsed.rtts.size
            if (transmitted != 0) return PingFacts(host, null, transmitted, received, PingMethod.ICMP, parsed.rtts)
        }
        return null
    }

    private fun tcp(host: String, ports: List<Int>, count: Int, stop: () -> Boolean): PingFacts {
        val rtts = mutableListOf<Double>()
        val total = minOf(count, 10)
        var sent = 0
        for (i in 0 until total) {
            if (stop()) break
            // This is counted before connecting, so [stop] only skips attempts that have not
            // started yet.
            sent++
            val port = ports[i % ports.size]
            val started = System.nanoTime()
            val socket = Socket()
            try {
                socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                rtts += (System.nanoTime() - started) / 1_000_000.0
            } catch (e: ConnectException) {
                rtts += (System.nanoTime() - started) / 1_000_000.0 // отказ в соединении — узел ответил.
            } catch (_: Exception) {
                // Таймаут и прочие ошибки — ответа нет.
            } finally {
                runCatching { socket.close() }
            }
        }
        // Received equals the number of RTTs, refusals included, so timeouts leave sent above
        // received.
        return PingFacts(host, null, sent, rtts.size, PingMethod.TCP, rtts)
    }
}
