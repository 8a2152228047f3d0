package ru.solletor.app.rules

/** Path MTU toward the internet host. */
internal suspend fun probeMtu(pingHost: String) = Mtu.probe(pingHost)
