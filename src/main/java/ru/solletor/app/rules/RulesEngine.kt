/*
 * Turns a Facts snapshot into a Verdict. evaluate runs twelve rule groups, each reading Facts and
 * returning zero or more Finding values with a dotted id, a Level, a Culprit and an order number.
 * If link.none is present, suppressDownstream prunes the combined list. The list is then sorted by
 * descending Level.order and, within a level, by ascending order. The first finding whose level
 * order reaches WARN's supplies the headline; otherwise okDetail builds an all-clear text.
 * completeness runs on its own and lists what could not be measured. The groups share no state, so
 * their call order only settles ties.
 */
package ru.solletor.app.rules

import kotlin.math.abs

/**
 * Превращает собранные замеры в диагноз.
 *
 * Каждая группа правил даёт свои находки; они сортируются по тяжести, а затем
 * по порядку, и вердикт строится по первой находке уровня WARN и выше. Если
 * таких нет, вердикт — [Level.OK] с [Culprit.NONE]. Что прогон проверить не
 * смог, перечисляется отдельно.
 */
object RulesEngine {

    fun evaluate(facts: Facts): Verdict {
        // Append order matters only for equal level and order, because sortedWith is stable and
        // keeps such findings in the sequence they were added here.
        val findings = mutableListOf<Finding>()
        findings += linkRules(facts)
        findings += gatewayRules(facts)
        findings += phoneRules(facts)
        findings += wifiRules(facts)
        findings += reachRules(facts)
        findings += qualityRules(facts)
        findings += loadRules(facts)
        findings += speedRules(facts)
        findings += mtuRules(facts)
        findings += dnsRules(facts)
        findings += filteringRules(facts)
        findings += natRules(facts)

        // The level is negated so that a higher Level.order sorts first, and order then breaks
        // ties in ascending order. Example: gw.loss (BAD, 15) comes before net.loss (BAD, 28).
        val sorted = findings
            .suppressDownstream()
            .sortedWith(compareBy<Finding>({ -it.level.order }, { it.order }))

        // Computed from facts alone, so the same caveats are attached whether the verdict is OK or
        // not.
        val unchecked = completeness(facts)
        // filter keeps the sorted sequence, so first() below is the highest-level, lowest-order
        // finding that meets the WARN threshold.
        val actionable = sorted.filter { it.level.order >= Level.WARN.order }

        // The all-clear verdict still carries the full sorted list, so any findings below WARN
        // stay visible under Level.OK.
        if (actionable.isEmpty()) {
            return Verdict(
                level = Level.OK,
                culprit = Culprit.NONE,
                title = "Ничего сломанного не нашлось",
                detail = okDetail(facts),
                findings = sorted,
                completeness = unchecked,
            )
        }

        // The title and detail are copied verbatim from this finding; the verdict adds no text of
        // its own.
        val head = actionable.first()
        return Verdict(
            level = head.level,
            culprit = head.culprit,
            title = head.title,
            detail = head.detail,
            findings = sorted,
            completeness = unchecked,
        )
    }

    // ---- Подавление производных находок ---------------------------------

    /**
     * Без подключения к сети все прочие находки — лишь следствие. Остаются
     * только находки о самой связи и о телефоне (`link.*`, `host.*`).
     */
    private fun List<Finding>.suppressDownstream(): List<Finding> {
        // This is an early exit: without link.none the list is returned unchanged.
        if (none { it.id == "link.none" }) return this
        // These are prefix matches, so ids such as host.clock.small pass too. With link.none
        // present, linkRules has returned only that finding, so the link. prefix keeps just it
        // while every phoneRules finding survives.
        val keep = setOf("link.", "host.")
        return filter { f -> keep.any { f.id.startsWith(it) } }
    }

    private fun okDetail(f: Facts): String {
        // Speed is mentioned only when a download was measured and is strictly positive; a
        // measured 0.0 is dropped rather than printed.
        val rate = f.speed.down?.mbps?.takeIf { it > 0 }?.let { "скорость ${fmt1(it)} Мбит/с" }
        val rtt = f.internet?.avgMs?.let { "задержка ${fmt0(it)} мс" }
        val parts = listOfNotNull(rate, rtt)
        // Example: a download of 48.25 and avgMs 12.4 give ": скорость 48.3 Мбит/с, задержка 12
        // мс." (the separator follows the default locale). With neither value, the sentence just
        // ends with a period.
        val numbers = if (parts.isEmpty()) "." else ": ${parts.joinToString(", ")}."
        return "Связь ровная$numbers Если проблема повторяется, запустите проверку в тот момент, когда она есть."
    }

