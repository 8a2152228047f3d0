/*
 * Lists the six transport kinds a connection can be classified as.
 */
package ru.solletor.app.rules

enum class Transport { WIFI, CELLULAR, ETHERNET, VPN, OTHER, NONE }
