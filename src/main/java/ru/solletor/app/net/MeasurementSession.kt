/*
 * Runs a network diagnostic session and turns its measurements into a result with advice. `run`
 * exposes the session as a cold flow whose body delegates to the package-level `measureSession`,
 * which receives this instance and can call its internal step helpers such as `probeGateway`,
 * `checkDns`, `checkThroughput` and `safe`. Each helper returns one facts object, and `emitResult`
 * bundles them with host data into `Facts`. That model is passed to `RulesEngine`, then to
 * `Advice`, and the outcome is emitted to the collector as a `Done` event.
 */
package ru.solletor.app.net

import android.content.Context
import android.util.Log

import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

import java.util.concurrent.CancellationException

import ru.solletor.app.rules.Advice
import ru.solletor.app.rules.DnsFacts
import ru.solletor.app.rules.Facts
import ru.solletor.app.rules.FilteringFacts
import ru.solletor.app.rules.GatewayFacts
import ru.solletor.app.rules.HostFacts
import ru.solletor.app.rules.LinkFacts
import ru.solletor.app.rules.MtuFacts
import ru.solletor.app.rules.NatFacts
import ru.solletor.app.rules.PingFacts
import ru.solletor.app.rules.PrivateDnsFacts
import ru.solletor.app.rules.RulesEngine
import ru.solletor.app.rules.SpeedFacts
import ru.solletor.app.rules.Thresholds
import ru.solletor.app.rules.ThroughputFacts
import ru.solletor.app.rules.TraceFacts

/**
 * Оркестратор сеанса диагностики (полного или «быстрого»): шаги замера → единая
 * модель [Facts] → движок [RulesEngine] → [SessionResult] с советами и строкой
 * поддержки.
 *
 * [safe] ловит исключения шагов целиком (отдельный замер недоступен);
 * [CancellationException] пробрасывается.
 */
class MeasurementSession(internal val context: Context) {

    /**
     * The flow is cold, so every new collector starts a fresh measurement run.
     */
    fun run(quick: Boolean, tariffMbps: Double?): Flow<SessionEvent> = flow {
        // Exactly one Done or Failed event ends each collection of the flow.
        measureSession(this@MeasurementSession, quick, tariffMbps)
    }

    internal suspend fun emitResult(
        collector: FlowCollector<SessionEvent>,
        started: Long,
        quick: Boolean,
        link: LinkFacts,
        gateway: GatewayFacts,
        internet: PingFacts?,
        tcpProbe: PingFacts?,
        speed: SpeedFacts,
        dns: DnsFacts,
        mtu: MtuFacts,
        filtering: FilteringFacts,
        traces: List<TraceFacts>,
        nat: NatFacts,
        whoami: Whoami.Result?,
        trafficBusy: Boolean,
    ) {
        // Elapsed wall time is converted to fractional seconds, so a start 12 500 ms ago gives
        // 12.5.
        val durationSec = (System.currentTimeMillis() - started) / 1000.0
        // When `whoami` is null, clock skew is null, which records it as unknown rather than zero.
        val host = HostFacts(whoami?.clockSkewSec, trafficBusy = trafficBusy)
        val facts = Facts(
            quick, started, durationSec, link, gateway, internet, tcpProbe, speed, dns, mtu, filtering,
            traces, nat, host,
        )
        // Advice and the support line both come from this single verdict, so they cannot disagree
        // with each other.
        val verdict = RulesEngine.evaluate(facts)
        val advice = Advice.advise(verdict)
        val support = Advice.supportLine(facts, verdict)
        collector.emit(SessionEvent.Done(SessionResult(facts, verdict, advice, support)))
    }

    internal suspend fun probeGateway(gateway: String?, count: Int): GatewayFacts {
        // Without a gateway address the result only records that no gateway exists, and no probes
        // run.
        if (gateway == null) return GatewayFacts(false)
        // TCP ports are tried only when ICMP gave no usable answer, and `any` stops at the first
        // port that connects. The worst case is three 1200 ms timeouts, about 3.6 s.
        val ping = Ping.icmpOnly(gateway, count)
        // Шлюз может молчать на ICMP, но отвечать на TCP-портах.
        val tcpReachable = (ping == null || !ping.answered) &&
            listOf(80, 443, 53).any { connects(gateway, it, 1200) }
        return GatewayFacts(true, gateway, ping, tcpReachable)
    }

