/*
 * Tests the reading flows through the real activity under Robolectric, and also calls the zone and
 * plan-limit functions directly. Each UI test seeds storage with `start`, launches the app and
 * drives screens by their visible Spanish text. It then checks both what is shown and what
 * `MeasurementStorage` holds afterwards. Fixture readings come from `reading`, which pins the
 * personal best at 500, so every percentage equals the value divided by five. The last two tests
 * launch nothing and check the zone arithmetic at its rounding and validity edges.
 */
package com.ixrivik.appflometro

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Registering, listing, editing, charting and analysing readings, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ReadingsTest {
    /**
     * JUnit applies lower `order` values as outer rules, so this rule is set up before the compose
     * rule and torn down after it.
     */
    @get:Rule(order = 0) val fresh = FreshAppRule()
    /**
     * An empty compose rule starts no activity of its own; each test launches the app itself
     * through `start` or `launchApp`.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    // A man of 175 cm, aged 40: his predicted peak flow is 654 L/min.
    private val birthDate = SimpleDateFormat("dd/MM/yyyy", Locale.ROOT)
        .format(Calendar.getInstance().apply { add(Calendar.YEAR, -40); add(Calendar.MONTH, -1) }.time)
    /**
     * The personal best of "500" is the reference that every percentage and standard zone limit in
     * these tests is measured against.
     */
    private val profile = UserProfile(
        id = "p1", name = "Luis", birthDate = birthDate, sex = "Masculino", heightCm = "175", personalBest = "500"
    )
    /**
     * Marked RESCUE, so a test that ticks it on a new reading expects it among
     * `rescueMedicationUses` rather than `medicationIds`.
     */
    private val rescue = MedicationEntry(id = "m-res", profileId = "p1", name = "Salbutamol", type = MedicationType.RESCUE)
    /**
     * Keeps the default medication type, so ticking it on a new reading stores only its id in
     * `medicationIds`.
     */
    private val scheduled = MedicationEntry(id = "m-mnt", profileId = "p1", name = "Budesonida")
    /**
     * Captured once per test instance, so every fixture timestamp is a fixed offset from the same
     * instant.
     */
    private val now = System.currentTimeMillis()

    /**
     * Storage is written before `launchApp`, so the first screen already reads the seeded profile,
     * readings and medications. `waitForIdle` lets that first composition settle before any node
     * is looked up.
     */
    private fun start(readings: List<PeakMeasurement> = emptyList(), medications: List<MedicationEntry> = emptyList()) {
        seedActiveProfile(profile)
        MeasurementStorage.saveMeasurements(appContext, readings)
        MedicationStorage.saveMedications(appContext, medications)
        launchApp()
        compose.waitForIdle()
    }

    /**
     * The id is "r" plus the value, so values must be unique within one list. `percentage` is
     * value / 5, the whole percent of 500; for example, 450 gives 90. The timestamp is `hoursAgo`
     * hours before `now`.
     */
    private fun reading(value: Int, zone: MeasurementZone, hoursAgo: Long, moment: String, symptoms: List<String> = emptyList(),
                        triggers: List<String> = emptyList(), observations: String = "") = PeakMeasurement(
        id = "r$value", profileId = profile.id, timestamp = now - hoursAgo * 3_600_000L, attempt1 = value, attempt2 = null,
        attempt3 = null, bestValue = value, personalBestAtMeasurement = 500, percentage = value / 5, zone = zone,
        moment = moment, bronchodilatorTiming = "", symptoms = symptoms, medication = "", observations = observations,
        triggers = triggers
    )

    /**
     * The list is deliberately not in time order (48 h, 1 h, 24 h ago), so the history test can
     * show that the app sorts newest first: 200, 300, 450.
     */
    private val threeReadings = listOf(
        reading(450, MeasurementZone.GREEN, 48, "Mañana", listOf("Tos"), listOf("Ejercicio"), "Tras correr"),
        reading(200, MeasurementZone.RED, 1, "Noche"),
        reading(300, MeasurementZone.YELLOW, 24, "Tarde")
    )

    /**
     * Scrolling first matters because the Robolectric screen is short and many targets start
     * off-screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    /**
     * Returns a Boolean instead of asserting, so it can back `assertFalse` for text that must be
     * absent.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun newReadingSavesEveryFieldAndShowsOnHome() {
        // Both medications are seeded so the form offers one scheduled and one rescue choice.
        start(medications = listOf(rescue, scheduled))
        click("Nueva medición")
        type("Intento 1", "380")
        type("Intento 2", "410")
        type("Intento 3", "400")
        // Each text is a chip or option clicked in turn: moment, symptom, intensity, trigger, the
        // scheduled medicine and the rescue medicine.
        listOf("Mañana", "Tos", "Moderada", "Humo", "Budesonida", "Salbutamol").forEach(::click)
        type("Cantidad", "2")
        // Clicking the unit field, which still shows its default "Inhalaciones", opens the unit
        // menu.
        click("Inhalaciones")
        // The menu item is clicked without scrolling because it sits in the opened menu.
        compose.onNodeWithText("Dosis").performClick()
        type("Aclaraciones sobre medicación", "Antes de salir")
        type("Observaciones", "Día con polen")
        click("Guardar medición")

        // The best of 380, 410 and 400 is 410, and that is what the home screen shows.
        compose.onNodeWithText("410 L/min").assertExists()
        compose.onNodeWithText("Zona verde").assertExists()
        val saved = MeasurementStorage.loadMeasurements(appContext).single()
        // 410 / 500 = 82 %, which is at least 80 and therefore green by the standard limits.
        assertEquals(listOf(380, 410, 400, 410, 82, 500), listOf(saved.attempt1, saved.attempt2, saved.attempt3,
            saved.bestValue, saved.percentage, saved.personalBestAtMeasurement))
        assertEquals(MeasurementZone.GREEN, saved.zone)
        assertEquals(profile.id, saved.profileId)
        assertEquals("Mañana", saved.moment)
        assertEquals(listOf("Tos"), saved.symptoms)
        assertEquals(SymptomIntensity.MODERATE, saved.symptomIntensity)
        assertEquals(listOf("Humo"), saved.triggers)
        assertEquals(listOf(scheduled.id), saved.medicationIds)
        assertEquals(listOf(RescueMedicationUse(rescue.id, "2", MedicationUnit.DOSE)), saved.rescueMedicationUses)
        // The text typed under "Aclaraciones sobre medicación" ends up in the `medication` field.
        assertEquals("Antes de salir", saved.medication)
        assertEquals("Día con polen", saved.observations)
    }

    @Test
    fun newReadingNeedsAnAttemptAndFollowsCustomPlanLimits() {
        // The plan is stored before launch. Its custom limits (green from 450, yellow from 300)
        // then override the percentage rule for the reading saved below.
        ActionPlanStorage.savePlan(appContext, ZoneActionPlan(profile.id, useCustomZoneLimits = true, customGreenMin = 450, customYellowMin = 300))
        start()
        click("Nueva medición")
        // Saving with every attempt empty shows an error and must store nothing.
        click("Guardar medición")
        compose.onNodeWithText("Introduce al menos un intento.").assertExists()
        assertTrue(MeasurementStorage.loadMeasurements(appContext).isEmpty())

        type("Intento 1", "410")
        click("Guardar medición")
        val saved = MeasurementStorage.loadMeasurements(appContext).single()
        // 410 is below the custom green minimum of 450 but at least 300, so it is yellow, even
        // though 82 % would be green by percentage.
        assertEquals(MeasurementZone.YELLOW, saved.zone)
        // The percentage is still measured against the personal best of 500 when custom limits
        // decide the zone.
        assertEquals(82, saved.percentage)
        compose.onNodeWithText("Zona amarilla").assertExists()
    }

    @Test
    fun historyOrdersFiltersSearchesShowsAndDeletes() {
        start(threeReadings)
        compose.openFromDrawer("Historial", "Seguimiento")
        // Reads the text of every node containing "L/min" in screen order. This works only while
        // the history rows are the sole such texts on screen.
        val values = { compose.onAllNodesWithText("L/min", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].first().text } }
        // Newest first: 1 h, 24 h, then 48 h ago.
        assertEquals(listOf("200 L/min", "300 L/min", "450 L/min"), values())

        // `isSelectable` picks the filter chip out from any other node that reads "Roja".
        compose.onNode(hasText("Roja") and isSelectable()).performScrollTo().performClick()
        assertEquals(listOf("200 L/min"), values())
        compose.onNode(hasText("Todas") and isSelectable()).performScrollTo().performClick()
        // The lowercase query still finds the trigger "Ejercicio" on the 450 reading, so the
        // search ignores case.
        type("Buscar", "ejercicio")
        assertEquals(listOf("450 L/min"), values())

        click("450 L/min")
        // The detail view shows the moment, symptom, trigger, observations and the personal best
        // at the time of the reading.
        listOf("Mañana", "Tos", "Ejercicio", "Tras correr", "500 L/min").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Cerrar").performClick()
        // Clearing the query restores all three rows for the delete steps that follow.
        compose.onNodeWithText("Buscar").performTextClearance()

        click("300 L/min")
        compose.onNodeWithText("Eliminar").performClick()
        // Cancelling the confirmation must leave both the list and storage untouched.
        compose.onNodeWithText("Cancelar").performClick()
        assertEquals(listOf("200 L/min", "300 L/min", "450 L/min"), values())
        assertEquals(3, MeasurementStorage.loadMeasurements(appContext).size)

        click("300 L/min")
        compose.onNodeWithText("Eliminar").performClick()
        compose.onNodeWithText("¿Quieres eliminar la medición de 300 L/min?").assertExists()
        // This second "Eliminar" confirms the deletion in the dialog opened above.
        compose.onNodeWithText("Eliminar").performClick()
        assertEquals(listOf("200 L/min", "450 L/min"), values())
        assertEquals(setOf("r200", "r450"), MeasurementStorage.loadMeasurements(appContext).map { it.id }.toSet())
    }

    @Test
    fun editFromHistoryUpdatesTheSameReading() {
        start(threeReadings)
        compose.openFromDrawer("Historial", "Seguimiento")
        click("450 L/min")
        compose.onNodeWithText("Editar").performClick()
        // Reaching the title proves that the edit form opened, not the new-reading form.
        compose.onNodeWithText("Editar medición").assertExists()
        // Leaving the unsaved edit for a new reading gives an empty form, then the edit is taken up again.
        compose.openFromDrawer("Registrar medición")
        // The fresh form must not carry over the best value of the reading being edited.
        assertFalse(shown("Mejor valor: 450 L/min"))
        compose.openFromDrawer("Historial", "Seguimiento")
        click("450 L/min")
        compose.onNodeWithText("Editar").performClick()
        // The existing 450 is cleared first, because typing would otherwise append to it.
        compose.onNodeWithText("Intento 1").performScrollTo().performTextClearance()
        type("Intento 1", "480")
        click("Guardar medición")

        val stored = MeasurementStorage.loadMeasurements(appContext)
        // Still three readings: the edit replaced the reading rather than adding one.
        assertEquals(3, stored.size)
        val edited = stored.single { it.id == "r450" }
        // The edit keeps the original timestamp.
        assertEquals(threeReadings[0].timestamp, edited.timestamp)
        assertEquals(480, edited.bestValue)
        // 480 / 500 = 96.
        assertEquals(96, edited.percentage)
        // Fields that were not touched, such as symptoms, survive the edit.
        assertEquals(listOf("Tos"), edited.symptoms)
    }

    @Test
    fun chartsShowCountLegendAndEmptyMessage() {
        start()
        compose.openFromDrawer("Gráficas", "Seguimiento")
        // With no readings, the count reads zero and the empty message is shown instead of a
        // chart.
        compose.onNodeWithText("0 mediciones").assertExists()
        compose.onNodeWithText("Todavía no hay mediciones para representar.").assertExists()
        compose.onNodeWithText("Mejor personal: 500 L/min").assertExists()
        compose.onNodeWithText("Valor teórico: 654 L/min").assertExists()

        compose.openFromDrawer("Inicio")
        click("Nueva medición")
        type("Intento 1", "400")
        click("Guardar medición")
        compose.openFromDrawer("Gráficas", "Seguimiento")
        // The count follows a reading saved through the UI, and the empty message disappears.
        compose.onNodeWithText("1 mediciones").assertExists()
        assertFalse(shown("Todavía no hay mediciones para representar."))
    }

    @Test
    fun insightsShowStatisticsSymptomsAndRedAlert() {
        start(listOf(
            reading(450, MeasurementZone.GREEN, 72, "Mañana", listOf("Sin síntomas")),
            reading(350, MeasurementZone.YELLOW, 48, "Tarde", listOf("Tos"), listOf("Humo")),
            reading(220, MeasurementZone.RED, 1, "Mañana")
        ))
        compose.openFromDrawer("Estadísticas y avisos", "Seguimiento")
        // Average 340, max 450, min 220, variability 230 / 340 = 68 %; morning (450 + 220) / 2 = 335.
        listOf("340", "450", "220", "68 %", "335", "350").forEach { compose.onNodeWithText(it).assertExists() }
        // The figure is checked against the three seeded readings.
        compose.onNodeWithText("1 / 3").assertExists()
        // "Humo" is recorded once, on the 350 reading.
        compose.onNodeWithText("Desencadenante más registrado: Humo (1).").assertExists()
        // The newest reading, from 1 h ago, is red.
        compose.onNodeWithText("Última medición en zona roja").assertExists()
        // Two of the three readings are not green.
        compose.onNodeWithText("Varias mediciones fuera de verde").assertExists()
    }

    @Test
    fun zoneRules() {
        // A missing personal best gives no percentage and no zone, even when custom limits are
        // supplied.
        assertEquals(null to MeasurementZone.NOT_AVAILABLE, calculateMeasurementZone(400, null, 450, 300))
        // A personal best of zero is treated like a missing one, so no percentage is computed.
        assertEquals(null to MeasurementZone.NOT_AVAILABLE, calculateMeasurementZone(400, 0))
        // 79.6 and 49.6 round up into the higher zone; 79.4 and 49.4 stay below.
        assertEquals(80 to MeasurementZone.GREEN, calculateMeasurementZone(398, 500))
        // 397 / 500 = 79.4, which rounds to 79 and falls below 80, so yellow.
        assertEquals(79 to MeasurementZone.YELLOW, calculateMeasurementZone(397, 500))
        assertEquals(50 to MeasurementZone.YELLOW, calculateMeasurementZone(248, 500))
        assertEquals(49 to MeasurementZone.RED, calculateMeasurementZone(247, 500))
        // Valid custom limits decide the zone; the percentage is still returned.
        assertEquals(82 to MeasurementZone.YELLOW, calculateMeasurementZone(410, 500, 450, 300))
        assertEquals(90 to MeasurementZone.GREEN, calculateMeasurementZone(450, 500, 450, 300))
        assertEquals(58 to MeasurementZone.RED, calculateMeasurementZone(290, 500, 450, 300))
        // Invalid pairs fall back to the percentages.
        assertEquals(82 to MeasurementZone.GREEN, calculateMeasurementZone(410, 500, 300, 300))
        // Inverted limits, with yellow above green, also fall back to the percentage.
        assertEquals(82 to MeasurementZone.GREEN, calculateMeasurementZone(410, 500, 300, 450))
        // A yellow minimum of zero counts as invalid.
        assertEquals(82 to MeasurementZone.GREEN, calculateMeasurementZone(410, 500, 450, 0))
        assertEquals(82 to MeasurementZone.GREEN, calculateMeasurementZone(410, 500, 450, null))
    }

    @Test
    fun planLimitRules() {
        val standard = ZoneActionPlan(profile.id)
        // 451 × 0.8 = 360.8 gives 360, and 451 × 0.5 = 225.5 gives 225, so the standard minimums
        // drop the fraction rather than round it.
        assertEquals(360, standard.effectiveGreenMin(451))
        assertEquals(225, standard.effectiveYellowMin(451))
        assertTrue(standard.limitsAreValid(451))
        // Without a reference value there is no standard limit, and the limits are not valid.
        assertEquals(null, standard.effectiveGreenMin(null))
        assertFalse(standard.limitsAreValid(null))

        val custom = standard.copy(useCustomZoneLimits = true, customGreenMin = 450, customYellowMin = 300)
        // Custom limits ignore the reference entirely, so they are valid even with none.
        assertEquals(450, custom.effectiveGreenMin(1000))
        assertEquals(300, custom.effectiveYellowMin(null))
        assertTrue(custom.limitsAreValid(null))

        // A yellow minimum equal to green, or one of zero, makes custom limits invalid.
        assertFalse(custom.copy(customYellowMin = 450).limitsAreValid(500))
        assertFalse(custom.copy(customYellowMin = 0).limitsAreValid(500))
        // With custom limits switched on, a missing green minimum yields null; it does not fall
        // back to the standard 400.
        assertEquals(null, custom.copy(customGreenMin = null).effectiveGreenMin(500))
    }
}
