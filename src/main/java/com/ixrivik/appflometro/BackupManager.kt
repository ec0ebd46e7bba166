/*
 * Moves all of the app's stored health records between the Room-backed database and a single JSON
 * backup document, which BackupCrypto can wrap with a password. Export reads every table through
 * the dao, serializes each entity with its toJson extension and writes the encrypted text to a
 * content Uri. Preview, import and restore all go through readBackup. It detects encryption,
 * checks the version and parses the arrays into a BackupSnapshot before any database write
 * happens. Restore wipes the tables and settings and then inserts the snapshot, import only adds
 * on top, and both run in one transaction and report fresh counts afterwards.
 */
package com.ixrivik.appflometro

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

object BackupManager {
    /**
     * Written as backupVersion on every export. readBackup rejects any file whose number differs,
     * so changing this value makes files carrying the old number unreadable.
     */
    const val BACKUP_VERSION = 1

    /**
     * Counts come from loading each full list and taking its size, so the cost grows with the
     * number of stored rows.
     */
    fun currentSummary(context: Context): BackupSummary {
        LegacyDataMigrator.ensureMigrated(context)
        val dao = PeakflometroDatabase.get(context).dao()
        return BackupSummary(
            profiles = dao.getProfiles().size,
            measurements = dao.getMeasurements().size,
            medications = dao.getMedications().size,
            medicationUses = dao.getMedicationUses().size,
            actionPlans = dao.getActionPlans().size
        )
    }

    /**
     * The JSON is built and encrypted fully in memory before the destination is opened, so a
     * failure in those steps leaves the target file untouched.
     */
    fun exportBackup(context: Context, uri: Uri, password: CharArray) {
        LegacyDataMigrator.ensureMigrated(context)
        val json = createBackupJson(context)
        val encrypted = BackupCrypto.encrypt(json, password)
        // A null stream from the resolver becomes an IllegalStateException carrying this message,
        // which the Result wrappers below hand back as a failure.
        val stream = checkNotNull(context.contentResolver.openOutputStream(uri)) {
            "No se pudo abrir el archivo de destino."
        }
        // use closes the writer and the stream beneath it even when write throws, and Kotlin's
        // bufferedWriter encodes the text as UTF-8.
        stream.bufferedWriter().use { writer ->
            writer.write(encrypted)
        }
    }

    fun restoreBackup(
        context: Context,
        uri: Uri,
        password: CharArray? = null
    ): BackupSummary {
        // Parsing runs before the transaction, so a missing password, an unsupported version or
        // malformed JSON throws here while no row has been deleted yet.
        val snapshot = readBackup(context, uri, password)
        val database = PeakflometroDatabase.get(context)
        val dao = database.dao()
        // Room rolls the transaction back if any statement inside throws, so a failed insert
        // leaves the previous data in place rather than empty tables.
        database.runInTransaction {
            dao.deleteMedicationUses()
            dao.deleteActionPlans()
            dao.deleteMeasurements()
            dao.deleteMedications()
            dao.deleteProfiles()
            // This clears every setting, not only the active profile. Only active_profile_id is
            // written back below, so other values kept as settings do not survive a restore.
            dao.deleteSettings()
            // Empty lists skip their dao call, so a backup whose lists are all empty leaves the
            // tables empty after the wipe.
            if (snapshot.profiles.isNotEmpty()) dao.upsertProfiles(snapshot.profiles)
            if (snapshot.measurements.isNotEmpty()) dao.upsertMeasurements(snapshot.measurements)
            if (snapshot.medications.isNotEmpty()) dao.upsertMedications(snapshot.medications)
            if (snapshot.medicationUses.isNotEmpty()) dao.upsertMedicationUses(snapshot.medicationUses)
            if (snapshot.actionPlans.isNotEmpty()) dao.upsertActionPlans(snapshot.actionPlans)
            // A blank id, as exported when the source had no active profile, leaves the setting
            // unset after the wipe.
            if (snapshot.activeProfileId.isNotBlank()) {
                dao.putSetting(AppSettingEntity("active_profile_id", snapshot.activeProfileId))
            }
        }
        // The summary is re-read from the database rather than taken from the snapshot, so it
        // shows the stored totals after the write.
        return currentSummary(context)
    }

