/*
 * Drives the whole app through MainActivity under Robolectric and checks each result twice: in
 * what the Compose tree shows and in what the storage objects hold afterwards. Each test seeds
 * storage first, then launches, so the app starts from exactly that state. FreshAppRule runs
 * before the Compose rule so singletons left over from an earlier test are dropped before the
 * activity opens. Shared helpers from the test support file open drawer items and seed profiles. A
 * local HTTP server serves the version document for the updates test, and two tests call
 * SecuritySettingsStorage and the profile's predicted peak flow directly, without any UI.
 */
package com.ixrivik.appflometro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app's frame as a user works it from MainActivity: start, profiles, PIN, drawer, updates. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * With JUnit rule ordering, order 0 is the outer rule, so its before() runs ahead of the
     * Compose rule's setup.
     */
    @get:Rule(order = 0) val fresh = FreshAppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * JUnit builds a new test instance for each method, so each test gets its own copy of this
     * profile.
     */
    private val ana = UserProfile(name = "Ana", personalBest = "450")

    @Test
    fun emptyStorageCreatesFirstProfileAndGreetsItAtHome() {
        // With nothing stored, the app opens on the welcome form, and its create button is
        // disabled until a name is typed.
        launchApp()
        compose.onNodeWithText("Bienvenido a AppFlometro").assertExists()
        compose.onNodeWithText("Crear perfil").performScrollTo().assertIsNotEnabled()

        compose.onNodeWithText("Nombre").performTextInput("Ana")
        compose.onNodeWithText("Mejor personal (L/min)").performScrollTo().performTextInput("450")
        // Creating the profile both saves it and makes it active; the last two assertions check
        // both in storage.
        compose.onNodeWithText("Crear perfil").performScrollTo().performClick()

        compose.onNodeWithText("Hola, Ana").assertExists()
        compose.onNodeWithText("Mediciones registradas: 0").assertExists()
        val saved = ProfileStorage.loadProfiles(appContext).single()
        assertEquals("Ana" to "450", saved.name to saved.personalBest)
        assertEquals(saved.id, ProfileStorage.loadActiveProfileId(appContext))
    }

    @Test
    fun twoProfilesAskWhoUsesTheAppAtStartAndFromHome() {
        // Two profiles and no saved active id: the start screen asks who is using the app.
        val bea = UserProfile(name = "Bea")
        ProfileStorage.saveProfiles(appContext, listOf(ana, bea))
        launchApp()

        compose.onNodeWithText("¿Quién va a usar la aplicación?").assertExists()
        compose.onNodeWithText("Bea").performClick()
        compose.onNodeWithText("Hola, Bea").assertExists()
        assertEquals(bea.id, ProfileStorage.loadActiveProfileId(appContext))

        // The same question can be reopened from Home after a profile is chosen.
        compose.onNodeWithText("Cambiar de perfil").performScrollTo().performClick()
        compose.onNodeWithText("¿Quién va a usar la aplicación?").assertExists()
    }

    @Test
    fun savedPinLocksTheAppUntilTheRightPinIsEntered() {
        seedActiveProfile(ana)
        // Storing only a PIN hash before launch is enough to make the app start locked.
        SecuritySettingsStorage.save(appContext, SecuritySettings(pinHash = SecuritySettingsStorage.createPinHash("1234")))
        launchApp()

        compose.onNodeWithText("Aplicación protegida").assertExists()
        // A wrong PIN shows the error and leaves the lock screen in place.
        compose.onNodeWithText("PIN").performTextInput("9999")
        compose.onNodeWithText("Entrar").performClick()
        compose.onNodeWithText("PIN incorrecto").assertExists()

        // unlock replaces the field's text, so the wrong PIN typed above is not kept in front of
        // the right one.
        unlock("1234")
        compose.onNodeWithText("Hola, Ana").assertExists()
    }

    @Test
    fun securityScreenTurnsPinOnChangesItAndTurnsItOff() {
        seedActiveProfile(ana)
        launchApp()
        // The group name lets the helper expand "Ajustes y datos" first if it is collapsed.
        compose.openFromDrawer("Seguridad", group = "Ajustes y datos")

        typeInto("Nuevo PIN (4–6 cifras)", "1234")
        typeInto("Repite el PIN", "1234")
        compose.onNodeWithText("Activar seguridad").performScrollTo().performClick()
        // Checked against storage: the stored hash must verify the PIN that was typed.
        assertTrue(SecuritySettingsStorage.verifyPin("1234", SecuritySettingsStorage.load(appContext)))
        // The PIN is asked at the next start; the running session stays open.
        compose.onNodeWithText("Protección activada").assertExists()
        // Changing the PIN asks for the current one, and the repeat field now has a different
        // label from the one used when turning it on.
        typeInto("PIN actual", "1234")
        typeInto("Nuevo PIN (4–6 cifras)", "5678")
        typeInto("Repite el nuevo PIN", "5678")
        // "Cambiar PIN" appears on more than one node; only the button has a click action.
        compose.onNode(hasText("Cambiar PIN") and hasClickAction()).performScrollTo().performClick()
        val changed = SecuritySettingsStorage.load(appContext)
        assertTrue(SecuritySettingsStorage.verifyPin("5678", changed))
        // After the change, only the new PIN verifies and the old one is rejected.
        assertFalse(SecuritySettingsStorage.verifyPin("1234", changed))

        typeInto("PIN actual", "5678")
        compose.onNodeWithText("Desactivar seguridad").performScrollTo().performClick()
        // Turning protection off needs the current PIN, and afterwards storage reports it as not
        // enabled.
        assertFalse(SecuritySettingsStorage.load(appContext).enabled)
        compose.onNodeWithText("Protección desactivada").assertExists()
    }

    @Test
    fun profilesScreenAddsEditsAndActivatesAProfile() {
        seedActiveProfile(ana)
        launchApp()
        compose.openFromDrawer("Perfiles", group = "Ajustes y datos")

        compose.onNodeWithText("Añadir perfil").performScrollTo().performClick()
        compose.onNodeWithText("Nombre").performTextInput("Luis")
        compose.onNodeWithText("Crear perfil").performScrollTo().performClick()
        val luis = ProfileStorage.loadProfiles(appContext).single { it.name == "Luis" }
        // The user stays on the profiles screen; identification is asked at start or from Home.
        compose.onNodeWithText("¿Quién va a usar la aplicación?").assertDoesNotExist()

        // Index 1 is Luis's row, because the list keeps Ana first and Luis second, as the next
        // assertion confirms.
        compose.onAllNodesWithText("Editar")[1].performScrollTo().performClick()
        compose.onNodeWithText("Nombre").performTextReplacement("Luis Gómez")
        compose.onNodeWithText("Guardar cambios").performScrollTo().performClick()
        assertEquals(listOf("Ana", "Luis Gómez"), ProfileStorage.loadProfiles(appContext).map { it.name })

        // onNodeWithText needs exactly one match, so only one profile, Luis and not the already
        // active Ana, offers this button here.
        compose.onNodeWithText("Usar este perfil").performScrollTo().performClick()
        assertEquals(luis.id, ProfileStorage.loadActiveProfileId(appContext))
    }

    @Test
    fun deletingAProfileDropsItsReadingsAndTheListShowsThePredictedPeakFlow() {
        // Bea has the birth date, sex and height the predicted value needs; Ana has none of them,
        // so only one "Valor teórico" line is expected.
        val bea = UserProfile(name = "Bea", birthDate = bornYearsAgo(40), sex = "Femenino", heightCm = "165")
        ProfileStorage.saveProfiles(appContext, listOf(ana, bea))
        MeasurementStorage.saveMeasurements(appContext, listOf(reading(ana.id), reading(bea.id)))
        launchApp()
        // Two profiles make the app ask at start; picking Ana leads on to the drawer.
        compose.onNodeWithText("Ana").performClick()
        compose.openFromDrawer("Perfiles", group = "Ajustes y datos")

        compose.onNodeWithText("Valor teórico: ${bea.predictedPeakFlowLMin()} L/min").assertExists()
        // Index 1 is Bea's delete button. The next line confirms in the dialog, because the list's
        // buttons carry the same text.
        compose.onAllNodesWithText("Eliminar")[1].performScrollTo().performClick()
        compose.onNode(hasText("Eliminar") and hasAnyAncestor(isDialog())).performClick()

        assertEquals(listOf(ana.id), ProfileStorage.loadProfiles(appContext).map { it.id })
        // Bea's reading is gone along with her profile, while Ana's reading stays.
        assertEquals(listOf(ana.id), MeasurementStorage.loadMeasurements(appContext).map { it.profileId })
    }

    /**
     * NATIVE graphics mode makes Robolectric really draw pixels, which backgroundBrightness needs
     * in order to read them.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun choosingDarkThemeDarkensTheBackground() {
        seedActiveProfile(ana)
        val scenario = launchApp()
        compose.openFromDrawer("Perfiles", group = "Ajustes y datos")
        val before = backgroundBrightness(scenario)
        compose.onNodeWithText("Oscuro").performScrollTo().performClick()
        val after = backgroundBrightness(scenario)
        // Brightness is the mean of red, green and blue on a 0–255 scale. The light theme must be
        // above 200 and the dark theme below 60.
        assertTrue("light $before, dark $after", before > 200 && after < 60)
    }

    @Test
    fun drawerOpensEveryScreenAndItsGroupsCollapse() {
        seedActiveProfile(ana)
        launchApp()
        compose.onNodeWithContentDescription("Abrir menú").performClick()
        // Group labels end in an arrow, so they are matched by substring. After these clicks the
        // groups are expanded, so the loop below reaches each item without passing a group, and
        // "Seguimiento ▾" is still shown later.
        for (group in listOf("Seguimiento", "Tratamiento", "Ajustes y datos")) {
            compose.onNode(hasText(group, substring = true) and hasClickAction()).performScrollTo().performClick()
        }
        compose.onNode(hasText("Registrar medición") and hasClickAction()).performScrollTo().performClick()
        assertTitle("Nueva medición")

        // Most screens are titled like their drawer item.
        val titles = mapOf("Datos y copias" to "Datos y copias de seguridad", "Actualizar" to "Actualizaciones", "Inicio" to "Hola, Ana")
        listOf(
            "Historial", "Gráficas", "Estadísticas y avisos", "Medicación", "Plan de acción", "Informe médico",
            "Perfiles", "Datos y copias", "Seguridad", "Información", "Actualizar", "Inicio"
        ).forEach { item ->
            compose.openFromDrawer(item)
            assertTitle(titles[item] ?: item)
        }

        compose.onNodeWithContentDescription("Abrir menú").performClick()
        // Collapsing a group turns its arrow from ▾ to ▸ and takes its items out of the tree, so
        // no clickable "Historial" remains.
        compose.onNode(hasText("Seguimiento ▾") and hasClickAction()).performScrollTo().performClick()
        compose.onNode(hasText("Seguimiento ▸") and hasClickAction()).assertExists()
        compose.onNode(hasText("Historial") and hasClickAction()).assertDoesNotExist()
    }

    @Test
    fun infoScreenShowsTheVersion() {
        seedActiveProfile(ana)
        launchApp()
        compose.openFromDrawer("Información")
        // The expected text follows the app's own BuildConfig values; the updates test relies on
        // the same version code, 4.
        compose.onNodeWithText("Versión 0.1.3 (4)").assertExists()
    }

    @Test
    fun updatesScreenComparesTheServedVersionAndReportsAnUnreachableServer() {
        seedActiveProfile(ana)
        // The handler reads this var on every request, so assigning a new document later changes
        // what the next check receives. The path is relative to the working directory.
        var document = File("stubs/update-server/version.json").readBytes()
        // Fixed port 8765 on localhost; the replacement document below also points its apkUrl at
        // this port.
        val server = HttpServer.create(InetSocketAddress("localhost", 8765), 0)
        server.createContext("/version.json") { exchange ->
            exchange.sendResponseHeaders(200, document.size.toLong())
            exchange.responseBody.use { it.write(document) }
        }
        server.start()
        launchApp()
        compose.openFromDrawer("Actualizar")
        try {
            // The served file must carry a version newer than the installed one, so the card and
            // its download button appear.
            checkUpdatesAndWaitFor("Nueva versión disponible: 0.1.4")
            compose.onNodeWithText("Descargar").assertExists()

            // versionCode 4 equals the installed code, which is not greater, so the screen reports
            // that the app is up to date.
            document = """{"versionCode": 4, "versionName": "0.1.3", "apkUrl": "http://localhost:8765/a.apk"}""".toByteArray()
            checkUpdatesAndWaitFor("La aplicación está actualizada.")
        } finally {
            server.stop(0)
        }
        // With the server stopped, the request fails. The exception text varies, so only the fixed
        // prefix is matched.
        checkUpdatesAndWaitFor("No se pudo comprobar: ", substring = true)
    }

    @Test
    fun verifyPinAcceptsOnlyTheSavedPinAndTheHashHidesIt() {
        val settings = SecuritySettings(pinHash = SecuritySettingsStorage.createPinHash("482915"))
        assertTrue(SecuritySettingsStorage.verifyPin("482915", settings))
        assertFalse(SecuritySettingsStorage.verifyPin("482916", settings))
        // Default settings hold no PIN, and verifyPin rejects any input against them.
        assertFalse(SecuritySettingsStorage.verifyPin("482915", SecuritySettings()))
        // Only the salt and digest are stored, so the PIN's digits never appear in the stored
        // text.
        assertFalse(settings.pinHash.contains("482915"))
        // A new salt every time: the same PIN never gives the same stored text.
        assertNotEquals(settings.pinHash, SecuritySettingsStorage.createPinHash("482915"))
    }

    @Test
    fun predictedPeakFlowNeedsAnAdultAKnownSexAndAHeightInRange() {
        fun predicted(sex: String, height: String, age: Int) =
            UserProfile(name = "X", birthDate = bornYearsAgo(age), sex = sex, heightCm = height).predictedPeakFlowLMin()
        // A 40-year-old at 175 cm gives 654 whether the sex is written "Masculino" or "Varón". A
        // woman at 165 cm gives 474. Ages 17 and 81, a blank sex, and heights of 210 (male) or 195
        // (female) all give null.
        assertEquals(654, predicted("Masculino", "175", 40))
        assertEquals(654, predicted("Varón", "175", 40))
        assertEquals(474, predicted("Femenino", "165", 40))
        assertNull(predicted("Masculino", "175", 17))
        assertNull(predicted("Masculino", "175", 81))
        assertNull(predicted("", "175", 40))
        assertNull(predicted("Masculino", "210", 40))
        assertNull(predicted("Femenino", "195", 40))
    }

    /** A screen's title is plain text, unlike the drawer item of the same name. */
    private fun assertTitle(title: String) {
        // Screen titles are matched as nodes without a click action, so the drawer item with the
        // same text doesn't satisfy the check.
        compose.onNode(hasText(title) and !hasClickAction()).assertExists()
    }

    private fun typeInto(label: String, text: String) {
        compose.onNodeWithText(label).performScrollTo().performTextInput(text)
    }

    private fun unlock(pin: String) {
        compose.onNodeWithText("PIN").performTextReplacement(pin)
        compose.onNodeWithText("Entrar").performClick()
    }

    private fun checkUpdatesAndWaitFor(text: String, substring: Boolean = false) {
        compose.onNodeWithText("Buscar actualizaciones").performClick()
        // The fetch runs on the IO dispatcher, which Compose's idling doesn't follow, so the tree
        // is polled for up to 20 seconds until the text appears.
        compose.waitUntil(20_000) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun backgroundBrightness(scenario: ActivityScenario<MainActivity>): Int {
        compose.waitForIdle()
        var brightness = 0
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // A pixel 4 px from the right edge at mid-height falls in the margin beside the cards,
            // so it shows the bare background.
            val pixel = bitmap.getPixel(root.width - 4, root.height / 2) // right margin, beside the cards
            brightness = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3
        }
        return brightness
    }

    /**
     * The date is one day further back than the full years, so the birthday has surely passed and
     * the age counts as exactly years, whatever today's date is.
     */
    private fun bornYearsAgo(years: Int): String = SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(
        Calendar.getInstance().apply { add(Calendar.YEAR, -years); add(Calendar.DAY_OF_MONTH, -1) }.time
    )

    /**
     * A minimal reading with a single attempt of 400, no personal best and therefore zone
     * NOT_AVAILABLE; it is only used to check that deleting a profile drops its readings.
     */
    private fun reading(profileId: String) = PeakMeasurement(
        profileId = profileId, attempt1 = 400, attempt2 = null, attempt3 = null, bestValue = 400,
        personalBestAtMeasurement = null, percentage = null, zone = MeasurementZone.NOT_AVAILABLE,
        moment = "Mañana", bronchodilatorTiming = "", symptoms = emptyList(), medication = "", observations = ""
    )
}
