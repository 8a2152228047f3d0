/*
 * Turns a finished check session into a plain-text report in Russian. text() writes its sections
 * in a fixed order: a dated header, the verdict, numbered advice, non-OK findings, gaps in the
 * check, measurements, service reachability and routes, then the support line. Sections with
 * nothing to show are skipped, but the measurements heading and the support line are always
 * written. measurements() reads only Facts, and mark() and state() render one TargetFacts, so all
 * three are public and can be used on their own. Private formatters turn nullable numbers into
 * text and print a dash when a value is missing.
 */
package ru.solletor.app.report

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.solletor.app.net.SessionResult
import ru.solletor.app.rules.Culprit
import ru.solletor.app.rules.Facts
import ru.solletor.app.rules.Level
import ru.solletor.app.rules.PingMethod
import ru.solletor.app.rules.TargetFacts
import ru.solletor.app.rules.Thresholds
import ru.solletor.app.rules.Transport

/**
 * Обычный текстовый отчёт о проверке.
 */
object Report {

    fun text(result: SessionResult, appVersion: String): String {
        val f = result.facts
        val v = result.verdict
        return buildString {
            // The session start time is formatted with SimpleDateFormat, which uses the device's
            // default time zone.
            appendLine(
                "Интернет-Доктор $appVersion — проверка от " +
                    SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")).format(Date(f.startedAtMs))
            )
            appendLine("=".repeat(46))
            appendLine()
            appendLine("ВЫВОД: ${v.title}")
            if (v.detail.isNotBlank()) appendLine(v.detail)
            if (v.culprit != Culprit.NONE) appendLine("Где искать: ${v.culprit.text}")
            appendLine()

            if (result.advice.isNotEmpty()) {
                appendLine("ЧТО СДЕЛАТЬ")
                result.advice.forEachIndexed { i, a -> appendLine("  ${i + 1}. $a") }
                appendLine()
            }

            // Only findings above Level.OK are listed, each prefixed by its symbol from marks; if
            // every finding is OK the whole section is left out.
            val notGood = v.findings.filter { it.level != Level.OK }
            if (notGood.isNotEmpty()) {
                appendLine("ЧТО НАШЛОСЬ")
                notGood.forEach {
                    appendLine("  ${marks[it.level]} ${it.title}")
                    if (it.detail.isNotBlank()) appendLine("      ${it.detail}")
                }
                appendLine()
            }

            if (v.completeness.isNotEmpty()) {
                appendLine("ЧЕГО ПРОВЕРКА НЕ УВИДЕЛА")
                v.completeness.forEach { appendLine("  — $it") }
                appendLine()
            }

            appendLine("ИЗМЕРЕНИЯ")
            measurements(f).forEach { appendLine("  $it") }
            appendLine()

            if (f.filtering.targets.isNotEmpty()) {
                appendLine("ДОСТУПНОСТЬ СЕРВИСОВ")
                f.filtering.targets.forEach {
                    appendLine("  ${mark(it)} ${it.label} — ${state(it)}")
                }
                appendLine()
            }

            // A trace is printed only when it is available and has at least one hop; a hop with no
            // address shows as "*".
            f.traces.filter { it.available && it.hops.isNotEmpty() }.forEach { t ->
                appendLine("МАРШРУТ до ${t.label} (${t.ip ?: "адрес не определён"})")
                t.hops.forEach { h ->
                    val rtt = h.avgMs?.let { String.format(Locale.US, "%.0f мс", it) } ?: "—"
                    appendLine(
                        "  ${h.ttl}. ${h.ip ?: "*"} — $rtt, " +
                            "потери ${String.format(Locale.US, "%.0f%%", h.lossPct)}"
                    )
                }
                // The note is added only when the final node missed the trace but answered a
                // direct ping, so an unreached target is not read as a failure.
                if (!t.reached && t.directPing) {
                    appendLine("  (конечный узел не отвечает на трассировку, но отвечает на обычный пинг — это нормально)")
                }
                appendLine()
            }

            appendLine("Для поддержки: ${result.supportLine}")
        }
    }

