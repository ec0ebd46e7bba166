package com.ixrivik.appflometro

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource

/**
 * Robolectric gives every test a fresh application and file system, but the app's singletons (the
 * open database and the cached data key) outlive a test: this rule drops them before each one.
 */
class FreshAppRule : ExternalResource() {
    override fun before() {
        val database = PeakflometroDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (database.get(null) as PeakflometroDatabase?)?.close()
        database.set(null, null)
        InternalDataCrypto::class.java.getDeclaredField("cachedKey").apply { isAccessible = true }.set(InternalDataCrypto, null)
    }
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** Starts the app the way the launcher does; storage seeded before this call is what it loads. */
fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Stores the profile as the only one and makes it active, as creating a first profile does. */
fun seedActiveProfile(profile: UserProfile) {
    ProfileStorage.saveProfiles(appContext, listOf(profile))
    ProfileStorage.saveActiveProfileId(appContext, profile.id)
}

/**
 * Opens item from the drawer, expanding its group first when that group is collapsed. A screen
 * title can carry the same text; only the drawer item is clickable.
 */
fun ComposeTestRule.openFromDrawer(item: String, group: String? = null) {
    onNodeWithContentDescription("Abrir menú").performClick()
    if (group != null && onAllNodesWithText("$group ▸").fetchSemanticsNodes().isNotEmpty()) {
        onNodeWithText("$group ▸").performScrollTo().performClick()
    }
    onNode(hasText(item) and hasClickAction()).performScrollTo().performClick()
    waitForIdle()
}
