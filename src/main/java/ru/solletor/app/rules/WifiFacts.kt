package ru.solletor.app.rules

/** Факты Wi‑Fi подключения (любое поле может быть null, если значение неизвестно). */
data class WifiFacts(
    val rssiDbm: Int?,
    val linkSpeedMbps: Int?,
    val rxSpeedMbps: Int?,
    val frequencyMhz: Int?,
    val standard: String?,
) {
    /**
     * Returns null when the frequency is unknown or falls in a gap between the ranges (2501–4899,
     * 5901–5924 MHz). For example, 5180 gives "5 ГГц" and 5955 gives "6 ГГц".
     */
    val band: String? get() = when (frequencyMhz) {
        in 2400..2500 -> "2,4 ГГц"
        in 4900..5900 -> "5 ГГц"
        in 5925..7125 -> "6 ГГц"
        else -> null
    }
}
