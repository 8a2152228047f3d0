package ru.solletor.app.rules

/** DNS checks for the catalogue targets. */
internal suspend fun MeasurementSession.dnsFacts(catalogue: Targets.Catalogue, quick: Boolean) =
    checkDns(catalogue, quick)
