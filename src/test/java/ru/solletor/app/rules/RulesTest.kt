/*
 * Starts from a healthy home Wi-Fi run and changes one part of Facts at a time, then checks
 * RulesEngine's finding ids and their order, levels, culprit, title and completeness, its search
 * for the first hop of lasting loss, and Advice's tips and support line. The expected values pin
 * thresholds such as 60% of the tariff and which findings are suppressed once the link is down.
 */
package ru.solletor.app.rules

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the verdict rests on: RulesEngine's branches, suppression and order, and Advice. */
class RulesTest {
    /**
     * rttsMs holds one time per received packet, so a ping with nothing received carries no times.
     */
    private fun ping(target: String, sent: Int, received: Int, rtt: Double = 20.0) =
        PingFacts(target, sent = sent, received = received, method = PingMethod.ICMP, rttsMs = List(received) { rtt })

    /** A healthy home Wi-Fi run. */
    private fun healthy(transport: Transport = Transport.WIFI) = Facts(
        link = LinkFacts(true, transport, ipv4 = "192.168.1.5", gateway = "192.168.1.1"),
        gateway = GatewayFacts(true, "192.168.1.1", ping("192.168.1.1", 10, 10, 2.0)),
        internet = ping("ya.ru", 30, 30),
        tcpProbe = ping("ya.ru", 8, 8),
        speed = SpeedFacts(down = TransferFacts(50_000_000, 4.0, 100.0), up = TransferFacts(mbps = 40.0)),
        mtu = MtuFacts(checked = true, mtu = 1500),
    )

    /**
     * Ids come in the engine's order, so list comparisons also check the order.
     */
    private fun ids(facts: Facts) = RulesEngine.evaluate(facts).findings.map { it.id }

    @Test
    fun aHealthyRunIsOkAndInfoNeverPicksTheVerdict() {
        // The carrier-NAT finding is reported, yet level stays OK and culprit NONE, so an info
        // finding does not pick the verdict.
        val verdict = RulesEngine.evaluate(healthy().copy(nat = NatFacts(true, "100.64.0.9", "100.64.0.9", carrierNat = true)))
        assertEquals(Level.OK, verdict.level)
        assertEquals(Culprit.NONE, verdict.culprit)
        assertEquals("Ничего сломанного не нашлось", verdict.title)
        assertEquals(listOf("nat.carrier"), verdict.findings.map { it.id })
    }

    @Test
    fun withoutALinkOnlyLinkAndHostFindingsStay() {
        val facts = healthy().copy(
            link = LinkFacts(false, proxy = "10.0.0.1:3128"),
            dns = DnsFacts(systemOk = false),
        )
        // With the link down the failing DNS adds nothing; only the link finding and the host
        // proxy remain, and the culprit is the phone.
        assertEquals(listOf("link.none", "host.proxy"), ids(facts))
        assertEquals(Culprit.PHONE, RulesEngine.evaluate(facts).culprit)
    }

    @Test
    fun theMostSevereFindingWithTheLowestOrderDecides() {
        // The gateway answers 18 of 20 pings, 10% loss; its finding leads ahead of the DNS and
        // QUIC ones and sets the culprit to Wi-Fi.
        val facts = healthy().copy(
            gateway = GatewayFacts(true, "192.168.1.1", ping("192.168.1.1", 20, 18)),
            dns = DnsFacts(systemOk = false),
            filtering = FilteringFacts(quicAvailable = false),
        )
        val verdict = RulesEngine.evaluate(facts)
        assertEquals("gw.loss", verdict.findings.first().id)
        assertEquals(Culprit.WIFI, verdict.culprit)
        assertEquals(listOf(Level.BAD, Level.BAD, Level.WARN), verdict.findings.map { it.level })
    }

    @Test
    fun noInternetBlamesTheCarrierTheProviderOrTheRouter() {
        // Nothing reaches ya.ru by ping or TCP and DNS fails while the gateway answers all pings,
        // so the provider is blamed.
        val silent = healthy().copy(
            internet = ping("ya.ru", 30, 0), tcpProbe = ping("ya.ru", 8, 0),
            speed = SpeedFacts(), dns = DnsFacts(systemOk = false),
        )
        assertEquals(Culprit.PROVIDER, RulesEngine.evaluate(silent).culprit)
        // A gateway alive only by TCP moves the blame to the router, and a cellular link moves it
        // to the carrier.
        assertEquals(Culprit.ROUTER, RulesEngine.evaluate(silent.copy(gateway = GatewayFacts(true, "192.168.1.1", aliveByTcp = true))).culprit)
        val mobile = silent.copy(link = silent.link.copy(transport = Transport.CELLULAR))
        assertEquals(Culprit.MOBILE, RulesEngine.evaluate(mobile).culprit)
        // a TCP probe that answers rules out an outage
        assertFalse("net.down" in ids(silent.copy(tcpProbe = ping("ya.ru", 8, 1))))
    }

    @Test
    fun theTariffShortfallNeedsUnderSixtyPercentAndNoCellular() {
        // 100 of 200 Mbit/s is 50%, under 60%, giving the shortfall and its title; 100 of 160 is
        // 62.5%, so no finding.
        val short = healthy().copy(speed = healthy().speed.copy(tariffMbps = 200.0))
        assertEquals("Скорость ниже тарифа: 100 из 200 Мбит/с", RulesEngine.evaluate(short).title)
        assertFalse("speed.short" in ids(healthy().copy(speed = healthy().speed.copy(tariffMbps = 160.0))))
        val cellular = short.copy(link = short.link.copy(transport = Transport.CELLULAR))
        assertFalse("speed.short" in ids(cellular))
        // a near-zero download on a live line is the finding instead
        val dead = short.copy(speed = SpeedFacts(down = TransferFacts(mbps = 0.5), tariffMbps = 200.0))
        // At 0.5 Mbit/s down only speed.dead is left among the speed findings, with no shortfall
        // alongside.
        assertEquals(listOf("speed.dead"), ids(dead).filter { it.startsWith("speed.") })
    }

