package ru.solletor.app.rules

import ru.solletor.app.net.MeasurementSession
import ru.solletor.app.net.Ping

/** TCP probe to port 443 against the internet host. */
internal suspend fun MeasurementSession.tcpProbe(
    pingHost: String,
    quick: Boolean,
) = Ping.probe(pingHost, if (quick) 4 else 8, listOf(443))
