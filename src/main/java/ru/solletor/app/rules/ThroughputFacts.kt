package ru.solletor.app.rules

/** Throughput checks for the catalogue targets. */
internal suspend fun MeasurementSession.throughputFacts(catalogue: Targets.Catalogue, base: String) =
    checkThroughput(catalogue, base)
