/*
 * Checks the data layer end to end: encrypted and plain backups made and read through the data
 * screen, the one-time legacy migration, storage round trips that keep payloads encrypted, opening
 * a version 1 database, and the refusal paths of BackupManager and BackupCrypto. UI tests seed
 * storage, open "Datos y copias" and then answer the system document picker through Robolectric
 * shadows, so export and restore work on real files in the cache directory. Each result is checked
 * both in the screen text and by loading through the storage objects. The same FreshAppRule and
 * Compose rule pair as the shell tests resets the app's singletons before each test.
 */
package com.ixrivik.appflometro

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DataTest {
    @get:Rule(order = 0) val fresh = FreshAppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Fixed ids and values let restored and migrated rows be compared to these objects with plain
     * equality.
     */
    private val profile = UserProfile(id = "p1", name = "Ana Prueba", personalBest = "450")
    private val reading = PeakMeasurement(
        id = "m1", profileId = "p1", timestamp = 1_700_000_000_000, attempt1 = 400, attempt2 = 410, attempt3 = null,
        bestValue = 410, personalBestAtMeasurement = 450, percentage = 91, zone = MeasurementZone.GREEN, moment = "Mañana",
        bronchodilatorTiming = "", symptoms = listOf("Tos"), medication = "", observations = "Bien"
    )
    private val medication = MedicationEntry(id = "d1", profileId = "p1", name = "Salbutamol", type = MedicationType.RESCUE)

    /**
     * Writes text only when it is given; the export target is left for the registered output
     * stream to create.
     */
    private fun file(name: String, text: String? = null): Uri =
        Uri.fromFile(File(appContext.cacheDir, name).apply { text?.let(::writeText) })

    private fun seedAndOpenDataScreen(): ActivityScenario<MainActivity> {
        seedActiveProfile(profile)
        MeasurementStorage.saveMeasurements(appContext, listOf(reading))
        MedicationStorage.saveMedications(appContext, listOf(medication))
        // The data screen sits under the "Ajustes y datos" group, so the helper expands that group
        // first if it is collapsed.
        return launchApp().also { compose.openFromDrawer("Datos y copias", "Ajustes y datos") }
    }

    /** Answers the document picker a button starts; the host JVM can't open file Uris for writing. */
    private fun pick(scenario: ActivityScenario<MainActivity>, button: String, uri: Uri) {
        // The click starts the document picker for a result. That request is then answered below
        // instead of by a real picker.
        compose.onNode(hasText(button) and hasClickAction()).performScrollTo().performClick()
        scenario.onActivity {
            // Points writes to this Uri at the real file, so the exported text can be read back
            // afterwards.
            shadowOf(it.contentResolver).registerOutputStreamSupplier(uri) { File(uri.path!!).outputStream() }
            val request = shadowOf(it).nextStartedActivityForResult.intent
            // Returns RESULT_OK with the Uri to the pending request, the way a picker would, so
            // the screen carries on with that file.
            shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.waitForIdle()
    }

    private fun passwords(password: String, repeat: String) {
        // Replacement instead of typing lets repeated calls overwrite the earlier pair.
        compose.onNodeWithText("Contraseña").performTextReplacement(password)
        compose.onNodeWithText("Repetir contraseña").performTextReplacement(repeat)
    }

    /**
     * Polls the tree for up to 5 seconds. The second argument is substring, so a call can match
     * just the start of a longer message.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.waitUntil(5000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun exportsProtectedBackupAndRestoresItWithItsPassword() {
        val scenario = seedAndOpenDataScreen()
        val backup = file("copia.pkbackup")
        pick(scenario, "Exportar copia protegida", backup)
        passwords("secreto", "secreto")
        // Export stays disabled for the short password "secreto" and for a mismatched pair, and is
        // enabled only once both fields hold "secreto12".
        compose.onNodeWithText("Exportar").assertIsNotEnabled()
        passwords("secreto12", "secreto13")
        compose.onNodeWithText("Exportar").assertIsNotEnabled()
        passwords("secreto12", "secreto12")
        compose.onNodeWithText("Exportar").assertIsEnabled().performClick()
        shows("Copia cifrada creada correctamente.")
        val text = File(backup.path!!).readText()
        assertTrue(BackupCrypto.isEncryptedContainer(text))
        // The file must be an encrypted container and must not contain the profile's name in plain
        // text.
        assertFalse(text.contains("Ana Prueba"))

        // A second reading is added after the export, so the restore can be seen replacing data:
        // the screen first counts 2.
        val second = reading.copy(id = "m2", timestamp = reading.timestamp + 1000)
        MeasurementStorage.saveMeasurements(appContext, listOf(reading, second))
        compose.openFromDrawer("Inicio")
        compose.openFromDrawer("Datos y copias", "Ajustes y datos")
        shows("Mediciones: 2")
        pick(scenario, "Restaurar copia", backup)
        shows("Copia protegida")
        compose.onNodeWithText("Contraseña").performTextReplacement("secreto13")
        compose.onNodeWithText("Continuar").performClick()
        shows("Contraseña incorrecta o copia dañada.")
        // A wrong password shows the error and leaves storage unchanged, still with two readings.
        assertEquals(2, MeasurementStorage.loadMeasurements(appContext).size)
        compose.onNodeWithText("Contraseña").performTextReplacement("secreto12")
        compose.onNodeWithText("Continuar").performClick()
        // Matched by substring because the summary goes on after this sentence.
        shows("La copia contiene 1 perfiles, 1 mediciones, 1 medicamentos, 0 tomas extra y 0 planes de acción.", true)
        compose.onNodeWithText("Restaurar").performClick()
        shows("Copia restaurada correctamente.")
        // The restore replaces the data instead of merging it: exactly the exported profile,
        // reading and medication come back, and the screen counts 1.
        assertEquals(listOf(profile), ProfileStorage.loadProfiles(appContext))
        assertEquals(listOf(reading), MeasurementStorage.loadMeasurements(appContext))
        assertEquals(listOf(medication), MedicationStorage.loadMedications(appContext))
        assertEquals("p1", ProfileStorage.loadActiveProfileId(appContext))
        compose.onNodeWithText("Mediciones: 1").assertExists()
    }

    @Test
    fun importsPlainJsonBackupWithoutPasswordAndKeepsExistingRows() {
        val scenario = seedAndOpenDataScreen()
        // A plain backup with partial rows: a new profile p2, a reading for it, and a take that
        // refers to the existing p1 and d1.
        val backup = file(
            "plain.json",
            """{"backupVersion":1,"activeProfileId":"p2","profiles":[{"id":"p2","name":"Luis Prueba"}],
            "measurements":[{"id":"m2","profileId":"p2","timestamp":1800000000000,"bestValue":380}],
            "medicationUses":[{"id":"u1","profileId":"p1","medicationId":"d1","quantity":"2"}]}"""
        )
        pick(scenario, "Importar datos", backup)
        shows("La copia contiene 1 perfiles, 1 mediciones, 0 medicamentos, 1 tomas extra y 0 planes de acción.", true)
        // Plain JSON skips the password step, so no "Copia protegida" prompt appears.
        assertTrue(compose.onAllNodesWithText("Copia protegida").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Importar").performClick()
        // Two profiles now: the reloaded app asks who is using it.
        shows("Luis Prueba")
        // Import adds to the existing rows instead of replacing them: Ana stays and Luis joins
        // her.
        assertEquals(listOf("Ana Prueba", "Luis Prueba"), ProfileStorage.loadProfiles(appContext).map { it.name })
        val measurements = MeasurementStorage.loadMeasurements(appContext)
        // m2's timestamp of 1800000000000 is later than m1's 1700000000000, so m2 loads first, and
        // m1 comes back unchanged.
        assertEquals(listOf("m2", "m1"), measurements.map { it.id })
        assertEquals(reading, measurements.last())
        // A take stored with only quantity "2" reads back as "2 inhalaciones".
        assertEquals("2 inhalaciones", MedicationUseStorage.loadUses(appContext).single().displayAmount())
        // The backup's activeProfileId of p2 is not applied; p1 stays active.
        assertEquals("p1", ProfileStorage.loadActiveProfileId(appContext))
    }

    @Test
    fun legacyRescueUsesAreMigratedOnceAndTheDataScreenSaysSo() {
        val legacy = RescueUseRecord("r1", "p1", "d1", 5, "2", MedicationUnit.OTHER, "pulsaciones", "noche")
        RescueUseStorage.saveRescueUses(appContext, listOf(legacy))
        // Before launch the migration is not done. Opening the app migrates the legacy take, so
        // the data screen reports it.
        assertFalse(LegacyDataMigrator.isCompleted(appContext))
        seedAndOpenDataScreen()
        compose.onNodeWithText("Migración desde el almacenamiento anterior: completada").assertExists()
        compose.onNodeWithText("Tomas extra: 1").assertExists()
        // The migrated record carries the same field values as the legacy one.
        val copied = MedicationUseRecord("r1", "p1", "d1", 5, "2", MedicationUnit.OTHER, "pulsaciones", "noche")
        assertEquals(listOf(copied), MedicationUseStorage.loadUses(appContext))
        assertTrue(LegacyDataMigrator.isCompleted(appContext))
        // A restore empties medication_uses and app_settings; the old takes must not come back.
        BackupManager.restoreBackup(appContext, file("empty.json", """{"backupVersion":1}"""))
        assertTrue(MedicationUseStorage.loadUses(appContext).isEmpty())
    }

    /** No stored payload is plain JSON or shows [word]. */
    private fun assertPayloadsHidden(word: String) {
        // Reads the raw encryptedPayload column directly, bypassing the storage objects.
        val db = PeakflometroDatabase.get(appContext).openHelper.readableDatabase
        for (table in listOf("profiles", "measurements", "medications", "medication_uses", "action_plans")) {
            db.query("SELECT encryptedPayload FROM $table").use {
                // Each table must hold at least one row; otherwise the loop would check nothing
                // and pass.
                assertTrue(table, it.count > 0)
                // A payload fails if it starts with "{" or contains the word in any letter case.
                while (it.moveToNext()) assertFalse(it.getString(0).let { p -> p.startsWith("{") || p.contains(word, true) })
            }
        }
    }

    @Test
    fun storageRoundTripsEachKindAndKeepsPayloadsEncrypted() {
        // Saved order is neither id nor name order.
        val profiles = listOf(UserProfile(id = "b", name = "Zoe Secreta"), UserProfile(id = "a", name = "Ana Secreta"))
        ProfileStorage.saveProfiles(appContext, profiles)
        // Profiles load in the order they were saved.
        assertEquals(profiles, ProfileStorage.loadProfiles(appContext))
        val older = reading.copy(profileId = "b", observations = "Nota secreta")
        val newer = older.copy(id = "m2", timestamp = 1_800_000_000_000, rescueMedicationUses = listOf(RescueMedicationUse("d1", "2")))
        MeasurementStorage.saveMeasurements(appContext, listOf(older, newer))
        // Measurements load with the later timestamp first.
        assertEquals(listOf(newer, older), MeasurementStorage.loadMeasurements(appContext))
        val meds = listOf(medication.copy(name = "Secretol"), medication.copy(id = "d2", name = "Budesonida"))
        MedicationStorage.saveMedications(appContext, meds)
        // Medications and takes both load in the reverse of the order they were saved.
        assertEquals(meds.reversed(), MedicationStorage.loadMedications(appContext))
        val uses = listOf(MedicationUseRecord("u1", "b", "d1", 1, "1", observations = "secreta"), MedicationUseRecord("u2", "b", "d1", 2))
        MedicationUseStorage.saveUses(appContext, uses)
        assertEquals(uses.reversed(), MedicationUseStorage.loadUses(appContext))
        // The plan is stored and loaded by profile id "b".
        val plan = ZoneActionPlan("b", "Seguir secreta", listOf("d1"), useCustomZoneLimits = true, customGreenMin = 400, updatedAt = 9)
        ActionPlanStorage.savePlan(appContext, plan)
        assertEquals(plan, ActionPlanStorage.loadPlan(appContext, "b"))
        ProfileStorage.saveActiveProfileId(appContext, "a")
        assertEquals("a", ProfileStorage.loadActiveProfileId(appContext))
        // "secret" matches "Secreta", "secreta" and "Secretol" in any case, so every table's
        // sample text is covered.
        assertPayloadsHidden("secret")
    }

    @Test
    fun versionOneDatabaseOpensAsVersionTwoWithItsRows() {
        // The parent directory is created so SQLite can create the file at the app's database
        // path.
        val path = appContext.getDatabasePath(PeakflometroDatabase.DATABASE_NAME).apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            // The old flat tables, with the columns MIGRATION_1_2 reads; columns left out of an insert are NULL.
            listOf(
                "profiles (id,name,birthDate,sex,heightCm,weightKg,diagnosis,personalBest)",
                "measurements (id,profileId,timestamp,attempt1,attempt2,attempt3,bestValue,personalBestAtMeasurement, " +
                    "percentage,zone,moment,bronchodilatorTiming,symptomsJson,medicationIdsJson,rescueMedicationUsesJson, " +
                    "medication,observations,symptomIntensity,dyspneaScore,customSymptoms,triggersJson,customTrigger)",
                "medications (id,profileId,name,activeIngredient,type,dosePresentation,usualQuantity,usualUnit, " +
                    "customUnit,usualFrequency,customSchedule)",
                "medication_uses (id,profileId,medicationId,timestamp,quantity,unit,customUnit,observations)",
                "action_plans (profileId,greenInstructions,greenMedicationIdsJson,yellowInstructions,yellowMedicationIdsJson, " +
                    "redInstructions,redMedicationIdsJson,useCustomZoneLimits,customGreenMin,customYellowMin,updatedAt)",
                "app_settings (`key` TEXT NOT NULL, `value` TEXT NOT NULL,PRIMARY KEY(`key`))"
            ).forEach { db.execSQL("CREATE TABLE $it") }
            listOf(
                "profiles (id, name) VALUES ('p1', 'Ana Antigua')",
                "measurements (id, profileId, timestamp, attempt1, bestValue, zone, symptomsJson) " +
                    "VALUES ('m1', 'p1', 1000, 300, 300, 'YELLOW', '[\"Tos antigua\"]')",
                "medications (id, profileId, name, usualUnit) VALUES ('d1', 'p1', 'Antiguol', 'TABLET')",
                "medication_uses (id, profileId, medicationId, timestamp, quantity) VALUES ('u1', 'p1', 'd1', 2000, '1')",
                "action_plans (profileId, redInstructions, useCustomZoneLimits, customGreenMin) VALUES ('p1', 'Antigua', 1, 350)",
                "app_settings VALUES ('active_profile_id', 'p1')"
            ).forEach { db.execSQL("INSERT INTO $it") }
            // Marks the file as version 1, so the next open through PeakflometroDatabase runs the
            // migration to version 2.
            db.version = 1
        }
        // This first load opens the database, which runs the migration, and the profile comes
        // through with only id and name set.
        assertEquals(listOf(UserProfile("p1", "Ana Antigua")), ProfileStorage.loadProfiles(appContext))
        assertEquals(2, PeakflometroDatabase.get(appContext).openHelper.readableDatabase.version)
        val measurement = MeasurementStorage.loadMeasurements(appContext).single()
        // attempt2 is null because that column was left out of the insert. zone and symptoms are
        // read back from their stored text.
        assertEquals(listOf(300, null, 300, MeasurementZone.YELLOW, listOf("Tos antigua")),
            measurement.run { listOf(attempt1, attempt2, bestValue, zone, symptoms) })
        // The stored text 'TABLET' becomes MedicationUnit.TABLET.
        assertEquals(MedicationEntry("d1", "p1", "Antiguol", usualUnit = MedicationUnit.TABLET), MedicationStorage.loadMedications(appContext).single())
        assertEquals(listOf(MedicationUseRecord("u1", "p1", "d1", 2000, "1")), MedicationUseStorage.loadUses(appContext))
        // The integer 1 becomes useCustomZoneLimits = true.
        assertEquals(ZoneActionPlan("p1", redInstructions = "Antigua", useCustomZoneLimits = true, customGreenMin = 350),
            ActionPlanStorage.loadPlan(appContext, "p1"))
        assertEquals("p1", ProfileStorage.loadActiveProfileId(appContext))
        // "antigu" matches "Antigua", "antigua" and "Antiguol", so the migrated rows must be
        // stored encrypted, not copied as plain text.
        assertPayloadsHidden("antigu")
    }

    @Test
    fun backupsAreRefusedForUnknownVersionAndMissingOrWrongPassword() {
        ProfileStorage.saveProfiles(appContext, listOf(profile))
        // A backupVersion of 2 is refused with an error result instead of a throw.
        val newer = BackupManager.restoreDataFromUri(appContext, file("v2.json", """{"backupVersion":2}"""), "")
        assertEquals("Versión de copia no compatible: 2", newer.exceptionOrNull()?.message)
        val json = """{"backupVersion":1}"""
        val sealed = BackupCrypto.encrypt(json, "secreto12".toCharArray())
        // An encrypted file with an empty password is refused and asks for the password, and the
        // profiles already stored are kept.
        val locked = BackupManager.restoreDataFromUri(appContext, file("c.pkbackup", sealed), "")
        assertEquals("Esta copia está cifrada. Introduce la contraseña.", locked.exceptionOrNull()?.message)
        assertEquals(listOf(profile), ProfileStorage.loadProfiles(appContext))
        assertTrue(BackupCrypto.isEncryptedContainer(sealed))
        // Plain backup JSON and non-JSON text are not taken for encrypted containers.
        assertFalse(BackupCrypto.isEncryptedContainer(json) || BackupCrypto.isEncryptedContainer("no es json"))
        // Decrypting with the wrong password throws IllegalArgumentException carrying the same
        // text the data screen shows.
        val wrong = assertThrows(IllegalArgumentException::class.java) { BackupCrypto.decrypt(sealed, "secreto13".toCharArray()) }
        assertEquals("Contraseña incorrecta o copia dañada.", wrong.message)
    }
}