    /** Строки раздела «Измерения». */
    fun measurements(f: Facts): List<String> {
        val out = mutableListOf<String>()

        // Link lines are produced only when the link is present; any transport not matched below
        // is called just "сеть".
        f.link.takeIf { it.present }?.let { l ->
            val tr = when (l.transport) {
                Transport.WIFI -> "Wi-Fi"
                Transport.CELLULAR -> "мобильный интернет"
                Transport.ETHERNET -> "кабель"
                Transport.VPN -> "VPN"
                else -> "сеть"
            }
            out += "Подключение: $tr" + (l.mtu?.let { ", MTU интерфейса $it" } ?: "")
            l.wifi?.let { w ->
                val parts = buildList {
                    w.rssiDbm?.let { add("сигнал $it дБм") }
                    w.linkSpeedMbps?.let { add("связь $it Мбит/с") }
                    w.band?.let { add(it) }
                    w.standard?.let { add(it) }
                }
                // Wi-Fi and mobile lines appear only if at least one of their optional values is
                // known.
                if (parts.isNotEmpty()) out += "Wi-Fi: " + parts.joinToString(", ")
            }
            l.cellular?.let { c ->
                val parts = buildList {
                    c.downstreamKbps?.let { add("оценка полосы ${it / 1000} Мбит/с") }
                    if (c.roaming) add("роуминг")
                }
                if (parts.isNotEmpty()) out += "Мобильная сеть: " + parts.joinToString(", ")
            }
            out += "Адрес: ${l.ipv4 ?: "—"}, шлюз ${l.gateway ?: "—"}, " +
                "DNS ${l.dnsServers.take(2).joinToString(", ").ifBlank { "—" }}"
            if (l.privateDns.active) {
                out += "Частный DNS: ${l.privateDns.hostname ?: "включён"}" +
                    when (l.privateDns.reachable) {
                        true -> ", доступен"
                        false -> ", НЕ доступен"
                        null -> ""
                    }
            }
        }

        // A gateway silent to ICMP is reported without timing; otherwise a missing ping result
        // gives dashes through ms() and pct().
        f.gateway.takeIf { it.present }?.let { g ->
            out += if (g.icmpSilent)
                "Роутер ${g.ip}: не отвечает на пинг" +
                    if (g.aliveByTcp) ", но соединение устанавливается" else ""
            else
                "Роутер ${g.ip}: задержка ${ms(g.ping?.avgMs)}, потери ${pct(g.ping?.lossPct)}"
        }

        f.internet?.let { p ->
            val via = if (p.method == PingMethod.TCP) " (по соединениям, ICMP не проходит)" else ""
            out += "Интернет (${p.target}): задержка ${ms(p.avgMs)}, разброс ${ms(p.jitterMs)}, " +
                "потери ${pct(p.lossPct)} из ${p.sent} попыток$via"
        }

        f.speed.down?.let { d ->
            val up = f.speed.up
            out += "Скорость: ${String.format(Locale.US, "%.1f", d.mbps)} Мбит/с вниз" +
                (up?.let { ", ${String.format(Locale.US, "%.1f", it.mbps)} вверх" } ?: "") +
                " (истрачено ${mb(d.bytes + (up?.bytes ?: 0L))})"
        }
        f.speed.bufferbloatMs?.let { push ->
            out += "Задержка под нагрузкой: +${String.format(Locale.US, "%.0f", push)} мс " +
                "(оценка ${Thresholds.bufferbloatGrade(push)})"
        }

        if (f.mtu.checked) {
            out += "MTU по пути: ${f.mtu.mtu} байт" +
                (if (f.mtu.blackhole) " (крупные пакеты пропадают молча)" else "")
        }

        // The DNS line is always written, even when no other measurement exists.
        out += "DNS телефона: " + if (f.dns.systemOk) "ответ за ${ms(f.dns.systemMs)}" else "не отвечает"

        // A null QUIC result means it was not tested, so no line is written.
        f.filtering.quicAvailable?.let {
            out += "UDP/443 (QUIC): " + if (it) "проходит" else "не проходит"
        }

        if (f.nat.known) {
            // carrierNat is checked first, so when both flags are set only the carrier-grade NAT
            // note is shown.
            out += "Внешний адрес: ${f.nat.external}" + when {
                f.nat.carrierNat -> " (адрес «серый», за общим NAT)"
                f.nat.doubleNat -> " (по пути ещё один NAT)"
                else -> ""
            }
        }

        return out
    }

    fun mark(t: TargetFacts): String = when {
        t.ok -> "✔"
        // A target that failed only because of a Russian CA certificate gets the neutral bullet
        // instead of the failure cross.
        t.russianCa -> "•"
        else -> "✖"
    }

    /**
     * withTime only affects reachable targets, and the time is shown only when ms is known.
     */
    fun state(t: TargetFacts, withTime: Boolean = true): String {
        if (t.ok) {
            val tail = if (withTime && t.ms != null) " (${String.format(Locale.US, "%.0f", t.ms)} мс)" else ""
            return "доступен$tail"
        }
        // Order matters: filtered wins over blockPage, and both win over russianCa; outcome codes
        // not listed are printed as they are.
        return when {
            t.filtered -> "не пускает фильтр: соединение рвётся на имени сайта"
            t.blockPage -> "страница-заглушка вместо сайта"
            t.russianCa -> "сертификат российского УЦ — нужен корневой сертификат, не блокировка"
            else -> when (t.outcome) {
                "tcpTimeout" -> "адрес недоступен"
                "timeout" -> "нет ответа"
                "certUntrusted" -> "сертификат не проверился"
                "reset" -> "соединение сброшено"
                "tlsError" -> "ошибка защищённого соединения"
                "refused" -> "порт закрыт"
                "certMismatch" -> "сертификат выдан на другое имя"
                "dnsFail" -> "имя не разрешилось"
                else -> t.outcome
            }
        }
    }

    internal val marks = mapOf(
        Level.OK to "✔", Level.INFO to "•", Level.WARN to "!", Level.BAD to "✖"
    )

    /**
     * Locale.US keeps a dot as the decimal separator; ms() rounds to whole milliseconds (23.6
     * gives "24 мс") and pct() keeps one decimal.
     */
    private fun ms(v: Double?) = v?.let { String.format(Locale.US, "%.0f мс", it) } ?: "—"
    private fun pct(v: Double?) = v?.let { String.format(Locale.US, "%.1f%%", it) } ?: "—"
    /**
     * Bytes are divided by 1048576, so the result is in binary megabytes, rounded to a whole
     * number.
     */
    private fun mb(b: Long) = String.format(Locale.US, "%.0f МБ", b / 1_048_576.0)
}
