/*
 * Reads and overwrites the whole list of medication uses in PeakflometroDatabase. Both calls run
 * the legacy migration first and convert records with toModel or toEntity.
 */
package com.ixrivik.appflometro

import android.content.Context

object MedicationUseStorage {
    fun loadUses(context: Context): List<MedicationUseRecord> {
        LegacyDataMigrator.ensureMigrated(context)
        // Sorted newest first, whatever order the DAO returns.
        return PeakflometroDatabase.get(context).dao().getMedicationUses()
            .map { it.toModel() }
            .sortedByDescending { it.timestamp }
    }

    fun saveUses(context: Context, records: List<MedicationUseRecord>) {
        LegacyDataMigrator.ensureMigrated(context)
        val database = PeakflometroDatabase.get(context)
        // Saving replaces everything: every stored use is deleted, then the given list is written,
        // inside one transaction.
        database.runInTransaction {
            database.dao().deleteMedicationUses()
            if (records.isNotEmpty()) {
                database.dao().upsertMedicationUses(records.map { it.toEntity() })
            }
        }
    }
}
