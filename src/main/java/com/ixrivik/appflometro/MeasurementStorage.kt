/*
 * Loads and replaces the stored measurements, converting between PeakMeasurement models and
 * database entities with toModel and toEntity. Both calls run LegacyDataMigrator.ensureMigrated
 * first, so legacy data is moved in before the database is read or overwritten.
 */
package com.ixrivik.appflometro

import android.content.Context

object MeasurementStorage {
    fun loadMeasurements(context: Context): List<PeakMeasurement> {
        LegacyDataMigrator.ensureMigrated(context)
        return PeakflometroDatabase.get(context).dao().getMeasurements().map { it.toModel() }
    }

    fun saveMeasurements(context: Context, measurements: List<PeakMeasurement>) {
        LegacyDataMigrator.ensureMigrated(context)
        val database = PeakflometroDatabase.get(context)
        // Saving replaces the whole table. Deleting and inserting in one transaction means a
        // failed insert leaves the old rows in place. An empty list simply clears the table.
        database.runInTransaction {
            database.dao().deleteMeasurements()
            if (measurements.isNotEmpty()) {
                database.dao().upsertMeasurements(measurements.map { it.toEntity() })
            }
        }
    }
}
