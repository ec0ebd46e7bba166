/*
 * Defines the Room database behind the app's profiles, measurements, medications, medication uses,
 * action plans and settings, and hands out one shared instance of it. The version 1 to 2 migration
 * rebuilds five of those tables the same way. For each, it creates a table with a _new suffix and
 * copies every old row into it, keeping only key and sort columns as plain columns and packing the
 * rest into one JSON object that is passed through encryptJson. It then drops the old table and
 * renames the new one into its place. The five table steps run one after another from migrate, and
 * each one finishes its copy before its own swap.
 */
package com.ixrivik.appflometro

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import org.json.JSONObject

/**
 * The version must equal the end version of the last registered migration. A version-1 file is
 * upgraded by MIGRATION_1_2. No destructive fallback is configured, so a version with no migration
 * path makes Room fail on open instead of wiping data.
 */
@Database(
    entities = [
        ProfileEntity::class,
        MeasurementEntity::class,
        MedicationEntity::class,
        MedicationUseEntity::class,
        ActionPlanEntity::class,
        AppSettingEntity::class
    ],
    version = 2,
    exportSchema = true
)
/**
 * Room generates the concrete subclass from this annotation. Callers reach data only through
 * dao().
 */
abstract class PeakflometroDatabase : RoomDatabase() {
    abstract fun dao(): PeakflometroDao

    companion object {
        /**
         * Renaming this would make Room open a new, empty file and leave existing data in the old
         * one.
         */
        const val DATABASE_NAME = "peakflometro.db"

        // Pasa las tablas planas a tablas nuevas que guardan los campos
        // sensibles cifrados dentro de `encryptedPayload`.
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            // The settings table is not touched here. After migrate returns, Room checks each
            // table against its entity. Each CREATE TABLE below must therefore match the entity's
            // table name, columns, types, NOT NULL flags and primary key exactly, or opening the
            // database throws.
            override fun migrate(database: SupportSQLiteDatabase) {
                migrateProfiles(database)
                migrateMeasurements(database)
                migrateMedications(database)
                migrateMedicationUses(database)
                migrateActionPlans(database)
            }
        }

        /**
         * Volatile makes an instance written inside the synchronized block visible to threads that
         * read it on the unlocked fast path in get.
         */
        @Volatile
        private var instance: PeakflometroDatabase? = null

