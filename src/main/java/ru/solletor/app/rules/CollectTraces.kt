package ru.solletor.app.rules

import ru.solletor.app.net.MeasurementSession
import ru.solletor.app.net.Targets

/** Trace facts for the catalogue targets. */
internal suspend fun MeasurementSession.traceroute(catalogue: Targets.Catalogue) = checkTraces(catalogue)
