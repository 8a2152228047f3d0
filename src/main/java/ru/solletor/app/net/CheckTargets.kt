package ru.solletor.app.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import ru.solletor.app.rules.FilteringFacts
import ru.solletor.app.rules.TargetFacts

/** Проверка ресурсов (TLS + заглушка), QUIC, captive. Параллельно. */
suspend fun checkTargets(quick: Boolean, catalogue: Targets.Catalogue): FilteringFacts =
    coroutineScope {
        val targets = if (quick) {
            val q = catalogue.targets.filter { it.id in Targets.QUICK_IDS }
            // If no catalogue id is in QUICK_IDS, quick mode falls back to the first four targets,
            // so it only checks nothing when the catalogue is empty.
            if (q.isEmpty()) catalogue.targets.take(4) else q
        } else {
            catalogue.targets
        }
        // TLS к каждому ресурсу; при подозрительном исходе — проверка на страницу-заглушку блокировки
        val tcp = targets.map { target ->
            async(Dispatchers.IO) {
                val tls = TlsProbe.probe(target.host)
                // Only reset, timeout or an untrusted certificate triggers the block-page request;
                // every other outcome reports blockPage false without it.
                val blocked = when (tls.outcome) {
                    "reset", "timeout", "certUntrusted" -> HttpProbe.looksLikeBlockPage(target.host)
                    else -> false
                }
                TargetFacts(
                    id = target.id,
                    label = target.label,
                    host = target.host,
                    group = target.group,
                    outcome = tls.outcome,
                    filtered = tls.filtered,
                    blockPage = blocked,
                    russianCa = tls.russianCa,
                    ms = tls.ms,
                )
            }
        }
        // Launched after all TLS jobs, so QUIC and captive checks overlap them; within
        // coroutineScope, one failing job cancels the rest.
        val quic = async(Dispatchers.IO) { Quic.available() }
        val captive = async(Dispatchers.IO) { HttpProbe.captivePortal() }
        // Awaiting in list order keeps results in catalogue order, whatever finishes first.
        FilteringFacts(
            targets = tcp.map { it.await() },
            quicAvailable = quic.await(),
            captiveIntercepted = captive.await(),
        )
    }
