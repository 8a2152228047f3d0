/*
 * Opens the settings store when the app process starts, before anything reads it.
 */
package ru.solletor.app

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
    }
}
