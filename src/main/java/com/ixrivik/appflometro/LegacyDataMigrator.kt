package com.ixrivik.appflometro

import android.content.Context

/**
 * Copies the extra takes of the older store (RescueUseStorage's preferences) into the database,
 * once. The done-mark lives in its own preferences rather than in app_settings, so a backup restore,
 * which empties app_settings, does not make the copy run again. The old preferences are left as
 * they are.
 */
object LegacyDataMigrator {
    private const val PREFS_NAME = "peakflometro_legacy_migration"
    private const val KEY_COMPLETED = "rescue_uses_migrated"

    // Set while a copy runs, so a nested call on the same thread returns instead of copying twice.
    private var running = false

    /**
     * Every storage path calls this first, so it also hands the application context to
     * InternalDataCrypto before any payload is encrypted or decrypted.
     */
    fun ensureMigrated(context: Context) {
        InternalDataCrypto.init(context)
        if (isCompleted(context)) return
        synchronized(this) {
            if (running || isCompleted(context)) return
            running = true
            try {
                val records = RescueUseStorage.loadRescueUses(context)
                if (records.isNotEmpty()) {
                    // Upserts keyed by id: should the mark be lost, a second copy replaces the rows
                    // instead of duplicating them.
                    PeakflometroDatabase.get(context).dao().upsertMedicationUses(
                        records.map {
                            MedicationUseRecord(
                                id = it.id,
                                profileId = it.profileId,
                                medicationId = it.medicationId,
                                timestamp = it.timestamp,
                                quantity = it.quantity,
                                unit = it.unit,
                                customUnit = it.customUnit,
                                observations = it.observations
                            ).toEntity()
                        }
                    )
                }
                // Written only after the copy succeeded; a failed copy is tried again on the next call.
                prefs(context).edit().putBoolean(KEY_COMPLETED, true).commit()
            } finally {
                running = false
            }
        }
    }

    fun isCompleted(context: Context): Boolean = prefs(context).getBoolean(KEY_COMPLETED, false)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
