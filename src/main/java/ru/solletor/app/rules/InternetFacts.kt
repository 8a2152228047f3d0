package ru.solletor.app.rules

import ru.solletor.app.net.MeasurementSession
import ru.solletor.app.net.Ping

/** Ping probe toward the internet host. */
internal suspend fun MeasurementSession.internet(
    pingHost: String,
    quick: Boolean,
) = Ping.probe(pingHost, if (quick) 12 else 30)
