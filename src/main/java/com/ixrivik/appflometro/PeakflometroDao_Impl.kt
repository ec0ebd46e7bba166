/*
 * Implements PeakflometroDao over Room's connection API with hand-written SQL for six tables:
 * profiles, measurements, medications, medication uses, action plans and settings. Writes go
 * through one insert adapter per table, each an INSERT OR REPLACE with positional binds. Reads go
 * through query, which maps each row by column name. Deletes go through execute. Every call blocks
 * the calling thread in performBlocking: reads run read-only outside a transaction and writes run
 * inside one. Payload columns are bound and read back as plain text, and no decoding happens here.
 */
package com.ixrivik.appflometro

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Hand-written stand-in for what Room's processor would generate from PeakflometroDao. Rows are
 * read through each entity's primary constructor, so payloads stay encrypted until a field is read.
 */
class PeakflometroDao_Impl(private val db: RoomDatabase) : PeakflometroDao {
    /**
     * OR REPLACE makes every adapter an upsert: a row that clashes with an existing one on a
     * unique constraint replaces it instead of aborting the insert.
     */
    private val profileAdapter = insertAdapter<ProfileEntity>(
        "INSERT OR REPLACE INTO `profiles` (`id`,`encryptedPayload`) VALUES (?,?)"
    ) { entity ->
        bindText(1, entity.id)
        bindText(2, entity.encryptedPayload)
    }

    private val measurementAdapter = insertAdapter<MeasurementEntity>(
        "INSERT OR REPLACE INTO `measurements` (`id`,`profileId`,`timestamp`,`encryptedPayload`) VALUES (?,?,?,?)"
    ) { entity ->
        bindText(1, entity.id)
        bindText(2, entity.profileId)
        // Timestamps are bound as integers, so ORDER BY timestamp in getMeasurements sorts
        // numerically.
        bindLong(3, entity.timestamp)
        bindText(4, entity.encryptedPayload)
    }

    private val medicationAdapter = insertAdapter<MedicationEntity>(
        "INSERT OR REPLACE INTO `medications` (`id`,`profileId`,`encryptedPayload`) VALUES (?,?,?)"
    ) { entity ->
        bindText(1, entity.id)
        bindText(2, entity.profileId)
        bindText(3, entity.encryptedPayload)
    }

    private val medicationUseAdapter = insertAdapter<MedicationUseEntity>(
        "INSERT OR REPLACE INTO `medication_uses` (`id`,`profileId`,`medicationId`,`timestamp`,`encryptedPayload`) VALUES (?,?,?,?,?)"
    ) { entity ->
        bindText(1, entity.id)
        bindText(2, entity.profileId)
        bindText(3, entity.medicationId)
        bindLong(4, entity.timestamp)
        bindText(5, entity.encryptedPayload)
    }

    /**
     * Action plans are written keyed by profileId alone; getActionPlan reads back at most one row
     * per profile.
     */
    private val actionPlanAdapter = insertAdapter<ActionPlanEntity>(
        "INSERT OR REPLACE INTO `action_plans` (`profileId`,`encryptedPayload`) VALUES (?,?)"
    ) { entity ->
        bindText(1, entity.profileId)
        bindText(2, entity.encryptedPayload)
    }

    /**
     * key is backquoted because KEY is an SQLite keyword.
     */
    private val settingAdapter = insertAdapter<AppSettingEntity>(
        "INSERT OR REPLACE INTO `app_settings` (`key`,`value`) VALUES (?,?)"
    ) { entity ->
        bindText(1, entity.key)
        bindText(2, entity.value)
    }

    /**
     * rowid order follows the order in which rows were inserted.
     */
    override fun getProfiles(): List<ProfileEntity> =
        query("SELECT * FROM profiles ORDER BY rowid ASC") { ProfileEntity(text("id"), text("encryptedPayload")) }

    /**
     * COUNT(*) always returns exactly one row, so first() never meets an empty list.
     */
    override fun profileCount(): Int = query("SELECT COUNT(*) FROM profiles") { getInt(0) }.first()

    /**
     * Newest reading first.
     */
    override fun getMeasurements(): List<MeasurementEntity> =
        query("SELECT * FROM measurements ORDER BY timestamp DESC") {
            MeasurementEntity(text("id"), text("profileId"), long("timestamp"), text("encryptedPayload"))
        }

    /**
     * No ORDER BY here, so row order is whatever SQLite returns.
     */
    override fun getMedications(): List<MedicationEntity> =
        query("SELECT * FROM medications") { MedicationEntity(text("id"), text("profileId"), text("encryptedPayload")) }

    override fun getMedicationUses(): List<MedicationUseEntity> =
        query("SELECT * FROM medication_uses") {
            MedicationUseEntity(text("id"), text("profileId"), text("medicationId"), long("timestamp"), text("encryptedPayload"))
        }

