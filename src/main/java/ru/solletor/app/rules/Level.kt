package ru.solletor.app.rules

/** Уровень важности finding-а. */
enum class Level(val order: Int) { OK(0), INFO(1), WARN(2), BAD(3) }
