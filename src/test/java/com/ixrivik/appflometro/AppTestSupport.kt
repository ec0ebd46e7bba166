package com.ixrivik.appflometro

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.content.Context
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
