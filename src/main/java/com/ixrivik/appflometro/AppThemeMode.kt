package com.ixrivik.appflometro

/** Tema elegido en la pantalla de perfiles. SYSTEM sigue el modo oscuro del dispositivo. */
enum class AppThemeMode(val label: String) {
    LIGHT("Claro"),
    DARK("Oscuro"),
    SYSTEM("Sistema")
}
