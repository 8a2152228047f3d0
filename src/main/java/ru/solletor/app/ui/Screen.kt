package ru.solletor.app.ui

/** Экраны приложения; [NavStack] держит их стопкой. */
enum class Screen { Home, Measuring, Result, Details, About }
