package ru.solletor.app.rules

/** Ping probe toward the internet host. */
internal suspend fun internetFacts(
    pingHost: String,
    quick: Boolean,
) = Ping.probe(pingHost, if (quick) 12 else 30)
