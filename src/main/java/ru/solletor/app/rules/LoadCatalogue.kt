package ru.solletor.app.rules

import ru.solletor.app.BuildConfig
import ru.solletor.app.net.MeasurementSession
import ru.solletor.app.net.Targets

/** The reference-host catalogue for this run. */
internal suspend fun MeasurementSession.loadCatalogue(): Targets.Catalogue =
    Targets.load(context, "https://diag.example", BuildConfig.APPLICATION_ID)
