package ru.solletor.app.net

import java.net.InetAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import ru.solletor.app.rules.HopFacts
import ru.solletor.app.rules.TraceFacts

/**
 * ICMP traceroute by TTL sweep.
 */
object Traceroute {

    private const val BINARY = "/system/bin/ping"
    private const val MAX_HOPS = 18

    /**
     * ICMP TTL sweep — all [MAX_HOPS] TTL positions in parallel, then pick the
     * first TTL whose probe reached the destination.
     *
     * [probes] per TTL (sequential inside one coroutine).
     */
    suspend fun run(
        host: String,
        label: String,
        probes: Int = 2,
        stop: () -> Boolean = { false },
    ): TraceFacts = withContext(Dispatchers.IO) {
        // Resolved once, so every TTL probe targets the same address. If resolution fails, the
        // host name is probed and destIp stays null.
        val ip = try {
            InetAddress.getByName(host).hostAddress
        } catch (e: Exception) {
            null
        }

        // Without TTL support in ping no sweep is possible.
        if (!Exec.pingSupports(host, "-t", "1")) {
            return@withContext TraceFacts(
                label = label, target = host, ip = ip,
                available = false,
            )
        }

        // --- TTL sweep — ping ALL [MAX_HOPS] TTL positions in parallel ---
        // Each TTL probe is independent, so all of them run at the same time.
        val ttlResults = coroutineScope {
            (1..MAX_HOPS).map { ttl ->
                async { probeTtl(ip ?: host, ttl, probes, stop) }
            }.map { it.await() }
        }

        // First TTL whose probe reached the destination → destination hop index.
        val destTtl = ttlResults.firstOrNull { it.second }?.first?.ttl
        val rawHops = ttlResults.map { it.first }
        val hops = if (destTtl != null) {
            // TTLs beyond the destination are cut off, so the hop list ends at the destination.
            rawHops.filter { it.ttl <= destTtl }
        } else {
            // Without a reached destination, trailing silent TTLs are dropped, so the list ends at
            // the last hop that answered. If no hop answered, indexOfLast gives -1 and the list is
            // empty.
            rawHops.take(rawHops.indexOfLast { it.ip != null } + 1)
        }
        val reached = destTtl != null

        // Reachability by a plain ICMP ping, independent of the TTL sweep
        val ping = Ping.icmpOnly(host, count = 1)
        // A null ping result counts as not reached.
        val reachedByIcmp = ping?.answered == true

        TraceFacts(
            label = label,
            target = host,
            ip = ip,
            hops = hops,
            reached = reached,
            directPing = reachedByIcmp,
            available = true,
        )
    }

    /**
     * Send [probes] TTL-limited ICMP probes to [host] at a specific TTL.
     * Returns Pair(HopFacts, destinationReached).
     */
    private fun probeTtl(host: String, ttl: Int, probes: Int, stop: () -> Boolean): Pair<HopFacts, Boolean> {
        val rtts = mutableListOf<Double>()
        var answered = 0
        var hopIp: String? = null
        var reachedDest = false

        for (i in 0 until probes) {
            if (stop()) break
            val out = Exec.run(
                listOf(BINARY, "-c", "1", "-W", "1", "-t", ttl.toString(), host),
                timeoutMs = 4000L,
            ) ?: continue

            val r = PingParser.parseHop(out)
            if (r.fromIp != null) {
                answered++
                if (hopIp == null) hopIp = r.fromIp
                r.rttMs?.let { rtts.add(it) }
                if (r.reached) reachedDest = true
            }
        }

        // Loss counts every probe that got no reply, including probes skipped by stop() and failed
        // runs. With probes = 2 and one reply, lossPct is 50.0.
        return HopFacts(
            ttl = ttl,
            ip = hopIp,
            avgMs = if (rtts.isNotEmpty()) rtts.average() else null,
            lossPct = if (probes > 0) (probes - answered) * 100.0 / probes else 100.0,
        ) to reachedDest
    }

}
