package ru.solletor.app.rules

/** Что известно о мобильном канале: тип соединения, роуминг, входящая скорость. */
data class CellFacts(
    val networkType: String?,
    val roaming: Boolean,
    val downstreamKbps: Int?,
)