    /**
     * Что этот прогон проверить не смог или оценил лишь косвенно — чтобы
     * вердикт не читали так, будто проверено всё.
     */
    private fun completeness(f: Facts): List<String> {
        // The notes are independent, so several can appear in one run, and they keep the order of
        // the checks below.
        val out = mutableListOf<String>()

        val gwPing = f.gateway
        // Only the silent-but-alive router is a caveat. A router silent on ICMP and dead on TCP
        // becomes the gw.dead finding instead.
        if (gwPing.present && gwPing.icmpSilent && gwPing.aliveByTcp) {
            out += "Роутер не отвечает на пинг (так настроены многие прошивки), " +
                "поэтому участок до роутера оценён косвенно."
        }
        // A single unavailable trace is enough to add this note, even if other traces ran.
        if (f.traces.any { !it.available }) {
            out += "Трассировка на этом телефоне недоступна: системная команда ping не умеет " +
                "ограничивать TTL."
        }
        // When f.quick is set, an unchecked MTU is not mentioned here, and mtuRules also stays
        // silent on it.
        if (!f.mtu.checked && !f.quick) {
            out += "Размер пакета (MTU) проверить не удалось — команда ping в этой прошивке " +
                "не умеет запрещать фрагментацию."
        }
        // This mirrors the nat.vpn finding, so an active VPN appears both as a caveat and as an
        // INFO finding.
        if (f.link.vpnActive) {
            out += "Трафик идёт через VPN — все замеры относятся к туннелю, а не к линии " +
                "провайдера."
        }
        // Added for every Wi-Fi run, whatever else was measured.
        if (f.link.transport == Transport.WIFI) {
            out += "Имя сети и соседние точки не читаются: за ними Android требует доступ к " +
                "местоположению, и мы его не спрашиваем. Помехи в эфире разбирает отдельное " +
                "приложение «Проверка Wi-Fi»."
        }
        return out
    }

    // ---- 1. Связь с телефоном -------------------------------------------

    private fun linkRules(f: Facts): List<Finding> {
        val l = f.link
        // An absent link yields only link.none. Its order 10 is the lowest of all findings, and
        // its id makes suppressDownstream drop everything outside link. and host.
        if (!l.present) {
            return listOf(
                Finding(
                    "link.none", Level.BAD, Culprit.PHONE,
                    "Нет подключения к сети",
                    "Телефон не подключён ни к Wi-Fi, ни к мобильному интернету. " +
                        "Включите передачу данных или Wi-Fi.",
                    order = 10,
                ),
            )
        }

        // The branches below form a priority chain, so at most one address finding is produced:
        // APIPA first, then no IPv4 and no global IPv6, then a missing gateway.
        val out = mutableListOf<Finding>()

        // APIPA и просто «нет адреса» чинятся по-разному, поэтому это разные находки.
        if (l.apipa) {
            out += Finding(
                "link.apipa", Level.BAD, Culprit.ROUTER,
                "Адрес не выдан (169.254.x.x)",
                "Телефон подключился к сети, но не получил адрес по DHCP. " +
                    "Обычно это зависший роутер или выключенный на нём DHCP.",
                order = 11,
            )
        } else if (l.ipv4 == null && l.ipv6Global.isEmpty()) {
            out += Finding(
                "link.noip", Level.BAD, Culprit.ROUTER,
                "У телефона нет адреса",
                "Сеть подключена, но адрес не назначен. Переподключитесь к сети " +
                    "или перезагрузите роутер.",
                order = 11,
            )
        } else if (l.gateway == null &&
            (l.transport == Transport.WIFI || l.transport == Transport.ETHERNET)
        ) {
            // A missing gateway is judged only on Wi-Fi and Ethernet; a cellular link without one
            // is not flagged. It is filed at WARN, unlike the two BAD findings above.
            out += Finding(
                "link.nogw", Level.WARN, Culprit.ROUTER,
                "В сети не задан шлюз",
                "Адрес есть, а выхода из локальной сети нет: проверьте настройки сети — " +
                    "скорее всего, адрес прописан вручную и неполно.",
                order = 12,
            )
        }
        // The list is empty when the link has a usable address and, on Wi-Fi or Ethernet, a
        // gateway.
        return out
    }

    // ---- 2. Роутер -------------------------------------------------------

