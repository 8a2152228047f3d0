package ru.solletor.app.net

/**
 * Внешний адрес роутера по UPnP для текущего замера; `null`, если роутер его
 * не сообщил.
 */
internal suspend fun MeasurementSession.wanIp(): String? =
    Upnp.externalAddress(context)
