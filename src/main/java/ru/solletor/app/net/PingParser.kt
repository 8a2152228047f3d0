package ru.solletor.app.net

/** Разбор вывода ping. RTT берётся из числа после "time=" / "time<". */
object PingParser {

    // icmp_seq=1 ... time=21.3 ms   |   64 bytes from ...: icmp_seq=3 ttl=57 time=21.8 ms
    private val PROBE = Regex("""icmp_seq=(\d+).*?time[=<]\s*([0-9]+(?:[.,][0-9]+)?)\s*ms""")
    // 10 packets transmitted, 10 received, 0% packet loss
    // 5 packets transmitted, 4 packets received, 20% packet loss
    private val SUMMARY = Regex("""(\d+)\s+packets transmitted,\s*(\d+)\s*(?:packets\s+)?received""")
    // трассировка: From 10.0.0.1: icmp_seq=1 Time to live exceeded
    private val TTL_EXCEEDED = Regex("""From\s+([0-9]{1,3}(?:\.[0-9]{1,3}){3})[: ].*?(?:Time to live exceeded|TTL count exceeded)""", RegexOption.IGNORE_CASE)
    private val FROM_ANY = Regex("""From\s+([0-9]{1,3}(?:\.[0-9]{1,3}){3})""")
    // 64 bytes from 1.1.1.1: icmp_seq=1 ttl=57 time=21.3 ms  /  64 bytes from host.x (1.1.1.1): ...
    private val REPLY_FROM = Regex("""(\d+)\s+bytes\s+from\s+(?:[^ (]+\s+\()?([0-9]{1,3}(?:\.[0-9]{1,3}){3})""")
    // Признаки слишком большого пакета: "ping: sendmsg: Message too long", "Frag needed", "mtu=N".
    private val TOO_BIG = Regex("""(?:Frag needed|message too long|Message too long|mtu=)""", RegexOption.IGNORE_CASE)

    data class Parsed(val rtts: List<Double>, val transmitted: Int?, val received: Int?)

    /** Результат одной пробы: ушло ли до адреса, кто именно ответил и где трасса встала. */
    data class HopReply(val fromIp: String?, val reached: Boolean, val rttMs: Double?)

    fun parse(output: String): Parsed {
        val rtts = mutableListOf<Double>()
        for (line in output.lineSequence()) {
            // Duplicate replies are skipped so one probe never adds two RTTs.
            if ("DUP!" in line) continue
            val m = PROBE.find(line) ?: continue
            // A decimal comma is normalised, so "21,3" gives 21.3, and "time<1 ms" gives 1.0.
            m.groupValues[2].replace(',', '.').toDoubleOrNull()?.let { rtts.add(it) }
        }
        // Only the first summary in the whole output is used. Without one, both counts stay null.
        val s = SUMMARY.find(output)
        return Parsed(
            rtts,
            s?.groupValues?.get(1)?.toIntOrNull(),
            s?.groupValues?.get(2)?.toIntOrNull(),
        )
    }

    /** Разбор вывода одной пробы: ответ от цели, TTL exceeded от промежуточного узла или иной ICMP-ответ. */
    fun parseHop(output: String): HopReply {
        val reply = REPLY_FROM.find(output)
        // This is the RTT of the first timed reply. It is null when no line carries time=/time<.
        val rtt = parse(output).rtts.firstOrNull()
        // A reply from the target is checked before TTL-exceeded and other ICMP errors, so it
        // decides reached=true whenever both appear.
        if (reply != null) return HopReply(reply.groupValues[2], reached = true, rttMs = rtt)
        TTL_EXCEEDED.find(output)?.let {
            return HopReply(it.groupValues[1], reached = false, rttMs = rtt)
        }
        // Прочий ICMP-error (host/net unreachable от неведомого узла): IP узла всё равно вскрываем.
        FROM_ANY.find(output)?.let {
            return HopReply(it.groupValues[1], reached = false, rttMs = rtt)
        }
        // When nothing is recognised there is no responder, and the RTT is dropped even if one was
        // parsed.
        return HopReply(null, reached = false, rttMs = null)
    }

    /** Видел ли в выводе ответ вида «фрагментация нужна / сообщение длиннее MTU». */
    fun sawFragmentationNeeded(output: String): Boolean = TOO_BIG.containsMatchIn(output)

    /** Хоть что-то вернулось — по итоговой сводке или по отдельным ответам. */
    fun answered(output: String): Boolean {
        val p = parse(output)
        // A missing summary counts as zero received, so individual timed replies alone still count
        // as answered.
        return (p.received ?: 0) > 0 || p.rtts.isNotEmpty()
    }

}
