package ru.solletor.app.net

/** Запрос к [Whoami] по адресу [base]. */
internal suspend fun MeasurementSession.whoami(base: String): Whoami.Result = Whoami.ask(base)
