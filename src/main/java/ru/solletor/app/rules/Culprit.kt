/*
 * Enumerates the suspected sources of a connection problem, from the phone itself to the remote
 * site, each with a Russian label in text.
 */
package ru.solletor.app.rules

/** На кого пало подозрение. */
enum class Culprit(val text: String) {
    PHONE("настройки телефона"),
    WIFI("Wi-Fi между телефоном и роутером"),
    ROUTER("роутер или домашняя сеть"),
    MOBILE("мобильная сеть"),
    LOAD("канал занят"),
    PROVIDER("линия провайдера"),
    FILTER("фильтрация трафика"),
    RESOURCE("сам сайт или сервис"),
    NONE("ничего не найдено"),
}
