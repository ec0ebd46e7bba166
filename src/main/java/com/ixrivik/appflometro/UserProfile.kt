package com.ixrivik.appflometro

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * Representa un perfil de usuario dentro de la aplicación.
 *
 * @property id Identificador único. Por defecto es un UUID.
 * @property name Nombre del usuario.
 * @property birthDate Fecha de nacimiento en formato "dd/MM/yyyy".
 * @property sex Sexo, utilizado para los cálculos.
 * @property heightCm Estatura expresada en centímetros.
 * @property weightKg Masa corporal en kilogramos.
 * @property diagnosis Diagnóstico médico relevante.
 * @property personalBest Mejor marca personal en L/min.
 */
data class UserProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val birthDate: String = "",
    val sex: String = "",
    val heightCm: String = "",
    val weightKg: String = "",
    val diagnosis: String = "",
    val personalBest: String = ""
) {
    /** Devuelve el valor personal de referencia (100%) usado para las zonas del plan de acción. */
    fun referencePeakFlow(): Int? = personalBest.toIntOrNull()?.takeIf { it > 0 }

    /**
     * Obtiene la edad del usuario en años calculada a partir del string birthDate y el día actual.
     * @return la edad del paciente o null si no se pudo procesar la fecha.
     */
    fun ageInYears(): Int? {
        // Strict parsing makes an impossible date such as 31/02/2000 fail instead of rolling over
        // into March.
        val format = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).apply { isLenient = false }
        // An empty or malformed date gives null instead of an exception.
        val birthDateObj = try { format.parse(birthDate.trim()) } catch (e: Exception) { null } ?: return null
        val birthCalendar = Calendar.getInstance().apply { time = birthDateObj }
        val today = Calendar.getInstance()
        var age = today.get(Calendar.YEAR) - birthCalendar.get(Calendar.YEAR)
        // Resta un año si aún no se ha llegado al cumpleaños de este año
        val todayMonth = today.get(Calendar.MONTH)
        val birthMonth = birthCalendar.get(Calendar.MONTH)
        // Until this year's birthday arrives, one year is subtracted. A birth date in the future
        // leaves the age negative, so null is returned.
        if (todayMonth < birthMonth ||
            (todayMonth == birthMonth && today.get(Calendar.DAY_OF_MONTH) < birthCalendar.get(Calendar.DAY_OF_MONTH))
        ) age--
        return if (age >= 0) age else null
    }

    /**
     * Estima (en L/min) el PEF esperado según la edad, talla y sexo del usuario.
     * @return el pico de flujo previsto, o null si faltan datos o están fuera de rango.
     */
    fun predictedPeakFlowLMin(): Int? {
        // The sex, height and age must all be usable. Any failure, including an age outside 18 to
        // 80, gives null.
        val age = ageInYears() ?: return null
        val height = heightCm.toDoubleOrNull() ?: return null
        
        // 1. Determina el sexo a partir del texto normalizado (sin tildes, en minúsculas)
        val isMale = sex.trim().lowercase()
            .replace("á", "a").replace("é", "e").replace("í", "i")
            .replace("ó", "o").replace("ú", "u")
            .let { it.startsWith("masc") || it == "hombre" || it == "varon" || it == "m" }
            
        // This is checked independently of isMale. Text matching neither set, such as an empty
        // string, falls to null below.
        val isFemale = sex.trim().lowercase()
            .replace("á", "a").replace("é", "e").replace("í", "i")
            .replace("ó", "o").replace("ú", "u")
            .let { it.startsWith("fem") || it == "mujer" || it == "f" }
            
        // Solo se aplica a adultos de 18 a 80 años
        if (age !in 18..80) return null

        // 2. Aplicación de las fórmulas logarítmicas según sexo y rango de estatura
        return when {
            // Heights are in centimetres, and the bounds are inclusive.
            isMale && height in 140.0..200.0 -> {
                // This gives the natural log of the flow, and it is multiplied by 60 for L/min.
                // For a man of 175 cm aged 40, lnPef is 2.389 and the result is 654.
                val lnPef = -3.760 + (1.17 * ln(height)) + (0.00706 * age) - (0.00011 * age * age)
                (exp(lnPef) * 60.0).roundToInt()
            }
            isFemale && height in 130.0..190.0 -> {
                val lnPef = -4.794 + (1.316 * ln(height)) + (0.00926 * age) - (0.000143 * age * age)
                (exp(lnPef) * 60.0).roundToInt()
            }
            else -> null
        }.takeIf { it != null && it > 0 }
    }
}
