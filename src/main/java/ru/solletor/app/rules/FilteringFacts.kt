package ru.solletor.app.rules

/** Filtering checks for the catalogue targets. */
internal suspend fun MeasurementSession.filteringFacts(catalogue: Targets.Catalogue, quick: Boolean) =
    checkTargets(catalogue, quick)