        /**
         * Uses double-checked locking. The first check returns an existing instance without
         * locking. The second check, inside the lock, stops two threads that race on the first
         * call from building two databases. applicationContext keeps the singleton from holding an
         * Activity. allowMainThreadQueries turns off Room's check that throws when the database is
         * queried on the main thread.
         */
        fun get(context: Context): PeakflometroDatabase {
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    PeakflometroDatabase::class.java,
                    DATABASE_NAME
                )
                    .addMigrations(MIGRATION_1_2)
                    .allowMainThreadQueries()
                    .build()
                    .also { instance = it }
            }
        }

        private fun migrateProfiles(database: SupportSQLiteDatabase) {
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `profiles_new` (
                    `id` TEXT NOT NULL,
                    `encryptedPayload` TEXT NOT NULL,
                    PRIMARY KEY(`id`)
                )
                """.trimIndent()
            )
            // use closes the cursor before replaceTable drops the table it reads. The JSON keys
            // repeat the old column names, so code reading the payload must use these exact keys.
            database.query("SELECT * FROM profiles").use { cursor ->
                while (cursor.moveToNext()) {
                    val payload = JSONObject().apply {
                        put("name", cursor.string("name"))
                        put("birthDate", cursor.string("birthDate"))
                        put("sex", cursor.string("sex"))
                        put("heightCm", cursor.string("heightCm"))
                        put("weightKg", cursor.string("weightKg"))
                        put("diagnosis", cursor.string("diagnosis"))
                        put("personalBest", cursor.string("personalBest"))
                    }
                    // Values are bound as arguments, so quotes or other SQL characters in an id
                    // are stored as text. Only the primary key stays readable outside the payload.
                    database.execSQL(
                        """
                        INSERT INTO profiles_new(
                            id,
                            encryptedPayload
                        ) VALUES (?, ?)
                        """.trimIndent(),
                        arrayOf(cursor.string("id"), encryptJson(payload))
                    )
                }
            }
            // The swap runs only after every row has been copied, so the old table still exists
            // while the cursor reads it.
            replaceTable(database, "profiles", "profiles_new")
        }

        private fun migrateMeasurements(database: SupportSQLiteDatabase) {
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `measurements_new` (
                    `id` TEXT NOT NULL,
                    `profileId` TEXT NOT NULL,
                    `timestamp` INTEGER NOT NULL,
                    `encryptedPayload` TEXT NOT NULL,
                    PRIMARY KEY(`id`)
                )
                """.trimIndent()
            )
            // Only id, profileId and timestamp stay plain columns, so measurements can still be
            // filtered by profile and ordered by time without opening the payload. Columns that
            // already held JSON text, such as symptomsJson, become string values nested inside the
            // payload.
            database.query("SELECT * FROM measurements").use { cursor ->
                while (cursor.moveToNext()) {
                    val payload = JSONObject().apply {
                        // Columns that may be NULL are read with nullableInt and written with
                        // putNullable instead of put. bestValue below is read with int.
                        putNullable("attempt1", cursor.nullableInt("attempt1"))
                        putNullable("attempt2", cursor.nullableInt("attempt2"))
                        putNullable("attempt3", cursor.nullableInt("attempt3"))
                        put("bestValue", cursor.int("bestValue"))
                        putNullable("personalBestAtMeasurement", cursor.nullableInt("personalBestAtMeasurement"))
                        putNullable("percentage", cursor.nullableInt("percentage"))
                        put("zone", cursor.string("zone"))
                        put("moment", cursor.string("moment"))
                        put("bronchodilatorTiming", cursor.string("bronchodilatorTiming"))
                        put("symptomsJson", cursor.string("symptomsJson"))
                        put("medicationIdsJson", cursor.string("medicationIdsJson"))
                        put("rescueMedicationUsesJson", cursor.string("rescueMedicationUsesJson"))
                        put("medication", cursor.string("medication"))
                        put("observations", cursor.string("observations"))
                        put("symptomIntensity", cursor.string("symptomIntensity"))
                        putNullable("dyspneaScore", cursor.nullableInt("dyspneaScore"))
                        put("customSymptoms", cursor.string("customSymptoms"))
                        put("triggersJson", cursor.string("triggersJson"))
                        put("customTrigger", cursor.string("customTrigger"))
                    }
                    database.execSQL(
                        """
                        INSERT INTO measurements_new(
                            id,
                            profileId,
                            timestamp,
                            encryptedPayload
                        ) VALUES (?, ?, ?, ?)
                        """.trimIndent(),
                        arrayOf(
                            cursor.string("id"),
                            cursor.string("profileId"),
                            cursor.long("timestamp"),
                            encryptJson(payload)
                        )
                    )
                }
            }
            replaceTable(database, "measurements", "measurements_new")
        }

        private fun migrateMedications(database: SupportSQLiteDatabase) {
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `medications_new` (
                    `id` TEXT NOT NULL,
                    `profileId` TEXT NOT NULL,
                    `encryptedPayload` TEXT NOT NULL,
                    PRIMARY KEY(`id`)
                )
                """.trimIndent()
            )
            // id and profileId stay as plain columns, so a profile's medications can still be
            // listed with a query.
            database.query("SELECT * FROM medications").use { cursor ->
                while (cursor.moveToNext()) {
                    val payload = JSONObject().apply {
                        put("name", cursor.string("name"))
                        put("activeIngredient", cursor.string("activeIngredient"))
                        put("type", cursor.string("type"))
                        put("dosePresentation", cursor.string("dosePresentation"))
                        put("usualQuantity", cursor.string("usualQuantity"))
                        put("usualUnit", cursor.string("usualUnit"))
                        put("customUnit", cursor.string("customUnit"))
                        put("usualFrequency", cursor.string("usualFrequency"))
                        put("customSchedule", cursor.string("customSchedule"))
                    }
                    database.execSQL(
                        """
                        INSERT INTO medications_new(
                            id,
                            profileId,
                            encryptedPayload
                        ) VALUES (?, ?, ?)
                        """.trimIndent(),
                        arrayOf(cursor.string("id"), cursor.string("profileId"), encryptJson(payload))
                    )
                }
            }
            replaceTable(database, "medications", "medications_new")
        }

        private fun migrateMedicationUses(database: SupportSQLiteDatabase) {
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `medication_uses_new` (
                    `id` TEXT NOT NULL,
                    `profileId` TEXT NOT NULL,
                    `medicationId` TEXT NOT NULL,
                    `timestamp` INTEGER NOT NULL,
                    `encryptedPayload` TEXT NOT NULL,
                    PRIMARY KEY(`id`)
                )
                """.trimIndent()
            )
            // medicationId and timestamp stay plain next to profileId, so uses can still be
            // matched to a medication and sorted by time.
            database.query("SELECT * FROM medication_uses").use { cursor ->
                while (cursor.moveToNext()) {
                    val payload = JSONObject().apply {
                        put("quantity", cursor.string("quantity"))
                        put("unit", cursor.string("unit"))
                        put("customUnit", cursor.string("customUnit"))
                        put("observations", cursor.string("observations"))
                    }
                    database.execSQL(
                        """
                        INSERT INTO medication_uses_new(
                            id,
                            profileId,
                            medicationId,
                            timestamp,
                            encryptedPayload
                        ) VALUES (?, ?, ?, ?, ?)
                        """.trimIndent(),
                        arrayOf(
                            cursor.string("id"),
                            cursor.string("profileId"),
                            cursor.string("medicationId"),
                            cursor.long("timestamp"),
                            encryptJson(payload)
                        )
                    )
                }
            }
            replaceTable(database, "medication_uses", "medication_uses_new")
        }

        private fun migrateActionPlans(database: SupportSQLiteDatabase) {
            // profileId is the primary key, so there is at most one action plan per profile, and
            // the old key carries over unchanged.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `action_plans_new` (
                    `profileId` TEXT NOT NULL,
                    `encryptedPayload` TEXT NOT NULL,
                    PRIMARY KEY(`profileId`)
                )
                """.trimIndent()
            )
            database.query("SELECT * FROM action_plans").use { cursor ->
                while (cursor.moveToNext()) {
                    val payload = JSONObject().apply {
                        put("greenInstructions", cursor.string("greenInstructions"))
                        put("greenMedicationIdsJson", cursor.string("greenMedicationIdsJson"))
                        put("yellowInstructions", cursor.string("yellowInstructions"))
                        put("yellowMedicationIdsJson", cursor.string("yellowMedicationIdsJson"))
                        put("redInstructions", cursor.string("redInstructions"))
                        put("redMedicationIdsJson", cursor.string("redMedicationIdsJson"))
                        // The old integer flag becomes a JSON boolean. For example, 1 gives true
                        // and 0 gives false, and any other nonzero value also gives true.
                        put("useCustomZoneLimits", cursor.int("useCustomZoneLimits") != 0)
                        putNullable("customGreenMin", cursor.nullableInt("customGreenMin"))
                        putNullable("customYellowMin", cursor.nullableInt("customYellowMin"))
                        // updatedAt moves into the payload and does not stay a column. From now on
                        // it can be read only after the payload is decoded.
                        put("updatedAt", cursor.long("updatedAt"))
                    }
                    database.execSQL(
                        """
                        INSERT INTO action_plans_new(
                            profileId,
                            encryptedPayload
                        ) VALUES (?, ?)
                        """.trimIndent(),
                        arrayOf(cursor.string("profileId"), encryptJson(payload))
                    )
                }
            }
            replaceTable(database, "action_plans", "action_plans_new")
        }

        /**
         * The drop comes first because SQLite refuses to rename a table to a name that is already
         * taken. The names are put into the SQL text inside backticks, not bound, and every call
         * here passes fixed literals.
         */
        private fun replaceTable(database: SupportSQLiteDatabase, oldName: String, newName: String) {
            database.execSQL("DROP TABLE `$oldName`")
            database.execSQL("ALTER TABLE `$newName` RENAME TO `$oldName`")
        }
    }
}
