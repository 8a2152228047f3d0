package ru.solletor.app.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.solletor.app.rules.MtuFacts

/**
 * Эффективный path-MTU: ping с запретом фрагментации (`-M do`) и двоичный
 * поиск наибольшего проходящего размера пакета.
 */
object Mtu {
    private const val BINARY = "/system/bin/ping"
    /** Заголовки IPv4 + ICMP: вычитаются из размера пакета, чтобы получить `-s`. */
    private const val HEADERS = 28

    suspend fun probe(host: String, low: Int = 1000, high: Int = 1500) = withContext(Dispatchers.IO) {
        if (!Exec.pingSupports(host, "-M", "do", "-s", "64")) {
            return@withContext MtuFacts(checked = false)
        }
        if (!fits(host, low)) return@withContext MtuFacts(checked = false)

        if (fits(host, high)) {
            return@withContext MtuFacts(
                checked = true,
                mtu = high,
            )
        }
        // Чёрная дыра: на слишком большой пакет не пришёл ICMP «Frag Needed».
        val top = attempt(host, high)
        // A run that produced no output also counts as a black hole.
        val blackhole = top == null || !PingParser.sawFragmentationNeeded(top)

        var lo = low
        var hi = high
        // Invariant: lo always fits and hi never does. The loop stops once they are within 8
        // bytes, so the result can be up to 8 below the real path MTU. For example, 1000..1500
        // tests 1250 first.
        while (hi - lo > 8) {
            val mid = (lo + hi) / 2
            if (fits(host, mid)) lo = mid else hi = mid
        }
        MtuFacts(checked = true, mtu = lo, blackhole = blackhole)
    }

    /** Один ping пакетом размера [packet]; `null`, если ping не выполнился. */
    private fun attempt(host: String, packet: Int): String? = Exec.run(
        listOf(BINARY, "-c", "1", "-W", "2", "-M", "do", "-s", (packet - HEADERS).toString(), host),
        6000,
    )

    private fun fits(host: String, packet: Int): Boolean = attempt(host, packet)?.let(PingParser::answered) ?: false
}
