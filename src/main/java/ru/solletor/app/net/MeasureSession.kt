/*
 * Runs one network measurement as a flow collector. It emits a Progress event before each stage,
 * then finishes with either a single result through emitResult or a Failed event. The stages run
 * in a fixed order: catalogue, link, gateway, latency and identity probes, DNS and filtering. A
 * quick run stops there, while a full run adds route, MTU, loaded speed and external throughput.
 * Most probes run inside session.safe, and a null outcome is replaced by a default facts object or
 * an empty list, so later stages still run.
 */
package ru.solletor.app.net

import android.net.TrafficStats
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import ru.solletor.app.rules.DnsFacts
import ru.solletor.app.rules.FilteringFacts
import ru.solletor.app.rules.GatewayFacts
import ru.solletor.app.rules.LinkFacts
import ru.solletor.app.rules.MtuFacts
import ru.solletor.app.rules.SpeedFacts
import ru.solletor.app.rules.Transport
import ru.solletor.app.rules.dns
import ru.solletor.app.rules.filtering
import ru.solletor.app.rules.gateway
import ru.solletor.app.rules.internet
import ru.solletor.app.rules.loadCatalogue
import ru.solletor.app.rules.loadLink
import ru.solletor.app.rules.measured
import ru.solletor.app.rules.mtu
import ru.solletor.app.rules.tcpProbe
import ru.solletor.app.rules.throughput
import ru.solletor.app.rules.traceroute

internal suspend fun FlowCollector<SessionEvent>.measureSession(
    session: MeasurementSession,
    quick: Boolean,
    tariffMbps: Double?,
) {
    var stepIndex = 0
    // Must equal the number of step calls on each path: five before the quick return and four more
    // after it. Progress therefore ends at 5/5 or 9/9.
    val total = if (quick) 5 else 9
    val startedMs = System.currentTimeMillis()

    // Increments the shared counter before emitting, so the first stage is numbered 1.
    suspend fun step(title: String, message: String = "") {
        stepIndex++
        emit(SessionEvent.Progress(SessionStep(stepIndex, total, title, message)))
    }

    try {
        val catalogue = session.safe { session.loadCatalogue() } ?: Targets.embedded()
        val speedBase = catalogue.speedBase
        // This host is reused by the ping, TCP and MTU probes and by the loaded-latency test.
        val traceHost = catalogue.traceTargets.firstOrNull()?.value ?: "trace.example"

        step("Подключение", "смотрим, чем телефон ходит в интернет")
        // A missing link is only logged; the session continues with a link that is marked absent.
        var link = session.safe { session.loadLink() } ?: LinkFacts(false)
        if (!link.present) {
            Log.w("SolleTorSession", "система не отдала активную сеть")
        }
        // Replaces the reported private DNS value with the session's own check of it.
        link = link.copy(privateDns = session.checkPrivateDns(link.privateDns))

        val cellular = link.transport == Transport.CELLULAR

        step("Домашняя сеть", "проверяем роутер")
        val gateway = session.safe { session.gateway(link, quick) } ?: GatewayFacts(false)

        step("Связь с интернетом", "задержка и потери")
        val ping = session.safe { session.internet(traceHost, quick) }
        val tcp = session.safe { session.tcpProbe(traceHost, quick) }
        val who = session.safe { session.whoami(speedBase) }
        // The WAN address is fetched only on full runs over a non-cellular link; otherwise the NAT
        // check gets null.
        val wanIp = if (!cellular && !quick) session.safe { session.wanIp() } else null

        // Cellular links use the carrier NAT check, which compares the local IPv4 with the address
        // seen by whoami. Other links can also compare against the WAN address.
        val nat = if (cellular) {
            Whoami.mobileCarrierNat(link.ipv4, who?.ip)
        } else {
            Whoami.nat(link.ipv4, who?.ip, wanIp)
        }

        step("Имена сайтов", "сверяем ответы разных серверов")
        val dns = session.safe { session.dns(catalogue, quick) } ?: DnsFacts()

        step("Доступность сервисов", "проверяем по списку")
        val filtering = session.safe { session.filtering(catalogue, quick) }
            ?: FilteringFacts()

        // A quick run emits defaults for the later stages: speed holds only the tariff, MTU is
        // empty, there is no route, and background traffic is false.
        if (quick) {
            session.emitResult(
                this,
                startedMs,
                quick,
                link,
                gateway,
                ping,
                tcp,
                SpeedFacts(tariffMbps = tariffMbps),
                dns,
                MtuFacts(),
                filtering,
                emptyList(),
                nat,
                who,
                false,
            )
            return
        }

        step("Маршрут до сервера", "трассировка")
        val route = session.safe { session.traceroute(catalogue) } ?: emptyList()

        step("Размер пакета (MTU)", "ищем потолок без фрагментации")
        val mtu = session.safe { session.mtu(traceHost) } ?: MtuFacts()

        step("Скорость и задержка под нагрузкой", "качаем и одновременно пингуем")
        val probeBefore = TrafficStats.getTotalRxBytes()
        val measured = session.safe { session.measured(speedBase, traceHost, ping, cellular, tariffMbps) }
            ?: SpeedFacts(tariffMbps = tariffMbps)
        val rx = measured.down?.bytes ?: 0L
        val tx = measured.up?.bytes ?: 0L
        // Noticeably more received bytes than the test itself moved means other traffic ran alongside it
        val backgroundTraffic = TrafficStats.getTotalRxBytes() - probeBefore > (rx + tx) * 1.3 + 5 * 1024 * 1024

        step("Скорость с внешних ресурсов", "сравниваем с нашим сервером")
        // Null becomes an empty list, which is then merged into the filtering facts when the
        // result is emitted.
        val throughput = session.safe { session.throughput(catalogue, speedBase) }.orEmpty()

        session.emitResult(
            this,
            startedMs,
            quick,
            link,
            gateway,
            ping,
            tcp,
            measured,
            dns,
            mtu,
            filtering.copy(throughput = throughput),
            route,
            nat,
            who,
            backgroundTraffic,
        )
    } catch (c: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being reported as a failed
        // check.
        throw c
    } catch (e: Exception) {
        // Any other exception ends the flow with Failed, using the exception message or a fixed
        // fallback text.
        emit(SessionEvent.Failed(e.message ?: "проверка не завершилась"))
    }
}