    private fun gatewayRules(f: Facts): List<Finding> {
        val gw = f.gateway
        // Without gateway facts this group reports nothing.
        if (!gw.present) return emptyList()

        val wifi = f.link.transport == Transport.WIFI
        // On Wi-Fi, loss is blamed on the radio; on any other transport it is blamed on the
        // router. gw.dead below ignores this and always names the router.
        val culprit = if (wifi) Culprit.WIFI else Culprit.ROUTER

        // The only dead case is silence on ping together with failure over TCP. The early return
        // skips the loss checks.
        if (gw.icmpSilent && !gw.aliveByTcp) {
            return listOf(
                Finding(
                    "gw.dead", Level.BAD, Culprit.ROUTER,
                    "Роутер не отвечает",
                    "Ни пинг, ни соединение с роутером не проходят. Переподключитесь к сети, " +
                        "а если не поможет — перезагрузите роутер.",
                    order = 14,
                ),
            )
        }
        if (gw.icmpSilent) {
            // Роутер жив по TCP, но молчит на пинг: потери до него измерить нечем.
            return emptyList()
        }

        // A missing ping result counts as zero loss, so it never produces a loss finding here.
        val loss = gw.ping?.lossPct ?: 0.0
        // BAD is tested before WARN, so at most one tier fires. Loss below LOSS_WARN_PCT yields
        // nothing.
        return when {
            loss >= Thresholds.LOSS_BAD_PCT -> listOf(
                Finding(
                    "gw.loss", Level.BAD, culprit,
                    "Потери до роутера ${fmt0(loss)}%",
                    if (wifi) "Теряется связь между телефоном и роутером. Подойдите ближе, " +
                        "уберите препятствия или перейдите на 5 ГГц."
                    else "Теряется связь на участке до роутера.",
                    order = 15,
                ),
            )
            loss >= Thresholds.LOSS_WARN_PCT -> listOf(
                Finding(
                    "gw.loss.small", Level.WARN, culprit,
                    "Небольшие потери до роутера (${fmt1(loss)}%)",
                    "Немного, но заметно в разговорах и играх.",
                    order = 16,
                ),
            )
            else -> emptyList()
        }
    }

    // ---- 3. Телефон и прокси --------------------------------------------

    private fun phoneRules(f: Facts): List<Finding> {
        val out = mutableListOf<Finding>()

        // Any non-null proxy is flagged, and its string form is shown to the user as is.
        f.link.proxy?.let { proxy ->
            out += Finding(
                "host.proxy", Level.WARN, Culprit.PHONE,
                "В сети настроен прокси",
                "Весь трафик идёт через $proxy. Если вы его не настраивали, снимите прокси " +
                    "в настройках этой сети Wi-Fi.",
                order = 18,
            )
        }

        // The sign of the skew is ignored, so a clock that runs ahead and one that lags are judged
        // by the same absolute value.
        f.host.clockSkewSec?.let { skew ->
            when {
                // The BAD message converts to minutes. Example: a skew of -930 s gives 930 / 60 =
                // 15.5, which fmt0 prints as 16.
                abs(skew) >= Thresholds.CLOCK_SKEW_BAD_SEC -> out += Finding(
                    "host.clock", Level.BAD, Culprit.PHONE,
                    "Часы телефона сбиты",
                    "Расхождение ${fmt0(abs(skew) / 60)} мин. Из-за этого перестают проверяться " +
                        "сертификаты, и часть сайтов и приложений не работает. Включите " +
                        "автоматическое время.",
                    order = 18,
                )
                // The lower tier is filed at Level.INFO rather than WARN, and its message stays in
                // seconds.
                abs(skew) >= Thresholds.CLOCK_SKEW_WARN_SEC -> out += Finding(
                    "host.clock.small", Level.INFO, Culprit.PHONE,
                    "Часы телефона немного расходятся",
                    "Расхождение ${fmt0(abs(skew))} с.",
                    order = 24,
                )
            }
        }

        // Only an explicit reachable == false fires; null is not treated as a failure. A missing
        // hostname leaves the quoted name out of the message.
        if (f.link.privateDns.active && f.link.privateDns.reachable == false) {
            val host = f.link.privateDns.hostname?.let { "«$it»" }.orEmpty()
            out += Finding(
                "host.privatedns", Level.BAD, Culprit.PHONE,
                "Частный DNS включён и не работает",
                "В настройках телефона задан частный DNS $host, а достучаться до него не получается. " +
                    "Android в этом случае не разрешает имена вовсе: связь есть, а не работает ничего. " +
                    "Выключите частный DNS или верните значение «Автоматически».",
                order = 19,
            )
        }

        // Only an explicit true counts. Its order 56 ties with cert.untrusted from filteringRules,
        // and the stable sort keeps this one ahead of it.
        if (f.host.tlsIntercepted == true) {
            out += Finding(
                "host.tlsmitm", Level.WARN, Culprit.PHONE,
                "Трафик HTTPS расшифровывается",
                "Сертификаты подписаны корнем, которого нет в обычном хранилище: так работают " +
                    "корпоративные профили и «родительский контроль». Пароли в такой сети вводить не стоит.",
                order = 56,
            )
        }

        return out
    }

    // ---- 4. Радиоэфир ----------------------------------------------------

