package ru.solletor.app.rules

object Thresholds {
    // RTT, мс
    const val RTT_WARN_MS = 120.0
    const val RTT_BAD_MS = 250.0
    // RTT на мобильной сети, мс
    const val RTT_BAD_MOBILE_MS = 400.0
    // потери, %
    const val LOSS_WARN_PCT = 1.5
    const val LOSS_BAD_PCT = 5.0
    // джиттер, мс
    const val JITTER_WARN_MS = 30.0
    const val JITTER_BAD_MS = 100.0
    // прирост (bufferbloat) под нагрузкой, мс
    const val BLOAT_WARN_MS = 150.0
    const val BLOAT_BAD_MS = 400.0
    // границы оценок bufferbloat A/B/C/D, мс
    const val BLOAT_A_MS = 30.0
    const val BLOAT_B_MS = 60.0
    const val BLOAT_C_MS = 150.0
    const val BLOAT_D_MS = 400.0
    // DNS, мс
    const val DNS_SLOW_MS = 300.0
    const val DNS_VERY_SLOW_MS = 800.0
    // расхождение часов: WARN/BAD, сек
    const val CLOCK_SKEW_WARN_SEC = 120.0
    const val CLOCK_SKEW_BAD_SEC = 300.0
    // троттлинг: отношение скоростей и минимальная базовая скорость, Mbps
    const val THROTTLE_RATIO = 3.0
    const val THROTTLE_MIN_BASE_MBPS = 5.0
    // ниже этого (Mbps) замер считается «мёртвым»
    const val SPEED_DEAD_MBPS = 1.0
    // доля недобора скорости до тарифа
    const val TARIFF_SHORTFALL = 0.6
    // сколько отфильтрованных целей считается «много»
    const val FILTERED_MANY = 3
    // WiFi: порог слабого сигнала (dBm) и доля от возможной скорости
    const val WIFI_RSSI_WEAK_DBM = -75
    const val WIFI_SPEED_RATIO = 0.5
    // низкая скорость соединения WiFi, Mbps
    const val WIFI_RATE_LOW_MBPS = 30
    // MTU: PPPoE и заниженный
    const val MTU_PPPOE = 1492
    const val MTU_LOW = 1300

    // оценка bufferbloat по приросту под нагрузкой, мс
    fun bufferbloatGrade(deltaMs: Double?): String? = when {
        // A null delta gives no grade. Each bound is exclusive, so exactly 30 ms is B and 400 ms
        // is F.
        deltaMs == null -> null
        // Checks run in ascending order, so each branch covers only from the previous bound up to
        // this one.
        deltaMs < BLOAT_A_MS -> "A"
        deltaMs < BLOAT_B_MS -> "B"
        deltaMs < BLOAT_C_MS -> "C"
        deltaMs < BLOAT_D_MS -> "D"
        else -> "F"
    }
}
