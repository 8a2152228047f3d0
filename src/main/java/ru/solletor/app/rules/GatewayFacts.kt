package ru.solletor.app.rules

import ru.solletor.app.rules.LinkFacts

/** Probe the gateway of the current link. */
internal suspend fun MeasurementSession.gatewayFacts(
    link: LinkFacts,
    quick: Boolean,
) = probeGateway(link.gateway, if (quick) 10 else 25)
