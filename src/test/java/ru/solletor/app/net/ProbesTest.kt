/*
 * Feeds fixed inputs to the probes and checks what they read: ping replies and summaries,
 * single-hop replies, hand-built DNS answers, the target catalogue, TLS outcomes and NAT classes
 * from address triples. Most tests need no network; the spoofing check asks a local address where
 * no resolver answers, and the TLS test starts the stubs itself, since this class has no Phone
 * rule.
 */
package ru.solletor.app.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import ru.solletor.app.Phone

/** What the probes read: ping output, DNS messages, the catalogue and the NAT picture. */
class ProbesTest {
    @Test
    fun pingOutputGivesRttsAndCounts() {
        // The first two lines are one reply, once with a comma decimal and once marked DUP, yet
        // 21.5 appears once in the result; "time<1" is read as 1.0, and the counts come from the
        // summary line, not from counting replies.
        val out = """
            64 bytes from 1.1.1.1: icmp_seq=1 ttl=57 time=21,5 ms
            64 bytes from 1.1.1.1: icmp_seq=1 ttl=57 time=21.5 ms (DUP!)
            64 bytes from 1.1.1.1: icmp_seq=2 ttl=57 time<1 ms
            5 packets transmitted, 2 received, 60% packet loss
        """.trimIndent()
        val parsed = PingParser.parse(out)
        assertEquals(listOf(21.5, 1.0), parsed.rtts)
        assertEquals(5, parsed.transmitted)
        assertEquals(2, parsed.received)
        // Without a summary line received stays null, which keeps "no counts" apart from zero
        // received; a summary with 0 received is not answered.
        assertNull(PingParser.parse("ping: unknown host").received)
        assertFalse(PingParser.answered("2 packets transmitted, 0 received"))
    }

    @Test
    fun aHopIsTheTargetATtlExceededOrSilence() {
        // A reply from the target yields the address in parentheses rather than the host name,
        // plus its time; a TTL-exceeded line yields the router's address with no time; a summary
        // alone yields no address.
        val reached = PingParser.parseHop("64 bytes from host.example (8.8.4.4): icmp_seq=1 ttl=57 time=9.1 ms")
        assertEquals(PingParser.HopReply("8.8.4.4", true, 9.1), reached)
        val hop = PingParser.parseHop("From 10.0.0.1 icmp_seq=1 Time to live exceeded")
        assertEquals(PingParser.HopReply("10.0.0.1", false, null), hop)
        assertEquals(PingParser.HopReply(null, false, null), PingParser.parseHop("1 packets transmitted, 0 received"))
        // A local "message too long" error counts as fragmentation needed.
        assertTrue(PingParser.sawFragmentationNeeded("ping: local error: message too long, mtu=1492"))
    }

    @Test
    fun aDnsAnswerGivesItsAddressesAndCode() {
        // The answer reuses this query's header and question, so its id 0x1234 and name match.
        val query = Dns.buildQuery("vk.example", 0x1234)
        // the query with QR and RA set, one answer that points back at the question's name
        val answer = query.copyOf().also {
            // Byte 2 as 0x81 sets QR and RD, byte 3 as 0x80 sets RA with rcode 0, and byte 7 is
            // the low byte of ANCOUNT, giving one answer.
            it[2] = 0x81.toByte()
            it[3] = 0x80.toByte()
            // The appended record points at offset 12, the question's name, with type A, class IN,
            // TTL 60, length 4 and address 127.0.0.7.
            it[7] = 1
        } + byteArrayOf(0xC0.toByte(), 0x0C, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 7)
        val parsed = Dns.parseResponse(answer)
        assertEquals(listOf("127.0.0.7"), parsed.addresses)
        assertEquals(0, parsed.rcode)
        val nxdomain = query.copyOf().also {
            it[2] = 0x81.toByte()
            // A low nibble of 3 in byte 3 is rcode 3, NXDOMAIN, with no answers.
            it[3] = 0x83.toByte()
        }
        assertEquals(3, Dns.parseResponse(nxdomain).rcode)
        // Five bytes are shorter than the 12-byte DNS header, so the parse is not ok.
        assertFalse(Dns.parseResponse(ByteArray(5)).ok)
    }

    @Test
    fun namesSharingAnAddressAreNoSpoofingWhenTheReferenceResolverIsSilent() {
        // vk.example and sber.example both stand at 127.0.0.1 in stubs/hosts; no resolver answers on 127.0.0.9
        assertTrue(runBlocking { Dns.mismatches(listOf("vk.example", "sber.example"), "127.0.0.9") }.isEmpty())
    }

    @Test
    fun theCatalogueNeedsTargetsAndSkipsBlankServers() {
        val catalogue = Targets.parse(
            """{"speedBase": "https://diag.example",
               "traceTargets": [{"id": "ru", "host": "127.0.0.1"}, {"id": "none", "host": ""}],
               "dnsServers": [{"ip": "127.0.0.1"}],
               "targets": [{"id": "vk", "label": "ВКонтакте", "host": "vk.example"}],
               "throughputTargets": [{"id": "cdn", "url": ""}]}""",
        )!!
        assertEquals("127.0.0.1", catalogue.pingHost)
        assertEquals(listOf("ru"), catalogue.traceTargets.map { it.id })
        assertEquals(Targets.Server("0", "127.0.0.1", "127.0.0.1"), catalogue.dnsServers.single())
        assertTrue(catalogue.throughput.isEmpty())
        // An empty target list and a target without a host both make parse return null.
        assertNull(Targets.parse("""{"targets": []}"""))
        assertNull(Targets.parse("""{"targets": [{"id": "vk", "label": "ВКонтакте"}]}"""))
    }

    @Test
    fun tlsTellsAFilterFromAWorkingSiteAndAMissingName() {
        Phone.startStubs()
        val ok = TlsProbe.probe("vk.example")
        assertEquals("ok", ok.outcome)
        assertFalse(ok.filtered)
        val cut = TlsProbe.probe("youtube.example")
        assertEquals("reset", cut.outcome)
        assertTrue(cut.filtered)
        assertEquals("dnsFail", TlsProbe.probe("nowhere.example").outcome)
    }

    @Test
    fun natIsReadFromTheExternalAndTheRouterAddress() {
        assertFalse(Whoami.nat("192.168.1.5", null, "100.64.1.1").known)
        assertTrue(Whoami.nat("192.168.1.5", "203.0.113.7", "100.64.1.1").carrierNat)
        val double = Whoami.nat("192.168.1.5", "203.0.113.7", "198.51.100.2")
        assertTrue(double.doubleNat)
        assertFalse(double.carrierNat)
        assertFalse(Whoami.nat("192.168.1.5", "203.0.113.7", "203.0.113.7").doubleNat)
        // Equal addresses give no carrier NAT; a null first address does.
        assertFalse(Whoami.mobileCarrierNat("203.0.113.7", "203.0.113.7").carrierNat)
        assertTrue(Whoami.mobileCarrierNat(null, "203.0.113.7").carrierNat)
        assertEquals(listOf(true, true, true, false, false), listOf("172.16.0.1", "100.127.0.1", "169.254.1.1", "172.32.0.1", "8.8.8.8").map(Whoami::isPrivate))
    }
}
