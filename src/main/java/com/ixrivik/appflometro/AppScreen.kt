package com.ixrivik.appflometro

/** Pantallas de la aplicación; MainApplicationScreenContent tiene una rama para cada una. */
enum class AppScreen {
    HOME,
    REGISTER,
    HISTORY,
    CHARTS,
    MEDICATION,
    ACTION_PLAN,
    REPORTS,
    INSIGHTS,
    DATA,
    SECURITY,
    PROFILE,
    INFO,
    UPDATE
}
