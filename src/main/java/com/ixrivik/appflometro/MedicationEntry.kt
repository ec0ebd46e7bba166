package com.ixrivik.appflometro

import java.util.UUID

/**
 * Tratamiento configurado para un perfil.
 */
data class MedicationEntry(
    val id: String = UUID.randomUUID().toString(),
    val profileId: String,
    val name: String,
    val activeIngredient: String = "",
    val type: MedicationType = MedicationType.MAINTENANCE,
    val dosePresentation: String = "",
    val usualQuantity: String = "",
    val usualUnit: MedicationUnit = MedicationUnit.INHALATION,
    val customUnit: String = "",
    val usualFrequency: MedicationFrequency = MedicationFrequency.EVERY_12_HOURS,
    val customSchedule: String = ""
)
