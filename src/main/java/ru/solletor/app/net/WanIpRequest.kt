package ru.solletor.app.net

/**
 * Внешний адрес роутера по UPnP для текущего замера; `null`, если роутер его
 * не сообщил.
 */
suspend fun fetchWanIp(session: MeasurementSession): String? =
    Upnp.externalAddress(session.context)
