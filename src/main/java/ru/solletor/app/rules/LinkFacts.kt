package ru.solletor.app.rules

/** Read the current link. */
internal suspend fun MeasurementSession.linkFacts() = LinkInfo.collect(context)