    private fun wifiRules(f: Facts): List<Finding> {
        // Runs only on Wi-Fi with Wi-Fi details present; otherwise there are no findings.
        if (f.link.transport != Transport.WIFI) return emptyList()
        val w = f.link.wifi ?: return emptyList()
        val out = mutableListOf<Finding>()

        // The receive rate is preferred, and the negotiated link speed is used when the receive
        // rate is unknown.
        val phyRx = w.rxSpeedMbps ?: w.linkSpeedMbps
        val down = f.speed.down?.mbps
        // This when has no else, so at most one finding is added, and wifi.slow takes precedence
        // over wifi.weak.
        when {
            // wifi.slow needs a low PHY rate, a measured download, and that download falling below
            // the PHY rate multiplied by WIFI_SPEED_RATIO.
            phyRx != null && down != null && phyRx < Thresholds.WIFI_RATE_LOW_MBPS &&
                down < phyRx * Thresholds.WIFI_SPEED_RATIO -> out += Finding(
                "wifi.slow", Level.WARN, Culprit.WIFI,
                "Wi-Fi не вытягивает",
                "С роутером связь на $phyRx Мбит/с, а закачка идёт ${fmt1(down)} Мбит/с. " +
                    "Ближе к роутеру или на 5 ГГц будет быстрее.",
                order = 24,
            )
            // An unknown PHY rate counts as 0, so a weak RSSI alone is enough when no rate is
            // reported.
            w.rssiDbm != null && w.rssiDbm <= Thresholds.WIFI_RSSI_WEAK_DBM &&
                (phyRx ?: 0) < Thresholds.WIFI_RATE_LOW_MBPS -> out += Finding(
                "wifi.weak", Level.INFO, Culprit.WIFI,
                "Сигнал Wi-Fi слабый (${w.rssiDbm} дБм)",
                "Пока скорости хватает, но при загрузке канала начнутся обрывы.",
                order = 26,
            )
        }

        return out
    }

    // ---- 5. Выход из своей сети ------------------------------------------

    private fun reachRules(f: Facts): List<Finding> {
        // Without internet ping facts this group cannot decide and reports nothing.
        val net = f.internet ?: return emptyList()

        // A missing gateway ping counts as 100% loss here, so an unmeasured router is not
        // considered healthy. qualityRules uses the opposite default.
        val gwOk = f.gateway.present && !f.gateway.icmpSilent && (f.gateway.ping?.lossPct ?: 100.0) < Thresholds.LOSS_BAD_PCT
        // A null download counts as 0.0, so only a measured positive rate proves that traffic
        // flows.
        val downFlows = (f.speed.down?.mbps ?: 0.0) > 0.0
        // Интернет считается пропавшим, только если молчат и пинг, и закачка,
        // и TCP-проба, и системный DNS.
        val netAlive = net.answered || downFlows

        // sent > 0 stops a run that sent no pings from being read as an outage. A null tcpProbe
        // counts as unanswered.
        if (!netAlive && net.sent > 0 && f.tcpProbe?.answered != true && !f.dns.systemOk) {
            val mobile = f.link.transport == Transport.CELLULAR
            // Example: on Wi-Fi, with the gateway answering ping below LOSS_BAD_PCT loss, the
            // provider is blamed. If the gateway is silent on ICMP, gwOk is false and the router
            // is blamed. On cellular the mobile network is blamed regardless of the gateway.
            val culprit = when {
                mobile -> Culprit.MOBILE
                gwOk   -> Culprit.PROVIDER
                else   -> Culprit.ROUTER
            }
            // The else branch serves Culprit.ROUTER, the only value left from the when above.
            val detail = when (culprit) {
                Culprit.MOBILE ->
                    "Телефон в мобильной сети, но данные не ходят. Проверьте, включена " +
                        "ли передача данных и не кончился ли пакет."
                Culprit.PROVIDER ->
                    "Роутер отвечает, а дальше него ничего не проходит — похоже на обрыв со стороны провайдера."
                else ->
                    "Не проходит ни пинг, ни закачка. Начните с перезагрузки роутера."
            }
            // order 13 places this right after the link findings and ahead of gw.dead at 14 within
            // the same level.
            return listOf(
                Finding(
                    "net.down", Level.BAD, culprit,
                    "Интернета нет",
                    detail,
                    order = 13,
                ),
            )
        }
        return emptyList()
    }

    // ---- 6. Качество канала ----------------------------------------------