    fun importBackup(
        context: Context,
        uri: Uri,
        password: CharArray? = null
    ): BackupSummary {
        val snapshot = readBackup(context, uri, password)
        val database = PeakflometroDatabase.get(context)
        val dao = database.dao()
        // Nothing is deleted first. Rows already stored that the backup lacks remain, and the
        // backup's rows go to the dao's upsert methods in the same order restore uses.
        database.runInTransaction {
            if (snapshot.profiles.isNotEmpty()) dao.upsertProfiles(snapshot.profiles)
            if (snapshot.measurements.isNotEmpty()) dao.upsertMeasurements(snapshot.measurements)
            if (snapshot.medications.isNotEmpty()) dao.upsertMedications(snapshot.medications)
            if (snapshot.medicationUses.isNotEmpty()) dao.upsertMedicationUses(snapshot.medicationUses)
            if (snapshot.actionPlans.isNotEmpty()) dao.upsertActionPlans(snapshot.actionPlans)

            // Only adopt the backup's active profile when none is set yet
            val currentActive = dao.getSetting("active_profile_id")
            // Example: with p1 active and a backup naming p2, p1 stays active; with no setting or
            // a blank one, p2 becomes active.
            if (currentActive.isNullOrBlank() && snapshot.activeProfileId.isNotBlank()) {
                dao.putSetting(AppSettingEntity("active_profile_id", snapshot.activeProfileId))
            }
        }
        // These counts are the merged totals in the database, not the number of rows the backup
        // held; previewBackup gives those.
        return currentSummary(context)
    }

    fun previewBackup(
        context: Context,
        uri: Uri,
        password: CharArray? = null
    ): BackupSummary {
        // Preview parses the whole file, including decryption, but never touches the database, so
        // it also serves as a password and version check.
        val snapshot = readBackup(context, uri, password)
        return BackupSummary(
            profiles = snapshot.profiles.size,
            measurements = snapshot.measurements.size,
            medications = snapshot.medications.size,
            medicationUses = snapshot.medicationUses.size,
            actionPlans = snapshot.actionPlans.size
        )
    }

    // The data screen works with String passwords and Result values; these hand on to the
    // functions above. An empty password counts as none, as plain-JSON backups need none.
    fun exportDataToUri(context: Context, destinationUri: Uri, password: String): Result<String> = runCatching {
        // runCatching turns any exception from the export, including the checkNotNull message,
        // into a failed Result. On success the Result holds this confirmation text.
        exportBackup(context, destinationUri, password.toCharArray())
        "Copia cifrada creada correctamente."
    }

    fun importDataFromUri(context: Context, uri: Uri, password: String): Result<String> = runCatching {
        // takeIf turns "" into null. An unencrypted file then imports with no password, while an
        // encrypted one fails at readBackup's requireNotNull and comes back as a failed Result.
        importBackup(context, uri, password.takeIf(String::isNotEmpty)?.toCharArray())
        "Datos importados correctamente."
    }

    fun restoreDataFromUri(context: Context, uri: Uri, password: String): Result<String> = runCatching {
        restoreBackup(context, uri, password.takeIf(String::isNotEmpty)?.toCharArray())
        "Copia restaurada correctamente."
    }

    /**
     * This String overload returns the summary directly, so parse and decryption errors reach the
     * caller as exceptions instead of a Result.
     */
    fun previewBackup(context: Context, uri: Uri, password: String): BackupSummary =
        previewBackup(context, uri, password.toCharArray())

