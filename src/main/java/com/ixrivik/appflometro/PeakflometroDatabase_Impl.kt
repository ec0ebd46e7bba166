/*
 * Implements the Room database for six tables: it creates and drops their schema, checks on open
 * that each existing table matches the expected column layout, and hands out one lazily built DAO.
 * Room uses the delegate from createOpenDelegate: createAllTables for a new file, onValidateSchema
 * to compare the live tables with the expected TableInfo, and onOpen to start the invalidation
 * tracker set up in createInvalidationTracker. Each data table pairs plain key columns (id,
 * profileId, medicationId, timestamp) with one encryptedPayload text column, so queries can filter
 * on those keys while the remaining fields are kept in the payload text.
 */
package com.ixrivik.appflometro

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

public class PeakflometroDatabase_Impl : PeakflometroDatabase() {
  /**
   * The DAO is built on the first dao() call and reused afterwards; Kotlin's default lazy mode
   * synchronizes that first build, so threads calling at the same moment get the same instance.
   */
  private val _peakflometroDao: Lazy<PeakflometroDao> = lazy {
    PeakflometroDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The delegate is given schema version 2 and two hash strings; the first must equal the
    // identity_hash written into room_master_table below, otherwise Room treats the stored schema
    // as different from this one.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "7e20d5cacbfad3cb36914c89103e38ba", "ecafa9042d67edf5a17318601a8d1209") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Primary keys are TEXT ids, so callers supply the key values. No foreign keys are
        // declared: a profileId in another table is not checked against profiles, and deleting a
        // profile leaves its rows in place.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `profiles` (`id` TEXT NOT NULL, `encryptedPayload` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `measurements` (`id` TEXT NOT NULL, `profileId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `encryptedPayload` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `medications` (`id` TEXT NOT NULL, `profileId` TEXT NOT NULL, `encryptedPayload` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `medication_uses` (`id` TEXT NOT NULL, `profileId` TEXT NOT NULL, `medicationId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `encryptedPayload` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Keyed by profileId alone, so each profile holds at most one action plan row and writing
        // another one for the same profile hits the same key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `action_plans` (`profileId` TEXT NOT NULL, `encryptedPayload` TEXT NOT NULL, PRIMARY KEY(`profileId`))")
        // Plain key/value text store with no payload column; ProfileStorage keeps the active
        // profile id here under one key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_settings` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one identity row, overwriting any
        // older hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7e20d5cacbfad3cb36914c89103e38ba')")
      }

