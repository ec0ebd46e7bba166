package com.ixrivik.appflometro

/**
 * Intensidad de los síntomas de una medición. Se guarda por nombre, así que renombrar una
 * constante hace que las filas guardadas vuelvan a NONE.
 */
enum class SymptomIntensity(val displayName: String) {
    NONE("Ninguna"),
    MILD("Leve"),
    MODERATE("Moderada"),
    SEVERE("Intensa")
}
