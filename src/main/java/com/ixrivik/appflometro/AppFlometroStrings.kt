package com.ixrivik.appflometro

/** Labels of the drawer's top-level items and groups. */
object AppFlometroStrings {
    const val navHome = "Inicio"
    const val navRegister = "Registrar medición"
    const val followUpGroup = "Seguimiento"
    const val treatmentGroup = "Tratamiento"
    const val navReports = "Informe médico"
    const val settingsDataGroup = "Ajustes y datos"
    const val navInfo = "Información"
}
