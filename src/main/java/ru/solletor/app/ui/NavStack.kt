package ru.solletor.app.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

// Ручной навигационный стек на обычном `SnapshotStateList`.
class NavStack(initial: Screen) {
    private val _entries = mutableStateListOf(initial)
    val entries: SnapshotStateList<Screen> get() = _entries
    /**
     * Never throws: the list starts with one entry, pop keeps at least one, and reset refills
     * right after clearing.
     */
    val current: Screen get() = _entries.last()

    fun push(screen: Screen) { _entries.add(screen) }

    // true, если запись снята; стартовый экран не снимается — тогда false.
    fun pop(): Boolean {
        if (_entries.size > 1) {
            _entries.removeAt(_entries.lastIndex)
            return true
        }
        return false
    }

    /**
     * Leaves a single root entry, so "back" then goes to the activity.
     */
    fun reset(screen: Screen) {
        _entries.clear()
        _entries.add(screen)
    }
}
