/*
 * Keeps a tariff, a quick-mode flag, an install identifier and a last-update time in one private
 * settings file. init must run before any property is used, and App.onCreate calls it. Every
 * setter saves in the background through apply.
 */
package ru.solletor.app

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Простое хранилище настроек.
 *  * tariffMbps — тариф абонента в Мбит/с (по умолчанию 0).
 *  * quickByDefault — запускать прогон в быстром режиме.
 *  * installId — случайный идентификатор установки.
 */
object Prefs {
    private const val FILE = "settings"
    private const val KEY_TARIFF = "tariff_mbps"
    private const val KEY_QUICK = "quick_default"
    private const val KEY_INSTALL_ID = "install_id"
    private const val KEY_UPDATE_CHECK = "update_checked_at"

    /**
     * Set only by init. Reading any property before init throws.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    /**
     * A negative value is saved as zero, so -5 becomes 0f.
     */
    var tariffMbps: Float
        get() = prefs.getFloat(KEY_TARIFF, 0f)
        set(value) = prefs.edit().putFloat(KEY_TARIFF, value.coerceAtLeast(0f)).apply()

    var quickByDefault: Boolean
        get() = prefs.getBoolean(KEY_QUICK, false)
        set(value) = prefs.edit().putBoolean(KEY_QUICK, value).apply()

    val installId: String
        get() {
            prefs.getString(KEY_INSTALL_ID, null)?.let { return it }
            // Made on the first read and reused after that: the first 12 characters of a random
            // UUID, which are 8 hex digits, a hyphen and 3 more.
            val fresh = UUID.randomUUID().toString().take(12)
            prefs.edit().putString(KEY_INSTALL_ID, fresh).apply()
            return fresh
        }

    /** Когда последний раз проверяли обновление. */
    var lastUpdateCheck: Long
        get() = prefs.getLong(KEY_UPDATE_CHECK, 0L)
        set(value) = prefs.edit().putLong(KEY_UPDATE_CHECK, value).apply()
}
