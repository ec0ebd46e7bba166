/*
 * Tests treatments, extra takes, the action plan and the medical report through the real activity
 * under Robolectric, plus the medication text helpers directly. Each UI test seeds the profile and
 * storage, then runs inside `launchApp().use`. Closing the scenario there lets a second launch
 * over the same storage prove that data persists. The report test captures the PDF through a
 * content Uri registered on the shadow ContentResolver. It then checks the page sizes, the text
 * layer and the share intent. The last two tests build entries in memory and check `summary`,
 * `scheduleText` and `displayAmount` wording.
 */
package com.ixrivik.appflometro

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset
import java.util.Calendar

/** Treatments, extra takes, the action plan and the medical report, driven from MainActivity. */
@RunWith(RobolectricTestRunner::class)
// The PDF stand-in draws each page on a real Bitmap.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TreatmentAndReportTest {
    /**
     * Outer rule: it is set up before, and torn down after, the compose rule below.
     */
    @get:Rule(order = 0)
    val fresh = FreshAppRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Keeps the default id. Its personal best of 500 sets every percentage and the standard limits
     * of 400 and 250.
     */
    private val profile = UserProfile(name = "Lucía Gómez", personalBest = "500")

    /**
     * `percentage` is value / 5, the whole percent of 500. The timestamp defaults to the call
     * time, so readings land in the current month unless one is given.
     */
    private fun reading(value: Int, zone: MeasurementZone, timestamp: Long = System.currentTimeMillis()) =
        PeakMeasurement(
            profileId = profile.id, timestamp = timestamp, attempt1 = value, attempt2 = null, attempt3 = null,
            bestValue = value, personalBestAtMeasurement = 500, percentage = value / 5, zone = zone,
            moment = "Mañana", bronchodilatorTiming = "", symptoms = emptyList(), medication = "", observations = ""
        )

    // The Robolectric screen is small: everything is scrolled into view before it is used.
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Appends to whatever the field already holds.
     */
    private fun type(label: String, value: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(value)
    /**
     * Replaces the field's whole content, which editing an existing value needs.
     */
    private fun retype(label: String, value: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)
    /**
     * Asserts rather than returns, so a missing text fails the test at once.
     */
    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()

    /** Picks "Otra" in the unit menu (still on its default, Inhalaciones) and types the custom unit. */
    private fun pickCustomUnit(customUnit: String) {
        // The unit field shows its current value, so clicking that text opens the menu.
        click("Inhalaciones")
        click("Otra")
        type("Unidad personalizada", customUnit)
    }

    @Test
    fun treatmentsAreAddedEditedAndDeletedAndSurviveARestart() {
        seedActiveProfile(profile)
        // `use` closes the scenario when the block ends, so the launch below starts a new activity
        // over the same storage.
        launchApp().use {
            compose.openFromDrawer("Medicación", "Tratamiento")
            shows("No hay tratamientos configurados.")

            click("Añadir tratamiento")
            type("Nombre", "Budesonida")
            type("Presentación", "200 mcg")
            type("Cantidad habitual", "2")
            click("Guardar")
            // The summary uses the default unit and frequency: inhalations every 12 hours.
            shows("Budesonida · 200 mcg · 2 inhalaciones cada 12 horas")

            click("Añadir tratamiento")
            type("Nombre", "Jarabe")
            type("Cantidad habitual", "2")
            pickCustomUnit("cucharadas")
            click("Por la noche")
            click("Guardar")
            shows("Jarabe · 2 cucharadas por la noche")

            // Cards follow the order of addition: Budesonida, then Jarabe.
            compose.onAllNodesWithText("Editar")[1].performScrollTo().performClick()
            // The edited card is Jarabe, whose quantity goes from 2 to 3.
            retype("Cantidad habitual", "3")
            click("Guardar")
            // Index 0 is the first card, Budesonida.
            compose.onAllNodesWithText("Eliminar")[0].performScrollTo().performClick()
            shows("Jarabe · 3 cucharadas por la noche")
            // With `substring`, no node may even contain "Budesonida".
            compose.onNodeWithText("Budesonida", substring = true).assertDoesNotExist()
        }

        launchApp().use {
            compose.openFromDrawer("Medicación", "Tratamiento")
            shows("Jarabe · 3 cucharadas por la noche")
        }
        // After the restart, exactly one stored treatment remains, with its custom unit and night
        // frequency.
        val stored = MedicationStorage.loadMedications(appContext).single()
        assertEquals(
            listOf(profile.id, "Jarabe", "3", MedicationUnit.OTHER, "cucharadas", MedicationFrequency.NIGHT),
            listOf(stored.profileId, stored.name, stored.usualQuantity, stored.usualUnit, stored.customUnit, stored.usualFrequency)
        )
    }

    @Test
    fun extraTakeWithCustomUnitIsListedCountedInInsightsAndDeleted() {
        seedActiveProfile(profile)
        // Seeded as RESCUE, so it is offered under "Tomas extra".
        val salbutamol = MedicationEntry(profileId = profile.id, name = "Salbutamol", type = MedicationType.RESCUE)
        MedicationStorage.saveMedications(appContext, listOf(salbutamol))
        launchApp().use {
            compose.openFromDrawer("Medicación", "Tratamiento")
            click("Tomas extra")
            click("Salbutamol")
            type("Cantidad", "2")
            pickCustomUnit("pulsaciones")
            type("Observaciones", "Tras subir escaleras")
            click("Registrar toma")
            shows("Toma registrada")
            // The stored take keeps both the OTHER unit and the typed custom unit.
            val take = MedicationUseStorage.loadUses(appContext).single()
            assertEquals(
                listOf(profile.id, salbutamol.id, "2", MedicationUnit.OTHER, "pulsaciones"),
                listOf(take.profileId, take.medicationId, take.quantity, take.unit, take.customUnit)
            )

            // The tabs scroll sideways, so the page is scrolled back up to them first.
            compose.onNode(hasAnyChild(hasText("Histórico"))).performScrollTo()
            click("Histórico")
            shows("2 pulsaciones")
            shows("Tras subir escaleras")

            compose.openFromDrawer("Estadísticas y avisos", "Seguimiento")
            // The "1" next to "Últimos 7 días" is the take just recorded, counted in the last
            // week.
            compose.onNode(hasText("1") and hasAnySibling(hasText("Últimos 7 días"))).assertExists()
            // Nothing falls in the seven days before that.
            shows("Periodo anterior de 7 días: 0.")

            compose.openFromDrawer("Medicación", "Tratamiento")
            click("Histórico")
            click("Eliminar")
            shows("No hay tomas registradas.")
        }
        // Deleting from the history also removes the take from storage.
        assertTrue(MedicationUseStorage.loadUses(appContext).isEmpty())
    }

    @Test
    fun customPlanLimitsAreSavedAndReZoneTheReadings() {
        seedActiveProfile(profile)
        // By the standard limits of a 500 reference (400 / 250): 410 green, 280 yellow.
        MeasurementStorage.saveMeasurements(
            appContext,
            listOf(reading(410, MeasurementZone.GREEN), reading(280, MeasurementZone.YELLOW))
        )
        launchApp().use {
            compose.openFromDrawer("Plan de acción", "Tratamiento")
            // Turning this on reveals the two minimum fields below.
            click("Usar límites personalizados")
            type("Mínimo zona verde (L/min)", "450")
            type("Mínimo zona amarilla (L/min)", "300")
            // 450 above 300 is a valid pair, so the confirmation text appears before saving.
            shows("Límites válidos")
            click("Guardar plan")
            shows("Plan guardado")

            val plan = ActionPlanStorage.loadPlan(appContext, profile.id)
            // The plan is stored under the active profile's id.
            assertEquals(listOf(true, 450, 300), listOf(plan.useCustomZoneLimits, plan.customGreenMin, plan.customYellowMin))
            // Saving re-zones the stored readings: 410 is below 450 but at least 300, so yellow;
            // 280 is below 300, so red.
            assertEquals(
                mapOf(410 to MeasurementZone.YELLOW, 280 to MeasurementZone.RED),
                MeasurementStorage.loadMeasurements(appContext).associate { it.bestValue to it.zone }
            )

            // After the swap, green starts below yellow, so the pair becomes invalid and the valid
            // label must disappear.
            retype("Mínimo zona verde (L/min)", "300")
            retype("Mínimo zona amarilla (L/min)", "450")
            shows("Límites no válidos: la zona verde debe empezar por encima de la amarilla.")
            compose.onNodeWithText("Límites válidos").assertDoesNotExist()
        }
    }

    @Test
    fun medicalReportIsSavedToTheChosenDocumentAndShared() {
        seedActiveProfile(profile)
        // The first day of the month at hour 0; minutes and seconds are left as they are, which is
        // precise enough for a reading ten days earlier.
        val startOfMonth = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
        }.timeInMillis
        val now = System.currentTimeMillis()
        MeasurementStorage.saveMeasurements(
            appContext,
            listOf(
                reading(420, MeasurementZone.GREEN, now - 1_000),
                reading(380, MeasurementZone.YELLOW, now - 2_000),
                reading(300, MeasurementZone.YELLOW, startOfMonth - 10L * 24 * 60 * 60 * 1000)
            )
        )
        // The picked document: Robolectric's ContentResolver cannot open a file Uri (no access to
        // FileDescriptor.fd), so the app writes to a stream registered for a content Uri.
        val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Ainforme.pdf")
        // Collects every byte the app writes to `document`.
        val saved = ByteArrayOutputStream()
        shadowOf(appContext.contentResolver).registerOutputStream(document, saved)
        launchApp().use { scenario ->
            compose.openFromDrawer("Informe médico")
            // The monthly range shows only the two current-month readings.
            shows("Mediciones: 2")
            click("Mensual")
            click("Todo")
            shows("Mediciones: 3")

            click("Generar y guardar PDF")
            // Kept so the result can be delivered to the recreated activity under the same request
            // code.
            var requestCode = 0
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
                // A create-document request with the PDF MIME type.
                assertEquals("application/pdf", request.intent.type)
                requestCode = request.requestCode
            }
            // The screen is rotated while the save dialog is open; the picked document reaches the new activity.
            scenario.recreate()
            // The result goes to the activity created by `recreate`, not to the one that made the
            // request.
            scenario.onActivity { shadowOf(it).callOnActivityResult(requestCode, Activity.RESULT_OK, Intent().setData(document)) }
            compose.waitForIdle()
            assertEquals("Informe PDF guardado", ShadowToast.getTextOfLatestToast())

            // windows-1252 turns each byte into a character, so the binary PDF can be searched
            // with regular expressions.
            val pdf = saved.toByteArray().toString(Charset.forName("windows-1252"))
            // A PDF file begins with the "%PDF" header.
            assertTrue(pdf.startsWith("%PDF"))
            // Portrait summary, one landscape page per month with readings, portrait treatment page.
            val landscape = Regex("""/MediaBox \[0 0 (\d+) (\d+)]""").findAll(pdf)
                .map { it.groupValues[1].toInt() > it.groupValues[2].toInt() }.toList()
            // Two landscape pages: one for the previous month and one for the current month.
            assertEquals(listOf(false, true, true, false), landscape)
            // The text layer of each page: its `(text) Tj` runs, in page order.
            val pages = Regex("""BT 3 Tr\n(.*?)\nET""", RegexOption.DOT_MATCHES_ALL).findAll(pdf).map { page ->
                Regex("""\(((?:\\.|[^\\)])*)\) Tj""").findAll(page.groupValues[1]).map { it.groupValues[1] }.toList()
            }.toList()
            assertTrue("Perfil: Lucía Gómez" in pages[0])
            assertTrue(pages[0].any { it.startsWith("Registros: 3 ") })
            // The older month comes first with 1 record, then the current month with 2.
            assertTrue(pages[1].any { it.startsWith("Registros: 1 ") })
            assertTrue(pages[2].any { it.startsWith("Registros: 2 ") })
            assertTrue("Tratamiento y plan de acción" in pages[3])

            click("Compartir PDF")
            lateinit var stream: Uri
            scenario.onActivity { activity ->
                val chooser = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                assertEquals(Intent.ACTION_SEND, send.action)
                // The receiving app needs the read grant to open the content Uri.
                assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
                stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            }
            // The shared Uri comes from the app's FileProvider, not from the picked document.
            assertEquals("content://com.ixrivik.appflometro.fileprovider", "${stream.scheme}://${stream.authority}")
            // Exactly one report file is written under the cache's "medical_reports" folder.
            val shared = File(appContext.cacheDir, "medical_reports").listFiles()!!.single()
            assertEquals("/medical_reports/${shared.name}", stream.path)
            // ISO-8859-1 reads the file byte for byte, so the header check works on binary data.
            assertTrue(shared.readText(Charsets.ISO_8859_1).startsWith("%PDF"))
        }
    }

    @Test
    fun scheduleTextAndSummaryFollowTypeFrequencyAndUnit() {
        val base = MedicationEntry(profileId = "p", name = "Budesonida", dosePresentation = "200 mcg", usualQuantity = "2")
        // Defaults apply: inhalations every 12 hours.
        assertEquals("Budesonida · 200 mcg · 2 inhalaciones cada 12 horas", base.summary())
        // Rescue medication has no schedule, whatever its quantity and frequency.
        assertEquals("Budesonida · 200 mcg", base.copy(type = MedicationType.RESCUE).summary())
        val custom = base.copy(usualFrequency = MedicationFrequency.CUSTOM)
        // The custom schedule is trimmed and replaces the quantity and unit text entirely.
        assertEquals("2 al levantarse", custom.copy(customSchedule = " 2 al levantarse ").scheduleText())
        // A blank custom schedule falls back to the frequency's name.
        assertEquals("2 inhalaciones pauta personalizada", custom.scheduleText())
        val other = base.copy(usualUnit = MedicationUnit.OTHER)
        // The custom unit is trimmed before use.
        assertEquals("2 gotas cada 12 horas", other.copy(customUnit = " gotas ").scheduleText())
        // OTHER with no custom unit falls back to "unidad"; the quantity 1 is singular.
        assertEquals("1 unidad cada 12 horas", other.copy(usualQuantity = "1").scheduleText())
        // "1,0" counts as one, so the unit stays singular, while the quantity is shown as typed.
        assertEquals("1,0 comprimido cada 12 horas", base.copy(usualQuantity = "1,0", usualUnit = MedicationUnit.TABLET).scheduleText())
        // A blank presentation and a blank quantity drop out, leaving only the name and the
        // frequency.
        assertEquals("Budesonida · por la noche", base.copy(dosePresentation = "", usualQuantity = " ", usualFrequency = MedicationFrequency.NIGHT).summary())
    }

    @Test
    fun displayAmountUsesSingularPluralAndCustomUnit() {
        val take = MedicationUseRecord(profileId = "p", medicationId = "m", quantity = "1", unit = MedicationUnit.TABLET)
        // A quantity of one takes the singular unit; two takes the plural.
        assertEquals("1 comprimido", take.displayAmount())
        assertEquals("2 comprimidos", take.copy(quantity = "2").displayAmount())
        // The custom unit is trimmed and is not pluralised.
        assertEquals("3 puff", take.copy(quantity = "3", unit = MedicationUnit.OTHER, customUnit = " puff ").displayAmount())
        // The "unidad" fallback stays singular even for 3.
        assertEquals("3 unidad", take.copy(quantity = "3", unit = MedicationUnit.OTHER).displayAmount())
        // No quantity, no amount: the history and the report leave the line out.
        assertEquals("", take.copy(quantity = "  ").displayAmount())
    }
}