    private fun qualityRules(f: Facts): List<Finding> {
        // Every finding in this group blames the mobile network on cellular and the provider on
        // any other transport.
        val net = f.internet ?: return emptyList()
        val out = mutableListOf<Finding>()
        val mobile = f.link.transport == Transport.CELLULAR
        val culprit = if (mobile) Culprit.MOBILE else Culprit.PROVIDER

        // «Роутер чистый, снаружи грязно» — иначе мы обвиним провайдера там,
        // где шумит собственный Wi-Fi. Роутер, молчащий на ICMP, считается чистым.
        val gwClean = f.gateway.icmpSilent || (f.gateway.ping?.lossPct ?: 0.0) < Thresholds.LOSS_WARN_PCT
        // Loss beyond the router is judged only when the router leg is clean and at least one ping
        // came back; a total blackout is left to reachRules.
        val lossOut = net.lossPct
        // BAD is tested first, so the WARN tier fires only for loss between the two thresholds.
        when {
            gwClean && net.answered && lossOut >= Thresholds.LOSS_BAD_PCT -> out += Finding(
                "net.loss", Level.BAD, culprit,
                "Потери до интернета ${fmt0(lossOut)}%",
                if (mobile) "Столько теряет мобильная сеть. Так бывает на краю покрытия " +
                    "и в перегруженной соте."
                else "До роутера потерь нет, а дальше есть — теряет линия провайдера. " +
                    "Это та цифра, которую стоит назвать в поддержке.",
                order = 28,
            )
            gwClean && net.answered && lossOut >= Thresholds.LOSS_WARN_PCT -> out += Finding(
                "net.loss.small", Level.WARN, culprit,
                "Небольшие потери до интернета (${fmt1(lossOut)}%)",
                "Столько уже слышно в разговоре и заметно в игре.",
                order = 29,
            )
        }

        // The jitter, RTT and hop checks do not depend on gwClean, so they can fire even when the
        // router leg is lossy.
        net.jitterMs?.let { jitter ->
            if (jitter >= Thresholds.JITTER_BAD_MS) out += Finding(
                "net.jitter", Level.WARN, culprit,
                "Задержка скачет (разброс ${fmt0(jitter)} мс)",
                "От этого рвутся звонки и подвисает видео, даже когда средняя задержка " +
                    "выглядит приличной.",
                order = 30,
            )
        }

        net.avgMs?.let { avg ->
            val limit = if (mobile) Thresholds.RTT_BAD_MOBILE_MS else Thresholds.RTT_BAD_MS
            if (avg >= limit) out += Finding(
                "net.rtt", Level.WARN, culprit,
                "Большая задержка до сервера в России (${fmt0(avg)} мс)",
                if (mobile) "Для мобильной сети это много: похоже на перегруженную соту."
                else "Для домашнего интернета это много: либо трафик идёт кружным путём, " +
                    "либо канал перегружен.",
                order = 31,
            )
        }

        // Only the first trace that shows persistent loss contributes. A hop without an IP is
        // described as having no address.
        firstPersistentLossHop(f.traces)?.let { hop ->
            out += Finding(
                "net.hop", Level.WARN, culprit,
                "Потери начинаются на ${hop.ttl}-м узле",
                "Узел ${hop.ip ?: "без адреса"} и всё, что за ним, отвечает с потерями. " +
                    "Промежуточные узлы, которые просто молчат, здесь не считаются.",
                order = 32,
            )
        }

        return out
    }

    /**
     * Первый узел, начиная с которого потери идут сплошняком: и сам, и все
     * дальше него. Одиночный узел с потерями посреди пути не в счёт.
     */
    fun firstPersistentLossHop(traces: List<TraceFacts>): HopFacts? {
        // Traces are scanned in list order, and the first match wins. A trace counts only if it
        // reached its target, has at least three hops and ends on a lossy hop. Example, with L
        // marking loss at or above LOSS_WARN_PCT: for hops [ok, L, ok, L, L], index 1 is rejected
        // because index 2 recovers, and index 3 is returned.
        for (trace in traces) {
            if (!trace.reached || trace.hops.size < 3) continue
            val hops = trace.hops
            if (hops.last().lossPct < Thresholds.LOSS_WARN_PCT) continue
            // The loop stops before the last hop. A trace whose only lossy hop is the final one
            // therefore returns nothing for that trace, and the scan moves on.
            for (i in 0 until hops.size - 1) {
                if (hops[i].lossPct < Thresholds.LOSS_WARN_PCT) continue
                if (hops.drop(i).all { it.lossPct >= Thresholds.LOSS_WARN_PCT }) return hops[i]
            }
        }
        // Returns null when no trace qualifies, including for an empty list.
        return null
    }

    // ---- 7. Под нагрузкой ------------------------------------------------

