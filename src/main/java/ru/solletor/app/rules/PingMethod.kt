/*
 * Lists how a probe reached its target; PingFacts defaults to NONE.
 */
package ru.solletor.app.rules

enum class PingMethod { ICMP, TCP, NONE }
