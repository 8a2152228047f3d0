package ru.solletor.app.rules

/** The reference-host catalogue for this run. */
internal suspend fun MeasurementSession.loadCatalogue(): Targets.Catalogue =
    Targets.load(context, "https://diag.example", "ru.solletor.app")
