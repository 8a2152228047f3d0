/*
 * Measures download and upload throughput and estimates bufferbloat. A 12-ping series runs
 * alongside the download. The upload starts only after both finish. Bufferbloat is the loaded p95
 * RTT minus the idle median.
 */
package ru.solletor.app.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import ru.solletor.app.rules.PingFacts
import ru.solletor.app.rules.SpeedFacts

/** Двунаправленный замер скорости + bufferbloat. Параллельно. */
suspend fun measureSpeed(
    idle: PingFacts?,
    mobile: Boolean,
    base: String,
    tariffMbps: Double?,
    pingHost: String,
): SpeedFacts = coroutineScope {
    // Upper middle of the sorted idle RTTs, e.g. [10, 20, 30, 40] gives index 2, so 30; null when
    // idle is null or has no samples.
    val idleMedian =
        idle?.rttsMs?.sorted()?.takeIf { it.isNotEmpty() }?.let { it[it.size / 2] }
    val dlBytes = if (mobile) Speed.MOBILE_DOWN_BUDGET else Speed.WIFI_DOWN_BUDGET
    val ulBytes = if (mobile) Speed.MOBILE_UP_BUDGET else Speed.WIFI_UP_BUDGET
    // латентность под нагрузкой: пинг идёт одновременно с загрузкой
    val load = async(Dispatchers.IO) { Ping.probe(pingHost, count = 12) }
    val download = Speed.download(base = base, seconds = 6.0, streams = 4, budget = dlBytes)
    // Waiting here keeps the upload from overlapping the download or the loaded pings.
    val loaded = load.await()
    val upload = Speed.upload(base = base, seconds = 5.0, streams = 2, budget = ulBytes)
    val loadedRtt = loaded.p95Ms
    // Loaded p95 of 80 ms and idle median of 30 ms give 50 ms; either missing gives null.
    val bufferbloat = if (idleMedian != null && loadedRtt != null) {
        loadedRtt - idleMedian
    } else {
        null
    }
    SpeedFacts(
        down = download,
        up = upload,
        idleMedianMs = idleMedian,
        loadedP95Ms = loadedRtt,
        bufferbloatMs = bufferbloat,
        tariffMbps = tariffMbps,
    )
}
