/*
 * Loads and replaces the whole medication list in the database, running the legacy migration
 * before each access; loads come back sorted by lowercase name.
 */
package com.ixrivik.appflometro

import android.content.Context

object MedicationStorage {
    fun loadMedications(context: Context): List<MedicationEntry> {
        LegacyDataMigrator.ensureMigrated(context)
        return PeakflometroDatabase.get(context).dao()
            .getMedications()
            .map { it.toModel() }
            .sortedBy { it.name.lowercase() }
    }

    fun saveMedications(context: Context, medications: List<MedicationEntry>) {
        LegacyDataMigrator.ensureMigrated(context)
        val database = PeakflometroDatabase.get(context)
        database.runInTransaction {
            // Delete and upsert share one transaction; an empty list leaves no rows.
            database.dao().deleteMedications()
            if (medications.isNotEmpty()) database.dao().upsertMedications(medications.map { it.toEntity() })
        }
    }
}