    private fun loadRules(f: Facts): List<Finding> {
        val out = mutableListOf<Finding>()

        // Only a measured rise is judged. BAD is tested before WARN, so at most one bufferbloat
        // finding is added.
        f.speed.bufferbloatMs?.let { rise ->
            when {
                rise >= Thresholds.BLOAT_BAD_MS -> out += Finding(
                    "load.bloat", Level.BAD, Culprit.LOAD,
                    "При загрузке канала задержка растёт на ${fmt0(rise)} мс",
                    "Это и есть «интернет глючит» при хорошей скорости: пока что-то качается, " +
                        "звонки и игры захлёбываются. Лечится ограничением закачек или «умной " +
                        "очередью» (SQM) на роутере.",
                    order = 34,
                )
                rise >= Thresholds.BLOAT_WARN_MS -> out += Finding(
                    "load.bloat.mid", Level.WARN, Culprit.LOAD,
                    "Задержка под нагрузкой растёт на ${fmt0(rise)} мс",
                    "Заметно в разговорах и играх, когда параллельно идёт закачка.",
                    order = 35,
                )
            }
        }

        // Reported whenever background traffic was seen, independently of the measured numbers.
        if (f.host.trafficBusy) {
            out += Finding(
                "load.traffic", Level.INFO, Culprit.LOAD,
                "Во время проверки телефон качал что-то ещё",
                "Фоновая закачка занижает результат. Дождитесь её окончания и повторите проверку.",
                order = 36,
            )
        }

        return out
    }

    // ---- 8. Скорость -----------------------------------------------------

    private fun speedRules(f: Facts): List<Finding> {
        val out = mutableListOf<Finding>()
        // No download measurement means no speed findings; the early return hands back the
        // still-empty list.
        val down = f.speed.down ?: return out
        val mbps = down.mbps
        val tariff = f.speed.tariffMbps
        val mobile = f.link.transport == Transport.CELLULAR
        // Here only an answered ping counts as a live connection; a flowing download alone is not
        // enough, unlike in reachRules.
        val netAlive = f.internet?.answered == true

        // speed.dead takes precedence; speed.short is checked only when the dead case did not
        // match.
        when {
            // The mobile hint is appended as an if-expression that adds an empty string on other
            // links. fmt2 keeps small rates readable: 0.125 prints as 0.13.
            mbps < Thresholds.SPEED_DEAD_MBPS && netAlive -> out += Finding(
                "speed.dead", Level.BAD,
                if (mobile) Culprit.MOBILE else Culprit.PROVIDER,
                "Скорость почти нулевая",
                "Закачка идёт ${fmt2(mbps)} Мбит/с при живом соединении." +
                    if (mobile) " На мобильной сети так выглядит исчерпанный пакет трафика: " +
                        "оператор режет скорость до минимума." else "",
                order = 33,
            )
            // A null or non-positive tariff skips the comparison, and cellular links are never
            // compared against a tariff.
            tariff != null && tariff > 0 && mbps < tariff * Thresholds.TARIFF_SHORTFALL && !mobile -> out += Finding(
                "speed.short", Level.WARN, Culprit.PROVIDER,
                "Скорость ниже тарифа: ${fmt0(mbps)} из ${fmt0(tariff)} Мбит/с",
                "Померьте ещё раз рядом с роутером и без параллельных закачек; " +
                    "если недобор останется — это вопрос к провайдеру.",
                order = 37,
            )
        }
        return out
    }

    // ---- 9. Размер пакета (MTU) -------------------------------------------

    private fun mtuRules(f: Facts): List<Finding> {
        val mtu = f.mtu
        // An unchecked MTU produces no finding here; completeness mentions it instead on non-quick
        // runs.
        if (!mtu.checked) return emptyList()
        // A blackhole is reported on its own, and any low MTU value is then not reported.
        if (mtu.blackhole) {
            return listOf(
                Finding(
                    "mtu.blackhole", Level.BAD, Culprit.PROVIDER,
                    "Большие пакеты пропадают молча",
                    "Кто-то по пути отбрасывает крупные пакеты и не сообщает об этом. " +
                        "Симптом обманчивый: лёгкие страницы открываются, а тяжёлые и файлы " +
                        "виснут на середине.",
                    order = 38,
                ),
            )
        }
        // A checked run with a null value, or one at or above MTU_LOW, yields nothing.
        mtu.mtu?.let { v ->
            if (v < Thresholds.MTU_LOW) {
                return listOf(
                    Finding(
                        "mtu.low", Level.WARN, Culprit.PROVIDER,
                        "Путь пропускает пакеты не больше $v байт",
                        "Обычно это 1500, с PPPoE или VPN — 1492 и чуть меньше. " +
                            "Ниже 1300 часть сайтов и загрузок начинает вести себя странно: " +
                            "лёгкие страницы открываются, тяжёлые виснут.",
                        order = 39,
                    ),
                )
            }
        }
        return emptyList()
    }

    // ---- 10. DNS ----------------------------------------------------------