    /**
     * The JSON is built from the same dao reads as currentSummary, and each key name here must
     * match what readBackup looks up.
     */
    private fun createBackupJson(context: Context): String {
        val dao = PeakflometroDatabase.get(context).dao()
        val root = JSONObject().apply {
            put("backupVersion", BACKUP_VERSION)
            // databaseVersion is a fixed 1 and createdAt is epoch milliseconds. readBackup reads
            // neither; only backupVersion is checked.
            put("databaseVersion", 1)
            put("createdAt", System.currentTimeMillis())
            // With no setting stored this writes "", which the restore and import paths treat as
            // no active profile.
            put("activeProfileId", dao.getSetting("active_profile_id") ?: "")
            put("profiles", JSONArray().apply { dao.getProfiles().forEach { put(it.toJson()) } })
            put("measurements", JSONArray().apply { dao.getMeasurements().forEach { put(it.toJson()) } })
            put("medications", JSONArray().apply { dao.getMedications().forEach { put(it.toJson()) } })
            put("medicationUses", JSONArray().apply { dao.getMedicationUses().forEach { put(it.toJson()) } })
            put("actionPlans", JSONArray().apply { dao.getActionPlans().forEach { put(it.toJson()) } })
        }
        return root.toString()
    }

    /**
     * Reads the whole file into memory. A null stream from the resolver becomes an
     * IllegalStateException, and use closes the reader in either case.
     */
    private fun readFileText(context: Context, uri: Uri): String =
        context.contentResolver.openInputStream(uri)
            ?.bufferedReader()
            ?.use { it.readText() }
            ?: throw IllegalStateException("No se pudo leer el archivo.")

    /**
     * Reads the file in full just to classify it, so a caller can decide whether to ask for a
     * password before calling import, restore or preview.
     */
    fun isEncryptedBackup(context: Context, uri: Uri): Boolean {
        val rawText = readFileText(context, uri)
        return BackupCrypto.isEncryptedContainer(rawText)
    }

    private fun readBackup(
        context: Context,
        uri: Uri,
        password: CharArray? = null
    ): BackupSnapshot {
        // Building the entities below encrypts their payloads, which needs the storage set up.
        LegacyDataMigrator.ensureMigrated(context)
        val rawText = readFileText(context, uri)
        // Plain JSON files are accepted without a password. An encrypted one with a null password
        // fails with an IllegalArgumentException carrying this message.
        val json = if (BackupCrypto.isEncryptedContainer(rawText)) {
            BackupCrypto.decrypt(rawText, requireNotNull(password) { "Esta copia está cifrada. Introduce la contraseña." })
        } else {
            rawText
        }
        val root = JSONObject(json)
        // A missing backupVersion reads as -1. A file with no version, or one with version 2,
        // fails the check below with that number in the message.
        val backupVersion = root.optInt("backupVersion", -1)
        require(backupVersion == BACKUP_VERSION) { "Versión de copia no compatible: $backupVersion" }
        // A missing array yields an empty list through the nullable receivers below. An array
        // element that is not an object makes getJSONObject throw and aborts the whole read.
        return BackupSnapshot(
            activeProfileId = root.optString("activeProfileId"),
            profiles = root.optJSONArray("profiles").toProfiles(),
            measurements = root.optJSONArray("measurements").toMeasurements(),
            medications = root.optJSONArray("medications").toMedications(),
            medicationUses = root.optJSONArray("medicationUses").toMedicationUses(),
            actionPlans = root.optJSONArray("actionPlans").toActionPlans()
        )
    }

