package ru.solletor.app.rules

/** Результат проверки MTU пути: checked — проверка выполнена, mtu — найденное значение,
 * blackhole — признак MTU blackhole. */
data class MtuFacts(
    val checked: Boolean = false,
    val mtu: Int? = null,
    val blackhole: Boolean = false,
)
