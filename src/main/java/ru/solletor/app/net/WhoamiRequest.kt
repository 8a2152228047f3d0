package ru.solletor.app.net

/** Запрос к [Whoami] по адресу [base]. */
suspend fun askWhoami(base: String): Whoami.Result = Whoami.ask(base)
