package ru.solletor.app.rules

import ru.solletor.app.rules.PingFacts

/** Speed measurement. */
internal suspend fun MeasurementSession.measuredSpeed(
    base: String,
    pingHost: String,
    internet: PingFacts,
    mobile: Boolean,
    tariffMbps: Double?,
) = measureSpeed(base, pingHost, internet, mobile, tariffMbps)
