/*
 * Room data access for profiles, measurements, medications, medication uses, action plans and
 * key-value settings. Reads return whole tables, except the single-row lookups for a setting and
 * an action plan. Writes insert or overwrite rows by key. Deletes empty an entire table at once.
 */
package com.ixrivik.appflometro

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PeakflometroDao {
    /**
     * Profiles come back in the order they were saved; measurements come back newest first.
     */
    @Query("SELECT * FROM profiles ORDER BY rowid ASC")
    fun getProfiles(): List<ProfileEntity>

    /**
     * Counts every profile row, and returns 0 when the table is empty.
     */
    @Query("SELECT COUNT(*) FROM profiles")
    fun profileCount(): Int

    @Query("SELECT * FROM measurements ORDER BY timestamp DESC")
    fun getMeasurements(): List<MeasurementEntity>

    /**
     * No ORDER BY clause is used here, so row order is not defined by SQLite.
     */
    @Query("SELECT * FROM medications")
    fun getMedications(): List<MedicationEntity>

    @Query("SELECT * FROM medication_uses")
    fun getMedicationUses(): List<MedicationUseEntity>

    @Query("SELECT * FROM action_plans")
    fun getActionPlans(): List<ActionPlanEntity>

    /**
     * REPLACE deletes any existing row whose key conflicts and inserts the new one, so the whole
     * row is overwritten rather than merged field by field.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertProfiles(items: List<ProfileEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertMeasurements(items: List<MeasurementEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertMedications(items: List<MedicationEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertMedicationUses(items: List<MedicationUseEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertActionPlans(items: List<ActionPlanEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertActionPlan(item: ActionPlanEntity)

    /**
     * A setting whose key conflicts with an existing row is replaced by the new value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putSetting(item: AppSettingEntity)

    /**
     * Returns null when no row has this key.
     */
    @Query("SELECT value FROM app_settings WHERE `key` = :key LIMIT 1")
    fun getSetting(key: String): String?

    @Query("DELETE FROM app_settings WHERE `key` = :key")
    fun deleteSetting(key: String)

    @Query("DELETE FROM app_settings")
    fun deleteSettings()

    @Query("DELETE FROM action_plans")
    fun deleteActionPlans()

    @Query("DELETE FROM medication_uses")
    fun deleteMedicationUses()

    @Query("DELETE FROM medications")
    fun deleteMedications()

    /**
     * Returns null when the profile has no plan. If several rows match, SQLite does not define
     * which one is returned.
     */
    @Query("SELECT * FROM action_plans WHERE profileId = :profileId LIMIT 1")
    fun getActionPlan(profileId: String): ActionPlanEntity?

    @Query("DELETE FROM measurements")
    fun deleteMeasurements()

    /**
     * Clears every profile row. This query touches no other table, so measurements and plans need
     * their own delete calls.
     */
    @Query("DELETE FROM profiles")
    fun deleteProfiles()
}
