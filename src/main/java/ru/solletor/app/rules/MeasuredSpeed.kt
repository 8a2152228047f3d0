package ru.solletor.app.rules

import ru.solletor.app.net.MeasurementSession

/** Speed measurement. */
internal suspend fun MeasurementSession.measured(
    base: String,
    pingHost: String,
    internet: PingFacts?,
    mobile: Boolean,
    tariffMbps: Double?,
) = measureSpeed(base, pingHost, internet, mobile, tariffMbps)