    /**
     * Each key matches the name read back in toProfiles; renaming it on one side alone makes that
     * field come back as "" on import.
     */
    private fun ProfileEntity.toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("birthDate", birthDate)
        put("sex", sex)
        put("heightCm", heightCm)
        put("weightKg", weightKg)
        put("diagnosis", diagnosis)
        put("personalBest", personalBest)
    }

    private fun MeasurementEntity.toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("profileId", profileId)
        put("timestamp", timestamp)
        putNullable("attempt1", attempt1)
        putNullable("attempt2", attempt2)
        putNullable("attempt3", attempt3)
        put("bestValue", bestValue)
        putNullable("personalBestAtMeasurement", personalBestAtMeasurement)
        putNullable("percentage", percentage)
        put("zone", zone)
        put("moment", moment)
        put("bronchodilatorTiming", bronchodilatorTiming)
        put("symptomsJson", symptomsJson)
        put("medicationIdsJson", medicationIdsJson)
        put("rescueMedicationUsesJson", rescueMedicationUsesJson)
        put("medication", medication)
        put("observations", observations)
        put("symptomIntensity", symptomIntensity)
        putNullable("dyspneaScore", dyspneaScore)
        put("customSymptoms", customSymptoms)
        put("triggersJson", triggersJson)
        put("customTrigger", customTrigger)
    }

    private fun MedicationEntity.toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("profileId", profileId)
        put("name", name)
        put("activeIngredient", activeIngredient)
        put("type", type)
        put("dosePresentation", dosePresentation)
        put("usualQuantity", usualQuantity)
        put("usualUnit", usualUnit)
        put("customUnit", customUnit)
        put("usualFrequency", usualFrequency)
        put("customSchedule", customSchedule)
    }

    private fun MedicationUseEntity.toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("profileId", profileId)
        put("medicationId", medicationId)
        put("timestamp", timestamp)
        put("quantity", quantity)
        put("unit", unit)
        put("customUnit", customUnit)
        put("observations", observations)
    }

    /**
     * The action plan's object has no id key; profileId is its only identifier in the backup.
     */
    private fun ActionPlanEntity.toJson(): JSONObject = JSONObject().apply {
        put("profileId", profileId)
        put("greenInstructions", greenInstructions)
        put("greenMedicationIdsJson", greenMedicationIdsJson)
        put("yellowInstructions", yellowInstructions)
        put("yellowMedicationIdsJson", yellowMedicationIdsJson)
        put("redInstructions", redInstructions)
        put("redMedicationIdsJson", redMedicationIdsJson)
        put("useCustomZoneLimits", useCustomZoneLimits)
        putNullable("customGreenMin", customGreenMin)
        putNullable("customYellowMin", customYellowMin)
        put("updatedAt", updatedAt)
    }

    /**
     * optJSONArray gives null for a missing or non-array key, and that null yields an empty list
     * here. Missing string fields come back as "".
     */
    private fun JSONArray?.toProfiles(): List<ProfileEntity> {
        this ?: return emptyList()
        return buildList {
            for (index in 0 until length()) {
                val item = getJSONObject(index)
                add(
                    ProfileEntity(
                        id = item.optString("id"),
                        name = item.optString("name"),
                        birthDate = item.optString("birthDate"),
                        sex = item.optString("sex"),
                        heightCm = item.optString("heightCm"),
                        weightKg = item.optString("weightKg"),
                        diagnosis = item.optString("diagnosis"),
                        personalBest = item.optString("personalBest")
                    )
                )
            }
        }
    }

    /**
     * Defaults fill absent keys: list fields fall back to "[]", symptomIntensity to "NONE",
     * timestamp and bestValue to 0, and nullable numbers to null through optionalInt.
     */
    private fun JSONArray?.toMeasurements(): List<MeasurementEntity> {
        this ?: return emptyList()
        return buildList {
            for (index in 0 until length()) {
                val item = getJSONObject(index)
                add(
                    MeasurementEntity(
                        id = item.optString("id"),
                        profileId = item.optString("profileId"),
                        timestamp = item.optLong("timestamp"),
                        attempt1 = item.optionalInt("attempt1"),
                        attempt2 = item.optionalInt("attempt2"),
                        attempt3 = item.optionalInt("attempt3"),
                        bestValue = item.optInt("bestValue"),
                        personalBestAtMeasurement = item.optionalInt("personalBestAtMeasurement"),
                        percentage = item.optionalInt("percentage"),
                        zone = item.optString("zone"),
                        moment = item.optString("moment"),
                        bronchodilatorTiming = item.optString("bronchodilatorTiming"),
                        symptomsJson = item.optString("symptomsJson", "[]"),
                        medicationIdsJson = item.optString("medicationIdsJson", "[]"),
                        rescueMedicationUsesJson = item.optString("rescueMedicationUsesJson", "[]"),
                        medication = item.optString("medication"),
                        observations = item.optString("observations"),
                        symptomIntensity = item.optString("symptomIntensity", "NONE"),
                        dyspneaScore = item.optionalInt("dyspneaScore"),
                        customSymptoms = item.optString("customSymptoms"),
                        triggersJson = item.optString("triggersJson", "[]"),
                        customTrigger = item.optString("customTrigger")
                    )
                )
            }
        }
    }

    /**
     * Every field here is a string, so a missing key yields "" rather than an error.
     */
    private fun JSONArray?.toMedications(): List<MedicationEntity> {
        this ?: return emptyList()
        return buildList {
            for (index in 0 until length()) {
                val item = getJSONObject(index)
                add(
                    MedicationEntity(
                        id = item.optString("id"),
                        profileId = item.optString("profileId"),
                        name = item.optString("name"),
                        activeIngredient = item.optString("activeIngredient"),
                        type = item.optString("type"),
                        dosePresentation = item.optString("dosePresentation"),
                        usualQuantity = item.optString("usualQuantity"),
                        usualUnit = item.optString("usualUnit"),
                        customUnit = item.optString("customUnit"),
                        usualFrequency = item.optString("usualFrequency"),
                        customSchedule = item.optString("customSchedule")
                    )
                )
            }
        }
    }

    /**
     * A missing timestamp becomes 0 through optLong, and every other missing field becomes "".
     */
    private fun JSONArray?.toMedicationUses(): List<MedicationUseEntity> {
        this ?: return emptyList()
        return buildList {
            for (index in 0 until length()) {
                val item = getJSONObject(index)
                add(
                    MedicationUseEntity(
                        id = item.optString("id"),
                        profileId = item.optString("profileId"),
                        medicationId = item.optString("medicationId"),
                        timestamp = item.optLong("timestamp"),
                        quantity = item.optString("quantity"),
                        unit = item.optString("unit"),
                        customUnit = item.optString("customUnit"),
                        observations = item.optString("observations")
                    )
                )
            }
        }
    }

    /**
     * useCustomZoneLimits defaults to false and updatedAt to 0 when absent. The custom zone
     * minimums stay null unless a number is stored.
     */
    private fun JSONArray?.toActionPlans(): List<ActionPlanEntity> {
        this ?: return emptyList()
        return buildList {
            for (index in 0 until length()) {
                val item = getJSONObject(index)
                add(
                    ActionPlanEntity(
                        profileId = item.optString("profileId"),
                        greenInstructions = item.optString("greenInstructions"),
                        greenMedicationIdsJson = item.optString("greenMedicationIdsJson", "[]"),
                        yellowInstructions = item.optString("yellowInstructions"),
                        yellowMedicationIdsJson = item.optString("yellowMedicationIdsJson", "[]"),
                        redInstructions = item.optString("redInstructions"),
                        redMedicationIdsJson = item.optString("redMedicationIdsJson", "[]"),
                        useCustomZoneLimits = item.optBoolean("useCustomZoneLimits", false),
                        customGreenMin = item.optionalInt("customGreenMin"),
                        customYellowMin = item.optionalInt("customYellowMin"),
                        updatedAt = item.optLong("updatedAt", 0L)
                    )
                )
            }
        }
    }

    /**
     * A null is written as JSONObject.NULL so the key stays present, because org.json removes a
     * key whose put value is null.
     */
    private fun JSONObject.putNullable(key: String, value: Int?) {
        if (value == null) {
            put(key, JSONObject.NULL)
        } else {
            put(key, value)
        }
    }

    /**
     * A missing key and a JSON null both give null. Any other value goes through optInt, so 3.7
     * becomes 3 and a non-numeric string becomes 0.
     */
    private fun JSONObject.optionalInt(key: String): Int? =
        if (has(key) && !isNull(key)) optInt(key) else null

    /**
     * Holds the fully parsed backup between readBackup and the database writes, so nothing is
     * written until every array has parsed.
     */
    private data class BackupSnapshot(
        val activeProfileId: String,
        val profiles: List<ProfileEntity>,
        val measurements: List<MeasurementEntity>,
        val medications: List<MedicationEntity>,
        val medicationUses: List<MedicationUseEntity>,
        val actionPlans: List<ActionPlanEntity>
    )
}