    private fun dnsRules(f: Facts): List<Finding> {
        val out = mutableListOf<Finding>()
        val dns = f.dns

        // The DNS checks below are independent, so one run can yield several DNS findings. A
        // failed system lookup is blamed on the router.
        if (!dns.systemOk) {
            out += Finding(
                "dns.fail", Level.BAD, Culprit.ROUTER,
                "Имена сайтов не разрешаются",
                "Телефон не может превратить имя сайта в адрес. Сайты не открываются, " +
                    "хотя связь может быть в порядке.",
                order = 42,
            )
        }

        // Only the system resolver's response time is judged here.
        dns.systemMs?.let { ms ->
            if (ms >= Thresholds.DNS_VERY_SLOW_MS) out += Finding(
                "dns.slow", Level.WARN, Culprit.ROUTER,
                "DNS отвечает медленно (${fmt0(ms)} мс)",
                "Каждый новый сайт открывается с этой задержкой.",
                order = 43,
            )
        }

        if (dns.intercepted) {
            out += Finding(
                "dns.hijack", Level.WARN, Culprit.FILTER,
                "Запросы к чужому DNS перехватываются",
                "На публичный DNS-сервер отвечает не он: запросы по порту 53 заворачивает " +
                    "кто-то по дороге. Настройка «другого DNS» в такой сети не работает.",
                order = 44,
            )
        }

        // At most three mismatched names are listed, joined by commas.
        if (dns.mismatches.isNotEmpty()) {
            out += Finding(
                "dns.mismatch", Level.WARN, Culprit.FILTER,
                "Ответы DNS расходятся",
                "Разные серверы отдают разные адреса для ${dns.mismatches.take(3).joinToString(", ") { it.name }}. " +
                    "Так выглядит подмена ответа по дороге — обычно ради страницы-заглушки.",
                order = 45,
            )
        }

        // Only an explicit true counts; null leaves DoH unreported.
        if (dns.dohBlocked == true) {
            out += Finding(
                "dns.doh", Level.INFO, Culprit.FILTER,
                "Защищённый DNS (DoH) не проходит",
                "Обычный DNS работает, а зашифрованный закрыт. Браузеры с включённым " +
                    "«безопасным DNS» в этой сети открывать сайты не будут.",
                order = 47,
            )
        }
        return out
    }

    // ---- 11. Цензура / фильтрация ----------------------------------------

    private fun filteringRules(f: Facts): List<Finding> {
        val out = mutableListOf<Finding>()
        val targets = f.filtering.targets
        // All lists filter the same targets, so one target can fall into several lists unless a
        // filter below excludes the overlap.
        val reset = targets.filter { it.filtered }
        val block = targets.filter { it.blockPage }
        val russianCa = targets.filter { it.russianCa }
        // Untrusted or mismatched certificates count only when a Russian CA or a block page does
        // not already explain them, so such targets are reported once, under their own finding.
        val badCert = targets.filter {
            (it.outcome == "certUntrusted" || it.outcome == "certMismatch") && !it.russianCa && !it.blockPage
        }
        // Timeouts on targets already marked filtered are excluded, so one target is not reported
        // both as reset and as silent.
        val timedOut = targets.filter {
            (it.outcome == "timeout" || it.outcome == "tcpTimeout") && !it.filtered
        }

        when {
            // Reaching FILTERED_MANY resets lists up to four labels. Exactly one or two resets
            // give an INFO finding that names only the first.
            reset.size >= Thresholds.FILTERED_MANY -> out += Finding(
                "filter.many", Level.WARN, Culprit.FILTER,
                "Фильтрация по имени сайта (${reset.size} из ${targets.size})",
                "Не пускает: ${reset.take(4).joinToString(", ") { it.label }}. " +
                    "Соединение устанавливается, а рвётся ровно в тот момент, когда называется " +
                    "имя сайта. Ваш интернет при этом исправен.",
                order = 50,
            )
            reset.size in 1..2 -> out += Finding(
                "filter.one", Level.INFO, Culprit.FILTER,
                "«${reset.first().label}» не пускает фильтр",
                "Соединение рвётся на имени сайта. Это не поломка интернета и не вина вашего оборудования.",
                order = 58,
            )
        }

        if (block.isNotEmpty()) out += Finding(
            "filter.stub", Level.INFO, Culprit.FILTER,
            "Вместо сайта отдаётся страница-заглушка",
            "Так отвечают ${block.take(3).joinToString(", ") { it.label }}.",
            order = 59,
        )

        // Three or more silent targets are blamed on filtering only while at least one target is
        // not in the timed-out list; when every target of three or more times out, nothing is
        // reported here. Exactly one timeout gives resource.down, and exactly two give nothing.
        if (timedOut.size >= 3 && timedOut.size < targets.size) out += Finding(
            "filter.silent", Level.WARN, Culprit.FILTER,
            "Часть сервисов молчит (${timedOut.size})",
            "Не отвечают: ${timedOut.take(4).joinToString(", ") { it.label }}. Остальные " +
                "работают, значит дело не в канале: до этих адресов трафик не доходит.",
            order = 51,
        ) else if (timedOut.size == 1) out += Finding(
            "resource.down", Level.INFO, Culprit.RESOURCE,
            "«${timedOut.first().label}» не отвечает",
            "Остальные сервисы работают — похоже, дело в самом сервисе, а не в вашем интернете.",
            order = 60,
        )

        // Russian-CA targets are filed as INFO and blamed on the phone, not on filtering.
        if (russianCa.isNotEmpty()) out += Finding(
            "cert.russian", Level.INFO, Culprit.PHONE,
            "Сайты с сертификатом российского УЦ",
            "${russianCa.take(3).joinToString(", ") { it.label }}: сертификат выдан российским " +
                "удостоверяющим центром, которого телефон не знает. Это не блокировка — " +
                "нужен корневой сертификат с «Госуслуг» либо отечественный браузер.",
            order = 57,
        )

        if (badCert.isNotEmpty()) out += Finding(
            "cert.untrusted", Level.WARN, Culprit.FILTER,
            "Сертификат не тот, что должен быть",
            "У ${badCert.take(3).joinToString(", ") { it.label }} сертификат не проходит проверку. " +
                "Так выглядит подмена трафика по дороге.",
            order = 56,
        )

        // Only an explicit false counts; null means QUIC was not tested.
        if (f.filtering.quicAvailable == false) out += Finding(
            "filter.quic", Level.WARN, Culprit.FILTER,
            "UDP/443 (QUIC) не проходит",
            "Браузеры и приложения сначала пробуют этот протокол и ждут тайм-аута — " +
                "отсюда «видео буферизуется» и «страницы открываются со второго раза» " +
                "при отличной скорости.",
            order = 54,
        )

        // Filed at order 17, next to the link and router findings, with the router as culprit.
        if (f.filtering.captiveIntercepted == true) out += Finding(
            "filter.captive", Level.WARN, Culprit.ROUTER,
            "Сеть требует входа через страницу",
            "Обычный HTTP перехватывается и уводится на страницу входа. Так работают " +
                "гостевые сети и точки доступа в кафе.",
            order = 17,
        )

        // Ресурсы, с которых закачка идёт заметно медленнее, чем с нашего сервера.
        for (t in f.filtering.throughput.filter { it.throttled }) {
            // The id embeds the resource id, so each throttled resource gets its own finding; all
            // of them share order 62.
            out += Finding(
                "filter.throttle.${t.id}", Level.WARN, Culprit.FILTER,
                "Замедлен ${t.label}",
                "С него закачка идёт ${fmt1(t.mbps)} Мбит/с при ${fmt0(t.baseMbps)} Мбит/с с нашего сервера. " +
                    "Канал у вас быстрый — режут именно этот ресурс.",
                order = 62,
            )
        }

        return out
    }

