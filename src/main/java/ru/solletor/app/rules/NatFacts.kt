package ru.solletor.app.rules

/** Факты о NAT: внешний (публичный) IP и WAN-адрес устройства.
 * carrierNat — NAT оператора (CGNAT), doubleNat — двойной NAT. */
data class NatFacts(
    val known: Boolean = false,
    val external: String? = null,
    val wan: String? = null,
    val carrierNat: Boolean = false,
    val doubleNat: Boolean = false,
)
