package ru.solletor.app.rules

/**
 * Факты по хосту. null = не измерено/недоступно.
 *  - clockSkewSec: рассинхрон часов (секунды);
 *  - tlsIntercepted: перехват TLS (MITM);
 *  - trafficBusy: занятость трафиком.
 */
data class HostFacts(
    val clockSkewSec: Double? = null,
    val tlsIntercepted: Boolean? = null,
    val trafficBusy: Boolean = false,
)