    @Test
    fun filteredSilentAndUntrustedTargetsAreTold() {
        fun target(id: String, outcome: String, filtered: Boolean = false, russianCa: Boolean = false) =
            TargetFacts(id, id, "$id.example", outcome = outcome, filtered = filtered, russianCa = russianCa)
        // Three working targets give the others something to be compared against: three resets
        // yield filter.many first, one reset yields filter.one, and three silent ones yield
        // filter.silent.
        val ok = List(3) { target("ok$it", "ok") }
        val resets = List(3) { target("r$it", "reset", filtered = true) }
        assertEquals("filter.many", RulesEngine.evaluate(healthy().copy(filtering = FilteringFacts(ok + resets))).findings.first().id)
        assertTrue("filter.one" in ids(healthy().copy(filtering = FilteringFacts(ok + resets.take(1)))))
        val silent = List(3) { target("s$it", "tcpTimeout") }
        assertTrue("filter.silent" in ids(healthy().copy(filtering = FilteringFacts(ok + silent))))
        // all silent is the channel, not a filter; one silent is the resource itself
        assertFalse("filter.silent" in ids(healthy().copy(filtering = FilteringFacts(silent))))
        assertTrue("resource.down" in ids(healthy().copy(filtering = FilteringFacts(ok + silent.take(1)))))
        val certs = listOf(target("ru", "certUntrusted", russianCa = true), target("mitm", "certMismatch"))
        // The two certificate failures yield exactly cert.untrusted then cert.russian, and the
        // working targets add no finding.
        assertEquals(listOf("cert.untrusted", "cert.russian"), ids(healthy().copy(filtering = FilteringFacts(ok + certs))))
    }

    @Test
    fun completenessNamesWhatTheRunCouldNotSee() {
        val quick = healthy().copy(quick = true, mtu = MtuFacts())
        // A quick run without an MTU check reports one gap; a full run without it and with a
        // gateway alive only by TCP reports three.
        assertEquals(1, RulesEngine.evaluate(quick).completeness.size)
        val full = healthy().copy(mtu = MtuFacts(), gateway = GatewayFacts(true, "192.168.1.1", aliveByTcp = true))
        assertEquals(3, RulesEngine.evaluate(full).completeness.size)
    }

    @Test
    fun lossCountsFromTheFirstHopWhereItNeverStops() {
        // Losses by TTL are 0, 3, 0, 2, 2: hop 2's loss ends at hop 3, while from hop 4 it lasts
        // to the end, so hop 4 is chosen.
        val hops = listOf(0.0, 3.0, 0.0, 2.0, 2.0).mapIndexed { i, loss -> HopFacts(i + 1, "10.0.0.${i + 1}", 10.0, loss) }
        assertEquals(4, RulesEngine.firstPersistentLossHop(listOf(TraceFacts("t", "t", hops = hops, reached = true)))?.ttl)
        // A trace that never reached its target gives no hop, and a clean last hop means no loss
        // lasts, so none either.
        assertNull(RulesEngine.firstPersistentLossHop(listOf(TraceFacts("t", "t", hops = hops, reached = false))))
        val clean = hops.dropLast(1) + HopFacts(5, "10.0.0.5", 10.0, 0.0)
        assertNull(RulesEngine.firstPersistentLossHop(listOf(TraceFacts("t", "t", hops = clean, reached = true))))
    }

    @Test
    fun adviceFollowsTheFindingsOnceEachAndAtMostEight() {
        fun verdict(vararg ids: String) = Verdict(
            Level.WARN, Culprit.FILTER, "", "", ids.map { Finding(it, Level.WARN, Culprit.FILTER, it) },
        )
        // The repeated id gives one tip, and the unknown id adds none beside it.
        assertEquals(1, Advice.advise(verdict("net.loss", "net.loss", "unknown")).size)
        assertTrue(Advice.advise(verdict("filter.throttle.cdn")).single().startsWith("Скорость с этого ресурса"))
        // An unknown id alone yields the "nothing to fix" tip.
        assertTrue(Advice.advise(verdict("unknown")).single().startsWith("Ничего чинить не нужно"))
        val many = verdict("link.none", "link.apipa", "link.noip", "link.nogw", "gw.dead", "gw.loss", "wifi.slow", "wifi.weak", "host.proxy")
        // Nine ids with their own tips are cut to MAX_ADVICE.
        assertEquals(Advice.MAX_ADVICE, Advice.advise(many).size)
    }

    @Test
    fun theSupportLineCarriesTheNumbers() {
        val facts = healthy()
        val line = Advice.supportLine(facts, RulesEngine.evaluate(facts))
        // Loss is 0 of 30, formatted through the same default-locale format as the engine may use,
        // so a comma-decimal locale still matches; 20 ms is the ping time, and 100 and 40 are the
        // speeds.
        assertEquals("потери ${"%.1f".format(0.0)}%; задержка 20 мс; скорость 100 Мбит/с вниз; 40 вверх", line)
        // Empty Facts produce the "no numbers collected" line instead.
        assertEquals("числа не собраны", Advice.supportLine(Facts(), RulesEngine.evaluate(Facts())))
    }
}
