package ru.solletor.app.rules

import ru.solletor.app.net.MeasurementSession
import ru.solletor.app.net.Mtu

/** Path MTU toward the internet host. */
internal suspend fun MeasurementSession.mtu(pingHost: String) = Mtu.probe(pingHost)