    internal suspend fun checkPrivateDns(facts: PrivateDnsFacts): PrivateDnsFacts {
        // An inactive Private DNS setting is returned untouched, while an unknown hostname leaves
        // reachability null rather than false.
        if (!facts.active) return facts
        val host = facts.hostname ?: return facts.copy(reachable = null)
        // DNS-over-TLS слушает порт 853.
        val reachable = withContext(Dispatchers.IO) { connects(host, 853, 3000) }
        return facts.copy(reachable = reachable)
    }

    /**
     * Makes a blocking connect attempt. Timeouts, resolution failures and other errors return
     * false, and the socket is closed on every path.
     */
    private fun connects(host: String, port: Int, timeoutMs: Int): Boolean {
        val socket = Socket()
        return try {
            socket.connect(InetSocketAddress(host, port), timeoutMs)
            true
        } catch (e: ConnectException) {
            // Отказ в соединении означает, что узел жив и ответил.
            e.message?.contains("refused", ignoreCase = true) == true
        } catch (e: Exception) {
            false
        } finally {
            try {
                socket.close()
            } catch (e: Exception) {
            }
        }
    }

    internal suspend fun checkDns(catalogue: Targets.Catalogue, quick: Boolean): DnsFacts {
        // Up to four target hosts are used, and the first of them is the name resolved through the
        // system resolver.
        val hosts = catalogue.targets.take(4).map { it.host }
        val host = hosts.firstOrNull() ?: "ya.ru"
        // The reference resolver is the catalogue's first DNS server.
        val reference = catalogue.dnsServers.firstOrNull()?.value ?: "8.8.8.8"
        val system = Dns.systemResolve(host)
        val interception = Dns.interceptionCheck(reference)
        // Quick mode compares only the first two hosts against the reference resolver.
        val mismatches = Dns.mismatches(hosts.take(if (quick) 2 else 4), reference)
        // Null here means the check did not run. It is true only when every DoH server failed to
        // answer, and it is null when the catalogue lists none.
        val dohBlocked = if (quick) {
            null
        } else {
            val answers = catalogue.dohServers.map { Dns.queryDoh(it.value, host) }
            if (answers.isEmpty()) null else answers.none { it.ok }
        }
        val dotOpen = if (quick) null else Dns.dotOpen(reference)
        return Dns.facts(system, interception, mismatches, dohBlocked, dotOpen)
    }

    // Цели проверяются параллельно.
    internal suspend fun checkTargets(catalogue: Targets.Catalogue, quick: Boolean): FilteringFacts =
        ru.solletor.app.net.checkTargets(quick, catalogue)

    /**
     * Trace targets run one after another, not in parallel.
     */
    internal suspend fun checkTraces(catalogue: Targets.Catalogue): List<TraceFacts> =
        catalogue.traceTargets.map { Traceroute.run(it.value, it.label, 2) }

    internal suspend fun measureSpeed(
        base: String,
        pingHost: String,
        idle: PingFacts?,
        mobile: Boolean,
        tariffMbps: Double?,
    ): SpeedFacts = ru.solletor.app.net.measureSpeed(idle, mobile, base, tariffMbps, pingHost)

    internal suspend fun checkThroughput(catalogue: Targets.Catalogue, base: String): List<ThroughputFacts> =
        catalogue.throughput.map { item ->
            val direct = Speed.singleStream(item.url, item.bytes)
            // The reference download fetches the same byte count from the session's own server, so
            // both runs move equal amounts of data.
            val reference = Speed.singleStream("$base/api/blob?bytes=${item.bytes}", item.bytes)
            // Цель заметно медленнее нашего сервера при той же полосе — признак замедления.
            ThroughputFacts(
                item.id, item.label, direct.mbps, reference.mbps,
                reference.mbps >= Thresholds.THROTTLE_MIN_BASE_MBPS && direct.bytes > 0L &&
                    direct.mbps * Thresholds.THROTTLE_RATIO < reference.mbps,
            )
        }

    /**
     * Callers must read null as "step unavailable". Cancellation is rethrown so that stopping
     * collection still ends the session.
     */
    internal suspend fun <T> safe(block: suspend () -> T): T? =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only the message is logged, not the stack trace.
            Log.w("SolleTorSession", "шаг не выполнился: " + e.message)
            null
        }
}