    // ---- 12. CGNAT и двойной NAT ------------------------------------------

    private fun natRules(f: Facts): List<Finding> {
        val out = mutableListOf<Finding>()
        val nat = f.nat
        val mobile = f.link.transport == Transport.CELLULAR

        // carrierNat takes precedence over doubleNat, and the else branch means at most one NAT
        // finding is added.
        if (nat.carrierNat) out += Finding(
            "nat.carrier", Level.INFO,
            if (mobile) Culprit.MOBILE else Culprit.PROVIDER,
            "Адрес «серый», за общим NAT",
            if (mobile)
                "Для мобильного интернета это норма: наружу телефон выходит через общий " +
                    "адрес оператора. Проброс портов и прямые подключения к телефону " +
                    "работать не будут."
            else
                "Наружу дом выходит через общий адрес провайдера. Проброс портов, " +
                    "домашние камеры и часть игр так работать не будут — нужен «белый» адрес.",
            order = 70,
        ) else if (nat.doubleNat) out += Finding(
            "nat.double", Level.INFO, Culprit.ROUTER,
            "В сети два роутера подряд",
            "Адрес роутера и адрес, видимый снаружи, разные. Двойной NAT мешает пробросам портов и играм.",
            order = 71,
        )

        // Independent of the NAT type; completeness also lists an active VPN as a caveat.
        if (f.link.vpnActive) out += Finding(
            "nat.vpn", Level.INFO, Culprit.PHONE,
            "Трафик идёт через VPN",
            "Все замеры относятся к туннелю, а не к линии провайдера. " +
                "Для проверки самой линии отключите VPN.",
            order = 72,
        )

        return out
    }

    /**
     * All three helpers format in the default locale with half-up rounding, so the separator may
     * be a comma. For example, fmt0(2.5) gives "3" and fmt1(48.25) gives "48.3".
     */
    private fun fmt0(v: Double): String = "%.0f".format(v)
    private fun fmt1(v: Double): String = "%.1f".format(v)
    private fun fmt2(v: Double): String = "%.2f".format(v)
}