    override fun getActionPlans(): List<ActionPlanEntity> =
        query("SELECT * FROM action_plans") { actionPlan() }

    override fun upsertProfiles(items: List<ProfileEntity>) = insert(profileAdapter, items)

    override fun upsertMeasurements(items: List<MeasurementEntity>) = insert(measurementAdapter, items)

    override fun upsertMedications(items: List<MedicationEntity>) = insert(medicationAdapter, items)

    override fun upsertMedicationUses(items: List<MedicationUseEntity>) = insert(medicationUseAdapter, items)

    override fun upsertActionPlans(items: List<ActionPlanEntity>) = insert(actionPlanAdapter, items)

    /**
     * A single plan goes through the same adapter as a one-item list, so it gets its own
     * transaction.
     */
    override fun upsertActionPlan(item: ActionPlanEntity) = insert(actionPlanAdapter, listOf(item))

    override fun putSetting(item: AppSettingEntity) = insert(settingAdapter, listOf(item))

    /**
     * firstOrNull gives null when no setting has this key.
     */
    override fun getSetting(key: String): String? =
        query("SELECT value FROM app_settings WHERE `key` = ? LIMIT 1", key) { text("value") }.firstOrNull()

    override fun deleteSetting(key: String) = execute("DELETE FROM app_settings WHERE `key` = ?", key)

    /**
     * Unfiltered: removes every setting.
     */
    override fun deleteSettings() = execute("DELETE FROM app_settings")

    override fun deleteActionPlans() = execute("DELETE FROM action_plans")

    override fun deleteMedicationUses() = execute("DELETE FROM medication_uses")

    override fun deleteMedications() = execute("DELETE FROM medications")

    override fun getActionPlan(profileId: String): ActionPlanEntity? =
        query("SELECT * FROM action_plans WHERE profileId = ? LIMIT 1", profileId) { actionPlan() }.firstOrNull()

    override fun deleteMeasurements() = execute("DELETE FROM measurements")

    override fun deleteProfiles() = execute("DELETE FROM profiles")

    /**
     * Shared by getActionPlans and getActionPlan, so both build the entity from the same two
     * columns.
     */
    private fun SQLiteStatement.actionPlan() = ActionPlanEntity(text("profileId"), text("encryptedPayload"))

    // Columns are looked up by name, so the order that SELECT * returns them in does not matter.
    private fun SQLiteStatement.text(column: String): String = getText(getColumnIndexOrThrow(this, column))

    /**
     * getColumnIndexOrThrow throws if the result has no column of that name.
     */
    private fun SQLiteStatement.long(column: String): Long = getLong(getColumnIndexOrThrow(this, column))

    /**
     * Runs a read-only statement with args bound in order to its ? placeholders and maps every
     * row with read.
     */
    private fun <T> query(sql: String, vararg args: String, read: SQLiteStatement.() -> T): List<T> =
        performBlocking(db, true, false) { connection ->
            connection.prepare(sql).use { statement ->
                args.forEachIndexed { index, arg -> statement.bindText(index + 1, arg) }
                // step() returns true while a row is current and false at the end, so read always
                // sees a live row and an empty result gives an empty list.
                buildList { while (statement.step()) add(statement.read()) }
            }
        }

    /**
     * Runs one write statement inside a transaction; a single step() is enough for DELETE, which
     * returns no rows.
     */
    private fun execute(sql: String, vararg args: String) {
        performBlocking(db, false, true) { connection ->
            connection.prepare(sql).use { statement ->
                args.forEachIndexed { index, arg -> statement.bindText(index + 1, arg) }
                statement.step()
            }
        }
    }

    // All rows go in one transaction, so a failing row leaves none of the list written.
    private fun <T : Any> insert(adapter: EntityInsertAdapter<T>, items: List<T>) {
        // adapter.insert prepares the adapter's SQL and binds and runs it once per entity on the
        // same connection.
        performBlocking(db, false, true) { connection -> adapter.insert(connection, items) }
    }

    /**
     * Wraps a SQL string and a binder into an EntityInsertAdapter; bind indexes start at 1 and
     * follow the column order in the SQL.
     */
    private fun <T : Any> insertAdapter(sql: String, bindAll: SQLiteStatement.(T) -> Unit) =
        object : EntityInsertAdapter<T>() {
            override fun createQuery(): String = sql

            override fun bind(statement: SQLiteStatement, entity: T) = statement.bindAll(entity)
        }

    /**
     * Holds the converter list that Room asks for; it is empty.
     */
    companion object {
        /**
         * No type converters are used: every column is TEXT or INTEGER.
         */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
