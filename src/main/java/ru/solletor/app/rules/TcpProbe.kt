package ru.solletor.app.rules

/** TCP probe to port 443 against the internet host. */
internal suspend fun tcpProbe(
    pingHost: String,
    quick: Boolean,
) = Ping.probe(pingHost, if (quick) 4 else 8, listOf(443))