      // Drops only the six data tables; room_master_table is left, and createAllTables replaces
      // its row when the schema is rebuilt.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `profiles`")
        connection.execSQL("DROP TABLE IF EXISTS `measurements`")
        connection.execSQL("DROP TABLE IF EXISTS `medications`")
        connection.execSQL("DROP TABLE IF EXISTS `medication_uses`")
        connection.execSQL("DROP TABLE IF EXISTS `action_plans`")
        connection.execSQL("DROP TABLE IF EXISTS `app_settings`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking for the open connection, so the tracker from
        // createInvalidationTracker can notify observers of writes to the six tables.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration step.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the six tables in a fixed order (profiles, measurements, medications,
      // medication_uses, action_plans, app_settings) and returns at the first mismatch, so one
      // failure hides any later ones; only when all six match is the result valid with a null
      // message.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsProfiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, notNull, primary key position and default value;
        // position 1 marks the first (here the only) key column and 0 marks a column outside the
        // key, so id is 1 and encryptedPayload is 0.
        _columnsProfiles.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfiles.put("encryptedPayload", TableInfo.Column("encryptedPayload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets stay empty because the expected table declares no foreign keys and no indices.
        val _foreignKeysProfiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProfiles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProfiles: TableInfo = TableInfo("profiles", _columnsProfiles, _foreignKeysProfiles, _indicesProfiles)
        // Reads the table's actual layout from the open connection so it can be compared with the
        // expected description built above.
        val _existingProfiles: TableInfo = TableInfo.read(connection, "profiles")
        // On mismatch the message names the table and its entity class, then prints the expected
        // and the found descriptions on separate lines for comparison.
        if (!_infoProfiles.equals(_existingProfiles)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |profiles(com.ixrivik.appflometro.ProfileEntity).
              | Expected:
              |""".trimMargin() + _infoProfiles + """
              |
              | Found:
              |""".trimMargin() + _existingProfiles)
        }
        val _columnsMeasurements: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMeasurements.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("profileId", TableInfo.Column("profileId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // timestamp is the only INTEGER column in this table; a timestamp stored with a different
        // declared type would fail the comparison.
        _columnsMeasurements.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("encryptedPayload", TableInfo.Column("encryptedPayload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMeasurements: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMeasurements: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMeasurements: TableInfo = TableInfo("measurements", _columnsMeasurements, _foreignKeysMeasurements, _indicesMeasurements)
        val _existingMeasurements: TableInfo = TableInfo.read(connection, "measurements")
        if (!_infoMeasurements.equals(_existingMeasurements)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |measurements(com.ixrivik.appflometro.MeasurementEntity).
              | Expected:
              |""".trimMargin() + _infoMeasurements + """
              |
              | Found:
              |""".trimMargin() + _existingMeasurements)
        }
        val _columnsMedications: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMedications.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("profileId", TableInfo.Column("profileId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("encryptedPayload", TableInfo.Column("encryptedPayload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMedications: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMedications: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMedications: TableInfo = TableInfo("medications", _columnsMedications, _foreignKeysMedications, _indicesMedications)
        val _existingMedications: TableInfo = TableInfo.read(connection, "medications")
        if (!_infoMedications.equals(_existingMedications)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |medications(com.ixrivik.appflometro.MedicationEntity).
              | Expected:
              |""".trimMargin() + _infoMedications + """
              |
              | Found:
              |""".trimMargin() + _existingMedications)
        }
        val _columnsMedicationUses: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMedicationUses.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationUses.put("profileId", TableInfo.Column("profileId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // medicationId is stored as plain text with no declared link, so a use can name a
        // medication id that has no row in medications.
        _columnsMedicationUses.put("medicationId", TableInfo.Column("medicationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationUses.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationUses.put("encryptedPayload", TableInfo.Column("encryptedPayload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMedicationUses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMedicationUses: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMedicationUses: TableInfo = TableInfo("medication_uses", _columnsMedicationUses, _foreignKeysMedicationUses, _indicesMedicationUses)
        val _existingMedicationUses: TableInfo = TableInfo.read(connection, "medication_uses")
        if (!_infoMedicationUses.equals(_existingMedicationUses)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |medication_uses(com.ixrivik.appflometro.MedicationUseEntity).
              | Expected:
              |""".trimMargin() + _infoMedicationUses + """
              |
              | Found:
              |""".trimMargin() + _existingMedicationUses)
        }
        val _columnsActionPlans: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Here profileId, not an id column, is the key at position 1, matching the CREATE
        // statement for action_plans.
        _columnsActionPlans.put("profileId", TableInfo.Column("profileId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActionPlans.put("encryptedPayload", TableInfo.Column("encryptedPayload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysActionPlans: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesActionPlans: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoActionPlans: TableInfo = TableInfo("action_plans", _columnsActionPlans, _foreignKeysActionPlans, _indicesActionPlans)
        val _existingActionPlans: TableInfo = TableInfo.read(connection, "action_plans")
        if (!_infoActionPlans.equals(_existingActionPlans)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |action_plans(com.ixrivik.appflometro.ActionPlanEntity).
              | Expected:
              |""".trimMargin() + _infoActionPlans + """
              |
              | Found:
              |""".trimMargin() + _existingActionPlans)
        }
        val _columnsAppSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // key is at primary key position 1 and value at 0, matching the app_settings CREATE
        // statement.
        _columnsAppSettings.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppSettings.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppSettings: TableInfo = TableInfo("app_settings", _columnsAppSettings, _foreignKeysAppSettings, _indicesAppSettings)
        val _existingAppSettings: TableInfo = TableInfo.read(connection, "app_settings")
        if (!_infoAppSettings.equals(_existingAppSettings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |app_settings(com.ixrivik.appflometro.AppSettingEntity).
              | Expected:
              |""".trimMargin() + _infoAppSettings + """
              |
              | Found:
              |""".trimMargin() + _existingAppSettings)
        }
        // Reached only after all six comparisons succeed.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Both maps are empty because the schema has no shadow tables or views; the tracker watches
    // exactly the six data tables named here.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "profiles", "measurements", "medications", "medication_uses", "action_plans", "app_settings")
  }

  public override fun clearAllTables() {
    // Passes false as the first flag with all six data tables; room_master_table is not listed, so
    // the identity row survives a clear.
    super.performClear(false, "profiles", "measurements", "medications", "medication_uses", "action_plans", "app_settings")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Type converters are required only for the one DAO, and their list comes from
    // PeakflometroDao_Impl.getRequiredConverters.
    _typeConvertersMap.put(PeakflometroDao::class, PeakflometroDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty: no auto migration specs are declared.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // Returns an empty list, so any move from an older schema version depends on migrations
    // supplied elsewhere or on Room's fallback behavior.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the instance held by the lazy field above.
   */
  public override fun dao(): PeakflometroDao = _peakflometroDao.value
}
