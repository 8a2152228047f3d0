package ru.solletor.app.rules

/** Trace facts for the catalogue targets. */
internal suspend fun MeasurementSession.collectTraces(catalogue: Targets.Catalogue) = checkTraces(catalogue)
